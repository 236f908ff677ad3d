/*
 * Keeps one shared Toast that both show methods reuse, so a new message replaces the current one
 * instead of queueing behind it.
 */
package com.sn.library.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast工具类，全局只保留一个Toast，新的提示直接替换正在显示的文字
 */
public class ToastUtils {

	private static Toast toast;

	public static void showShortToast(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_SHORT);
	}

	public static void showLongToast(Context context, CharSequence text) {
		show(context, text, Toast.LENGTH_LONG);
	}

	private static void show(Context context, CharSequence text, int duration) {
		if (toast == null) {
			// The application context keeps the shared toast from holding on to a screen.
			toast = Toast.makeText(context.getApplicationContext(), text, duration);
		} else {
			// Updating the existing toast shows the new text at once rather than waiting for the
			// previous toast to expire.
			toast.setText(text);
			toast.setDuration(duration);
		}
		toast.show();
	}

	/**
	 * 取消正在显示的Toast，下次显示时重新创建
	 */
	public static void cancelToast() {
		if (toast != null) {
			toast.cancel();
			// Clearing the field means the next show builds a new Toast instead of reusing the
			// cancelled one.
			toast = null;
		}
	}
}
