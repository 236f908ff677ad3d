/*
 * Requests runtime permissions for an Activity and reports the outcome through a
 * PermissionInterface. requestPermissions asks only for the permissions not yet granted. The
 * Activity must pass its onRequestPermissionsResult arguments to requestPermissionsResult, which
 * calls exactly one of requestPermissionsSuccess or requestPermissionsFail for results carrying
 * the interface's request code.
 */
package com.sn.library.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 动态权限请求帮助类，页面需在onRequestPermissionsResult中调用requestPermissionsResult
 */
public class PermissionHelper {

	private Activity mActivity;
	private PermissionInterface mPermissionInterface;

	public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
		mActivity = activity;
		mPermissionInterface = permissionInterface;
	}

	/**
	 * 只请求还没有获得的权限，全部已获得时直接回调requestPermissionsSuccess
	 */
	public void requestPermissions() {
		List<String> missing = new ArrayList<String>();
		for (String permission : mPermissionInterface.getPermissions()) {
			// Permissions already granted are left out, so the system dialog lists only what is
			// missing.
			if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		// An empty permission list also succeeds immediately, without a system dialog.
		if (missing.isEmpty()) {
			mPermissionInterface.requestPermissionsSuccess();
		} else {
			// The same request code must come back for requestPermissionsResult to accept the
			// result.
			ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[missing.size()]),
					mPermissionInterface.getPermissionsRequestCode());
		}
	}

	/**
	 * 处理请求结果，其他requestCode的结果被忽略
	 */
	public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != mPermissionInterface.getPermissionsRequestCode())
			return;
		// 请求被中断时结果为空，不算授权
		if (grantResults.length == 0) {
			mPermissionInterface.requestPermissionsFail();
			return;
		}
		// One denial is enough: for [GRANTED, DENIED], requestPermissionsFail is called once and
		// success never is.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				mPermissionInterface.requestPermissionsFail();
				return;
			}
		}
		mPermissionInterface.requestPermissionsSuccess();
	}
}
