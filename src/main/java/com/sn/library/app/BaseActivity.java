/*
 * Base activity that keeps a weak reference to itself from onCreate until onDestroy, tints the
 * status bar on every resume unless a subclass opts out, and swaps fragments into a container.
 * switchFragment depends on that reference, so it does nothing before onCreate or after onDestroy.
 */
package com.sn.library.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.githang.statusbar.StatusBarCompat;
import com.sn.library.R;
import com.sn.library.util.ToastUtils;

import java.lang.ref.WeakReference;

/**
 * Activity的基类，管理状态栏颜色、Fragment切换等通用行为
 * 
 */
public class BaseActivity extends AppCompatActivity {

	private static final int PERMISSIONS_REQUEST = 1;
	private static final String REQUEST_TIMEOUT_ACTION = "REQUEST_TIMEOUT_ACTION";
	private static final String TIMEOUT_TIPS = "TIMEOUT_TIPS";
	
	private static final String PERMISSION_CAMERA = "android.permission.CAMERA";
	private static final String PERMISSION_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
	private static final String PERMISSION_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	/**
	 * Held weakly, so callers of getCurrentActivity do not keep the activity from being collected;
	 * null once destroyed.
	 */
	private WeakReference<FragmentActivity> currentActivity = null;


	protected void timoutHandle(String tips) {
	};

	public FragmentActivity getCurrentActivity() {
		return currentActivity == null ? null : currentActivity.get();
	}

	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		currentActivity = new WeakReference<FragmentActivity>(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on each resume, so the color from setStatusBarColor is applied again when the
		// screen comes back; returning false from translucentStatusBar skips it.
		if (translucentStatusBar()) {
			StatusBarCompat.setStatusBarColor(BaseActivity.this, setStatusBarColor(), true);
		}
	}

	protected boolean translucentStatusBar() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	protected int setStatusBarColor() {
		return getResources().getColor(R.color.theme_color);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (currentActivity != null) {
			currentActivity.clear();
			currentActivity = null;
		}
		ToastUtils.cancelToast();
	}

	/**
	 * Fragment替换
	 * @param fragment 用于展示的Fragment
	 * @param container 装载Fragment的容器布局
     */
	protected void switchFragment(Fragment fragment, int container) {
		if (this.getCurrentActivity() == null || fragment == null)
			return;
		checkFragmentStatus(fragment);
		// replace removes whatever fragment the container holds. The tag is the class's simple
		// name, so fragments of one class share a tag. commit is asynchronous and throws
		// IllegalStateException if called after the state is saved.
		getSupportFragmentManager().beginTransaction().replace(container, fragment, fragment.getClass().getSimpleName()).commit();
	}
	
	private void checkFragmentStatus(Fragment fragment) {
		this.getSupportFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName());
	}
}
