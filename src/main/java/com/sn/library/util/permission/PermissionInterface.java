package com.sn.library.util.permission;

/**
 * 请求权限的页面实现此接口，由PermissionHelper回调
 */
public interface PermissionInterface {

	/**
	 * 需要请求的权限
	 */
	String[] getPermissions();

	/**
	 * 请求权限的requestCode
	 */
	int getPermissionsRequestCode();

	/**
	 * 所有权限都已获得
	 */
	void requestPermissionsSuccess();

	/**
	 * 至少有一个权限被拒绝
	 */
	void requestPermissionsFail();
}
