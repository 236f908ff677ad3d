/*
 * Reads display and build facts: screen width in pixels from the given context's resources, and a
 * three-line text of manufacturer and model, Android release and API level, and app version name
 * and code.
 */
package com.obradex.pie.utill;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.obradex.pie.view.start.MyApplication;

public class DevicesUtill {

    /**
     * 获取屏幕宽度（单位：px）
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * 设备及应用版本信息，写在新日志文件的开头
     */
    public static String getDeviceInfo() {
        PackageInfo pi = MyApplication.getInstance().getPackageInfo();
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + '\n'
                + "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")" + '\n'
                + "App version: " + pi.versionName + " (" + pi.versionCode + ")" + '\n';
    }
}
