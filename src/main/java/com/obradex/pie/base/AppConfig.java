/*
 * Holds app-wide constants (storage paths, keys, file names) and a set of small persisted flags,
 * each read and written through SPUtils against MyApplication.getInstance() under a private key
 * string. The getters and setters pair up by key, so a value stored by one setter is read back
 * only by its matching getter. initFilesDir checks storage write permission and records the result
 * in hasWritePermisson. It creates the log and image-cache directories only when write access is
 * granted, then applies the global LoadingLayout defaults in either case.
 */
package com.obradex.pie.base;

import android.os.Environment;

import com.obradex.pie.R;
import com.obradex.pie.view.start.MyApplication;
import com.sn.library.util.FileUtils;
import com.sn.library.util.SPUtils;
import com.sn.library.util.permission.PermissionsUtils;
import com.sn.library.view.loading.LoadingLayout;

import java.io.File;

public class AppConfig {

    /**
     * Preference key shared by setSecondRun and isSecondRun; both must use it for the flag to
     * round-trip.
     */
    private static final String SP_CONF_FIRST = "sp_conf_first";

    private static final String LAST_USER_PHONE = "LAST_USER_PHONE";
    private static final String LAST_USER_ID = "LAST_USER_ID";
    public static boolean isDebug = true;
    public static final String CODE_PUSH_STAGING = "YOUR_CODE_PUSH_STAGING_KEY";
    public static final String CODE_PUSH_PRODUCTION = "YOUR_CODE_PUSH_PRODUCTION_KEY";
    /**
     * Fixed once when the class loads, using isDebug's initial value of true, so it holds
     * CODE_PUSH_STAGING; changing isDebug later does not change it.
     */
    public static final String DEPLOYMENT_KEY = isDebug ? CODE_PUSH_STAGING : CODE_PUSH_PRODUCTION;


    /**
     * Starts as true and is overwritten on every initFilesDir call, so it reflects only the most
     * recent permission check.
     */
    public static boolean hasWritePermisson = true;



    public static final String APP_DIR = "AObraDex";
    public static final String ERROR_LOG_FILE_NAME = "errorlog.txt";
    public static final String ERROR_LOG_BACK_UP_FILE_NAME = "errorlog_backup.txt";



    /**
     * Evaluated once when the class loads. Each path ends with a separator so names can be
     * appended directly, e.g. DIR_LOG is the external storage path + "/AObraDex/Log/".
     */
    public static final String BASE_SD_URL = Environment.getExternalStorageDirectory().getPath() + File.separator + APP_DIR + File.separator;
    public static final String DIR_LOG = BASE_SD_URL + "Log" + File.separator;


    /**
     * Ends with "/AObraDex/Image/" after the external storage path, built the same way as DIR_LOG.
     */
    public static final String DIR_IMG_CACHE = BASE_SD_URL + "Image" + File.separator;

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String MAIN_GUIDE_SHOW = "MAIN_GUIDE_SHOW";
    private static final String RECOGNIZE_GUIDE_SHOW = "RECOGNIZE_GUIDE_SHOW";
    private static final String SP_HAS_CRASH_LOG = "SP_HAS_CRASH_LOG";



    public static void setSecondRun(boolean secondRun) {
        SPUtils.putBoolean(MyApplication.getInstance(), SP_CONF_FIRST, secondRun);
    }

    public static boolean isSecondRun() {
        // Returns whatever setSecondRun last stored under SP_CONF_FIRST.
        return SPUtils.getBoolean(MyApplication.getInstance(), SP_CONF_FIRST);
    }

    public static void saveRecentlyUser(String phone) {
        SPUtils.putString(MyApplication.getInstance(), LAST_USER_PHONE, phone);
    }

    public static String getRecentlyUser() {
        return SPUtils.getString(MyApplication.getInstance(), LAST_USER_PHONE);
    }

