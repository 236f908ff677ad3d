/*
 * Typed get and put wrappers over one private SharedPreferences file; every put uses apply(), so
 * the new value is readable at once while the disk write finishes in the background.
 */
package com.sn.library.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences工具类，所有数据存在同一个文件中
 */
public class SPUtils {

	/**
	 * Renaming this file would leave every earlier stored value behind in the old file.
	 */
	private static final String FILE_NAME = "sn_library_config";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// apply() does not report write errors; the in-memory value changes immediately.
		getSp(context).edit().putBoolean(key, value).apply();
	}

	/**
	 * 没有存过时返回false
	 */
	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return getSp(context).getBoolean(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		getSp(context).edit().putInt(key, value).apply();
	}

	public static int getInt(Context context, String key, int defValue) {
		return getSp(context).getInt(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		getSp(context).edit().putString(key, value).apply();
	}

	/**
	 * 没有存过时返回""
	 */
	public static String getString(Context context, String key) {
		// A key that was never stored gives "", never null.
		return getSp(context).getString(key, "");
	}
}
