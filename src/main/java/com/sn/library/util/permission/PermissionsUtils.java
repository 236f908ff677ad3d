/*
 * Tells whether the app currently holds WRITE_EXTERNAL_STORAGE, without asking the user for it.
 */
package com.sn.library.util.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * 权限检查工具类
 */
public class PermissionsUtils {

	/**
	 * 是否已获得写外部存储权限
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkWriteStoargePermissions(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}
}
