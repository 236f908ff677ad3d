/*
 * Exposes speech recognition controls to JavaScript and relays recognition results back as
 * "VoiceRecognition" device events. startRecognize passes this module to the recognition helper as
 * its result callback, and stopRecordVoice and releaseRecognize act on the helper obtained for the
 * current activity. Results are dropped when they are empty or while the shared ready flag, set
 * when JavaScript first calls ScanMonitorModule.startActivityFromJS, is still false.
 */
package com.obradex.pie.view.react;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.utill.AudioRecognizeHelper;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.StringUtils;

/**
 * RN语音识别相关
 */
public class SpeechRecognitionModule extends ReactContextBaseJavaModule implements AudioRecognizeHelper.RecognizeStateCallback {
    private static final String TAG = "SpeechRecognitionModule";

    public SpeechRecognitionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    public void startRecognize() {
        // Registers this module as the result receiver; results arrive later through
        // resultCallback.
        AudioRecognizeHelper.getInstance(getCurrentActivity()).startFromRN(this);
    }

    @ReactMethod
    public void stopRecordVoice() {
        AudioRecognizeHelper.getInstance(getCurrentActivity()).stop();
    }

    @ReactMethod
    public void releaseRecognize() {
        AudioRecognizeHelper.getInstance(getCurrentActivity()).release();
    }

    /**
     * 处理语音识别回调结果
     *
     * @param resultStr 语义识别结果
     */
    @Override
    public void resultCallback(String resultStr) {
        sendMsgToRN(resultStr);
    }

    /**
     * 通知RN
     *
     * @param msgContent RN可理解的信息
     */
    private void sendMsgToRN(String msgContent) {
        // Same gating as ScanMonitorModule, but emitted under a separate event name so JavaScript
        // can listen for recognition results alone.
        if (!AppGlobal.isRNReady) {
            Log.w(TAG, "RN enviroment not ready");
            return;
        }

        if (StringUtils.isEmpty(msgContent)) {
            LogUtils.d("Voice Recognition", "message key or content is empty");
            return;
        }
        // 将事件发往JS端
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("VoiceRecognition", msgContent);
    }
}
