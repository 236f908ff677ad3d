/*
 * Renders a view into a bitmap, stacks two bitmaps vertically and saves a bitmap as PNG, creating
 * the target file first.
 */
package com.sn.library.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截屏及图片拼接保存工具类
 */
public class ShotScreenUtill {

	/**
	 * 把view当前的样子画到一张同样大小的bitmap上，view需已完成布局
	 * 
	 * @param view
	 * @return
	 */
	public static Bitmap getSpecifyViewBtimap(View view) {
		// A view that has not been laid out has width or height 0, and createBitmap throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}

	/**
	 * 上下拼接两张图片，first在上，宽度取两者较宽的，空白处为白色
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	public static Bitmap combinePic(Bitmap first, Bitmap second) {
		int width = Math.max(first.getWidth(), second.getWidth());
		// Example: 720x100 over 600x200 gives 720x300; second starts at y=100 and leaves a 120px
		// white strip to its right.
		int height = first.getHeight() + second.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(first, 0, 0, null);
		canvas.drawBitmap(second, 0, first.getHeight(), null);
		return result;
	}

	/**
	 * 以PNG格式保存bitmap到filePath，已有文件被覆盖
	 * 
	 * @param bitmap
	 * @param filePath
	 * @return 是否保存成功
	 */
	public static boolean saveBmpToLocal(Bitmap bitmap, String filePath) {
		// Creates the file and any missing parent directories; an existing directory at filePath
		// fails here.
		if (!FileUtils.createOrExistsFile(filePath))
			return false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);
			// PNG is lossless, so the quality value 100 is ignored.
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			CloseUtils.closeIO(fos);
		}
	}
}