    /**
     * Stored separately from the phone saved by saveRecentlyUser, so the two values can be updated
     * independently.
     */
    public static void saveRecentlyUserID(int uID) {
        SPUtils.putInt(MyApplication.getInstance(), LAST_USER_ID, uID);
    }

    public static int getRecentlyUserID() {
        // Falls back to 0 when no user ID has been saved yet.
        return SPUtils.getInt(MyApplication.getInstance(), LAST_USER_ID,0);
    }

    /**
     * 获取主页导航蒙层显示情况
     * @return 蒙层true，false
     */
    public static boolean getMainGuideShow() {
       // Returns false until setMainGuideShow has stored a value.
       return  SPUtils.getBoolean(MyApplication.getInstance(), MAIN_GUIDE_SHOW,false);
    }

    /**
     * 设置主页导航蒙层显示情况
     * @param isShow 蒙层true，false
     */
    public static void setMainGuideShow(boolean isShow) {
        SPUtils.putBoolean(MyApplication.getInstance(), MAIN_GUIDE_SHOW,isShow);
    }

    /**
     * 获取智能辨认导航蒙层显示情况
     * @return 蒙层true，false
     */
    public static boolean getRecognizeGuideShow() {
        // Returns false until setRecognizeGuideShow has stored a value.
        return  SPUtils.getBoolean(MyApplication.getInstance(), RECOGNIZE_GUIDE_SHOW,false);
    }

    /**
     * 设置智能辨认导航蒙层显示情况
     * @param isShow 蒙层true，false
     */
    public static void setRecognizeGuideShow(boolean isShow) {
        SPUtils.putBoolean(MyApplication.getInstance(), RECOGNIZE_GUIDE_SHOW,isShow);
    }

    /**
     * 设置是否有崩溃日志
     */
    public static void setHasCrashLog(boolean hasCrashLog) {
        SPUtils.putBoolean(MyApplication.getInstance(), SP_HAS_CRASH_LOG, hasCrashLog);
    }

    /**
     * 获取是否有崩溃日志
     */
    public static boolean getHasCrashLog() {
        // Returns false until setHasCrashLog has stored a value.
        return SPUtils.getBoolean(MyApplication.getInstance(), SP_HAS_CRASH_LOG, false);
    }

    /**
     * 初始化储存所需目录
     */
    public static void initFilesDir() {
        // Checked against the application context, so the result does not depend on which screen
        // calls this.
        boolean hasPermission = PermissionsUtils.checkWriteStoargePermissions(MyApplication
                .getInstance());

        // Without write permission the directories are not created; the LoadingLayout defaults
        // below are applied either way.
        if (!hasPermission) {
            hasWritePermisson = false;
        } else {
            hasWritePermisson = true;

            // Both directories hang off BASE_SD_URL, so the paths are fixed once the class has
            // loaded.
            FileUtils.createOrExistsDir(AppConfig.DIR_LOG);

            FileUtils.createOrExistsDir(AppConfig.DIR_IMG_CACHE);
        }

        // Runs on both permission branches. Sizes such as 14 and 150 by 40 are passed as plain
        // numbers, and LoadingLayout decides their units.
        LoadingLayout.getConfig()
                .setErrorText("")
                .setEmptyText("暂无数据")
                .setNoNetworkText("网络开小差去啦···")
                .setErrorImage(R.mipmap.ic_load_status_error)
                .setEmptyImage(R.mipmap.ic_load_status_empty)
                .setNoNetworkImage(R.mipmap.ic_load_status_no_network)
                .setAllTipTextColor(R.color.gray)
                .setAllTipTextSize(14)
                .setAllPageBackgroundColor(R.color.full_transparent)
                .setReloadButtonText("刷新试试")
                .setReloadButtonTextSize(14)
                .setReloadButtonTextColor(R.color.gray)
                .setReloadButtonWidthAndHeight(150, 40)
                .setLoadingPageLayout(R.layout.common_loading_page);
    }


}
