/*
 * Static state shared across the app: readiness, location, user, pregnancy data, login, and
 * connectivity. isConnect is written by NetworkMonitorReceiver.
 */
package com.obradex.pie.base;

import android.content.Context;
import android.location.Location;

import com.sn.library.util.ToastUtils;

import org.json.JSONObject;

public class AppGlobal {

    public static boolean isRNReady;

    public static Location location;

    public static int userId;

    public static JSONObject pregnancySituation; //孕情

    public static String pregnantDuration = "0天"; //怀孕时长

    public static final String SESSION_TIMEOUT_TAG = "INVALID_TOKEN";


    /**
     * Reads isConnect and shows a toast only when it is false. isConnect is false until the
     * receiver first sets it.
     */
    public static boolean isNetworkConnected(Context context){
        if (!isConnect){
            ToastUtils.showShortToast(context,"网络不可用，请检查您的网络");
        }
        return isConnect;
    }

    public static boolean isConnect;
    public static boolean isLogin;

}
