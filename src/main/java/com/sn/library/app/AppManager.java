/*
 * Tracks every Activity passed to addActivity in one static stack shared by the whole process.
 * Nothing is removed when an activity finishes, so getActivity can return a finished one until
 * finishAllActivity finishes the rest and empties the stack; AppExit does that before killing the
 * process.
 */
package com.sn.library.app;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 应用中Activity的管理类，栈中保存打开过的Activity，结束后仍保留，直到finishAllActivity清空
 */
public class AppManager {

	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getInstance() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到栈顶
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 获取栈中最早加入的cls类型的Activity，没有时为null
	 */
	public Activity getActivity(Class<?> cls) {
		// Stack iterates from the bottom, so the oldest match wins.
		for (Activity activity : activityStack) {
			// Exact class match only: a subclass of cls is not returned.
			if (activity.getClass().equals(cls)) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * 结束所有Activity并清空栈
	 */
	public void finishAllActivity() {
		for (Activity activity : activityStack) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 退出应用：结束所有Activity后结束本进程
	 */
	public void AppExit(Context context) {
		finishAllActivity();
		// The process ends at once, without waiting for the finish calls above to complete.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
