/*
 * Bridges messages between the JavaScript side and native screens. startActivityFromJS parses a
 * JSON command and branches on its "path" field to open activities, save the user, request
 * location, pay, share or post a full-screen event. dataToJS and syncDataToJs answer queries
 * through callbacks or a promise. Native results return through sendMsgToRN, either from the
 * location callback or from local broadcasts with action "Message-To-RN" caught by the inner
 * receiver, and are emitted as "MessageToRN" device events. Outgoing messages are dropped until
 * JavaScript has called startActivityFromJS at least once, because that call sets the shared ready
 * flag.
 */
package com.obradex.pie.view.react;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.utill.CutoutUtill;
import com.obradex.pie.utill.LocationUtill;
import com.obradex.pie.utill.LogUtils;
import com.obradex.pie.view.monitor.LocalRecordActivity;
import com.obradex.pie.view.monitor.PlayMonitorRecordActivity;
import com.obradex.pie.view.monitor.ScanMonitorActvitiy;
import com.obradex.pie.view.pay.alipay.AliPayOperation;
import com.obradex.pie.view.pay.wechatpay.WeChatOperation;
import com.obradex.pie.view.start.ChangeFullScreenEvent;
import com.obradex.pie.view.start.MainActivity;
import com.obradex.pie.view.start.MyApplication;
import com.sn.library.util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanMonitorModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ScanMonitorModule";

    /**
     * Created with the module so the constructor registers it and onCatalystInstanceDestroy
     * unregisters the same instance; it is an inner class so it can call the outer sendMsgToRN.
     */
    private MessageToRNReceiver mMessageToRNReceiver = new MessageToRNReceiver();

    public ScanMonitorModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Any component can reach JavaScript by sending a local broadcast with this action and a
        // "msgContent" string extra; registration lasts until the catalyst instance is destroyed.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(mMessageToRNReceiver,
                new IntentFilter("Message-To-RN"));
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return TAG;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(mMessageToRNReceiver);
    }

    @ReactMethod
    public void startActivityFromJS(String messageJsonStr) {
        // Set before parsing, so even a malformed message marks JavaScript as ready and lets
        // sendMsgToRN start emitting.
        AppGlobal.isRNReady = true;
        LogUtils.d("RN-MSG-TO-NATIVE", messageJsonStr);
        try {
            JSONObject params = new JSONObject(messageJsonStr);
            String path = params.optString("path");
            LogUtils.i("RN-MSG-TO-NATIVE", path);

            // Handled before the activity check, so the user id is saved even when no activity is
            // current; optInt yields 0 when "userId" is missing.
            if ("updateUserInfo".equals(path)) {
                //来自RN的自定义消息 更新用户信息
                AppGlobal.userId = params.optInt("userId");
                AppConfig.saveRecentlyUserID(AppGlobal.userId);
                return;
            }

            // Every remaining path needs a current activity; when it is null the message is
            // ignored, as is any unknown path.
            Activity activity = getCurrentActivity();
            if (activity != null){

                if ("scan".equals(path)) {
                    // Stored in shared global state before the screen starts; optJSONObject leaves
                    // it null when the field is absent or not an object.
                    AppGlobal.pregnancySituation = params.optJSONObject("pregnancySituation");
                    ScanMonitorActvitiy.start(activity);
                } else if ("record".equals(path)) {
                    LocalRecordActivity.start(activity);
                } else if ("playRecord".equals(path)) {
                    AppGlobal.pregnancySituation = params.optJSONObject("pregnancySituation");
                    PlayMonitorRecordActivity.start(activity, params.optString("recordInfo"),params.optString("fromSource"));
                }
                //处理RN端定位请求
                else if ("RequestLocation".equals(path)) {
                    // The location reply arrives later as an "updateLocation" event, not as a
                    // return value.
                    handleLocation();
                } else if ("exitApp".equals(path)) {
                    MyApplication.getInstance().exit();
                } else if ("ObraDexPay".equals(path)) {
                    //支付相关
                    handlePayAction(params);
                } else if ("WeChatAuthorize".equals(path)) {
                    WeChatOperation.getInstance(activity).loginByWechat();
                } else if ("shareToWeChat".equals(path)) {
                    WeChatOperation.getInstance(activity).shareToWechat(params.optJSONObject("shareContent"));
                } else if ("changeFullScreen".equals(path)) {
                    // MainActivity receives this on the main thread; optBoolean yields false when
                    // "isFullScreen" is missing, so false is passed on.
                    EventBus.getDefault().post(new ChangeFullScreenEvent(params.optBoolean("isFullScreen")));
                }
            }
        } catch (Exception e) {
            // Any failure, such as invalid JSON or an exception from a started screen, is rethrown
            // as a JavaScript-facing argument exception carrying the original message.
            throw new JSApplicationIllegalArgumentException("不能打开Activity : " + e.getMessage());
        }
    }

    /**
     * 处理RN内部的交互
     *
     * @param actionKey
     * @param actionParam
     */
    @ReactMethod
    public void handleRNAction(String actionKey, String actionParam) {
        // Only "finishPage" has an effect; it closes whichever activity is current, if there is
        // one.
        if ("finishPage".equals(actionKey)) { //结束当前页面
            Activity activity = getCurrentActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * 处理JS端主动请求Native端的相关消息都走这个控制器
     *
     * @param messageKey
     * @param successCallback
     * @param errorCallback
     */
    @ReactMethod
    public void dataToJS(String messageKey, Callback successCallback, Callback errorCallback) {
        // A matched key reports through successCallback, while unknown keys and thrown exceptions
        // report a message string through errorCallback.
        try {
            // 1.判断刘海顶
            if ("isNotchScreen".equals(messageKey)) {
                getScreenType(successCallback,errorCallback);
            } else {
                errorCallback.invoke("not match any actionKey");
            }
        } catch (Exception e) {
            errorCallback.invoke(e.getMessage());
        }
    }

    //同步获取Native端数据
    @ReactMethod
    public void syncDataToJs(String messageKey,String data,Promise promise){
        // The promise resolves to the page parameter string that opened the current activity,
        // which can be empty or null as getBundleIndex shows.
        if ("getBundleIndex".equals(messageKey)){
            promise.resolve(getBundleIndex());
        }
    }

    /**
     * 处理定位相关请求
     */
    private void handleLocation() {
        // The callback may run after the request returns; a null location sends nothing, so
        // JavaScript gets no reply in that case.
        LocationUtill.getLoacation(getReactApplicationContext(), new LocationUtill.LocationCallback() {
            @Override
            public void getCurrentLocation(Location location) {
                //发送原生处理结果给RN
                if (null != location) {
                    try {
                        JSONObject messageJson = new JSONObject();
                        JSONObject msgContent = new JSONObject();
                        // For latitude 31.2 and longitude 121.5 the emitted string is
                        // {"msgType":"updateLocation","msgContent":{"latitude":31.2,"longitude":121.5}}.
                        messageJson.put("msgType", "updateLocation");
                        msgContent.put("latitude", location.getLatitude());
                        msgContent.put("longitude", location.getLongitude());
                        messageJson.put("msgContent", msgContent);
                        //发送原生处理结果给RN
                        sendMsgToRN(messageJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 获取屏幕类型
     * @param successCallback
     * @param errorCallback
     */
    private void getScreenType(Callback successCallback, Callback errorCallback) {
        boolean isNotchScreen = false;
        // Below Android 9 the cutout query is skipped and the answer stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            isNotchScreen = CutoutUtill.hasNotchScreen(getCurrentActivity());
            LogUtils.i(TAG,isNotchScreen);
        }
        // The result is sent as the string "true" or "false", not as a JavaScript boolean.
        successCallback.invoke("" + isNotchScreen);
    }

    private String getBundleIndex() {
        LogUtils.i("into getBundleIndex");
        // Returns "" when no activity is current, but null when the activity's intent lacks the
        // page parameter extra, as when it was not opened through MainActivity.start.
        String result = "";
        Activity activity = getCurrentActivity();
        if (null == activity) {
            return result;
        }
        Intent intent = activity.getIntent();
        if (intent != null) {
            // MainActivity.start stores the page parameter JSON as a string under this key.
            result = intent.getStringExtra(MainActivity.TO_RN_PAGE_PARAM);
        }
        if (result != null){
            LogUtils.i("getBundleIndex",result);
        }
        return result;
    }

    /**
     * 处理支付相关逻辑
     *
     * @param params
     */
    private void handlePayAction(JSONObject params) {
        // payType selects the provider: "AliPay" passes orderParams as a string, "WeiChatPay"
        // passes it as a JSON object, and any other value does nothing.
        if ("AliPay".equals(params.optString("payType"))) {
            AliPayOperation.getInstance(getCurrentActivity()).aliPay(params.optString("orderParams"));
        } else if ("WeiChatPay".equals(params.optString("payType"))) {
            WeChatOperation.getInstance(getCurrentActivity()).payAction(params.optJSONObject("orderParams"));
        }
    }

    /**
     * 通知RN
     *
     * @param msgContent RN可理解的信息
     */
    private void sendMsgToRN(String msgContent) {
        LogUtils.d("MessageToRN", msgContent);
        // Both early returns only log, so messages sent before JavaScript is ready are lost rather
        // than queued.
        if (!AppGlobal.isRNReady) {
            Log.w(TAG, "RN enviroment not ready");
            return;
        }

        // Empty content, including a broadcast without the "msgContent" extra, is not forwarded.
        if (StringUtils.isEmpty(msgContent)) {
            LogUtils.d("MessageToRN", "message key or content is empty");
            return;
        }
        // 将事件发往JS端
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("MessageToRN", msgContent);
    }

    /**
     * Not static, so it holds the module and forwards each broadcast's "msgContent" extra through
     * sendMsgToRN with its readiness and emptiness checks.
     */
    public class MessageToRNReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //获取本地广播传过来的内容
            sendMsgToRN(intent.getStringExtra("msgContent"));
        }
    }
}
