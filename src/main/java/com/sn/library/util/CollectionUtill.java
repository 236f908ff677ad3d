package com.sn.library.util;

import java.util.List;

/**
 * 集合工具类
 */
public class CollectionUtill {

	/**
	 * null或者没有元素时为true
	 * 
	 * @param list
	 * @return
	 */
	public static boolean isEmptyList(List<?> list) {
		return list == null || list.isEmpty();
	}
}
