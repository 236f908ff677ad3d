/*
 * Bitmap and TextView-icon helpers that pass straight through to the Android APIs.
 */
package com.sn.library.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

/**
 * 图片工具类
 */
public class ImageUtils {

	/**
	 * 从bitmap中裁剪出(x, y)起、宽width高height的区域，区域超出bitmap时抛出IllegalArgumentException
	 * 
	 * @return 新的bitmap
	 */
	public static Bitmap imageCrop(Bitmap bitmap, int x, int y, int width, int height) {
		// When the region is the whole of an immutable bitmap, Android may return the source
		// bitmap itself rather than a copy.
		return Bitmap.createBitmap(bitmap, x, y, width, height);
	}

	/**
	 * 设置TextView左边的图标，其余方向的图标被清除
	 * 
	 * @param textView
	 * @param resId
	 */
	public static void setCompoundDrawablesLeft(TextView textView, int resId) {
		Drawable drawable = ContextCompat.getDrawable(textView.getContext(), resId);
		// setCompoundDrawables draws using the drawable's bounds, so without this the icon has
		// zero size and is invisible.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		textView.setCompoundDrawables(drawable, null, null, null);
	}
}
