/*
 * Two static window helpers for an Activity: one detects a display cutout, the other toggles the
 * fullscreen window flag.
 */
package com.obradex.pie.utill;

import android.app.Activity;
import android.os.Build;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏和全屏相关
 */
public class CutoutUtill {

    /**
     * 是否刘海屏（Android P 及以上的系统接口）
     */
    public static boolean hasNotchScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Root insets are null until the decor view is attached to a window, so calling this
            // too early reports false even on a cutout screen; below API 28 it is always false.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            return windowInsets != null && windowInsets.getDisplayCutout() != null;
        }
        return false;
    }

    /**
     * 设置或取消全屏
     */
    public static void setFullScreen(Activity activity, boolean isFullScreen) {
        if (isFullScreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
