package com.sn.library.util;

/**
 * 字符串工具类
 */
public class StringUtils {

	/**
	 * null或者长度为0时为true，只含空格的字符串不算空
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}
}
