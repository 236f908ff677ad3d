/*
 * Converts dp to pixels using the screen density.
 */
package com.sn.library.util;

import android.content.Context;

/**
 * dp与px转换工具类
 */
public class PxDpUtils {

	/**
	 * dp转px，四舍五入
	 * 
	 * @param context
	 * @param dp
	 * @return
	 */
	public static int dp2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds: 3dp at density 1.5 is 4.5, plus 0.5 is 5.0, so 5px.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 同dp2px
	 */
	public static int dipToPx(Context context, float dip) {
		return dp2px(context, dip);
	}
}
