package com.sn.library.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity跳转工具类
 */
public class ActivityUtils {

	/**
	 * 从activity启动intent指向的页面
	 * 
	 * @param activity
	 * @param intent
	 */
	public static void start(Activity activity, Intent intent) {
		activity.startActivity(intent);
	}
}
