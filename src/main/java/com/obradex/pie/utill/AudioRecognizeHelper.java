/*
 * Wraps the platform SpeechRecognizer behind one shared instance: startFromRN stores the caller's
 * callback and starts listening, stop ends recording so pending speech is still recognized, and
 * release drops the callback and instance and destroys the recognizer. The helper is its own
 * RecognitionListener, so onResults and onError build a msgContent object, and notifyResult wraps
 * it with a msgType and passes the JSON text to the stored callback. Recognizer calls are routed
 * to the main thread by runOnMainThread, and the recognizer is created lazily on the first start.
 */
package com.obradex.pie.utill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 语音识别（系统 SpeechRecognizer）
 * 识别结果和错误以JSON字符串交给 RecognizeStateCallback：
 * {"msgType":"recognizeResult","msgContent":{"text":最可能的结果,"candidates":[...]}}
 * {"msgType":"recognizeError","msgContent":{"errorCode":错误码,"errorMsg":说明}}
 */
public class AudioRecognizeHelper implements RecognitionListener {
    private static final String TAG = "AudioRecognizeHelper";

    /**
     * Shared across callers; release resets it to null so the next getInstance builds a fresh
     * helper.
     */
    private static AudioRecognizeHelper mInstance;

    /**
     * Holds the application context rather than the Activity passed in.
     */
    private Context mContext;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    private SpeechRecognizer mSpeechRecognizer;
    private RecognizeStateCallback mCallback;

    public interface RecognizeStateCallback {
        void resultCallback(String resultStr);
    }

    private AudioRecognizeHelper(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    /**
     * Only the first call after creation or release uses its activity argument; later calls return
     * the existing instance unchanged.
     */
    public static AudioRecognizeHelper getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new AudioRecognizeHelper(activity);
        }
        return mInstance;
    }

    /**
     * RN端开始识别，SpeechRecognizer 只能在主线程使用
     */
    public void startFromRN(RecognizeStateCallback callback) {
        // The callback is replaced at once on the calling thread, so a result from an earlier
        // session that arrives later goes to this new callback.
        mCallback = callback;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSpeechRecognizer == null) {
                    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                    mSpeechRecognizer.setRecognitionListener(AudioRecognizeHelper.this);
                }
                // Asks for free-form recognition in Simplified Chinese, tagging the request with
                // this app's package name.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "zh-CN");
                intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
                mSpeechRecognizer.startListening(intent);
            }
        });
    }

    /**
     * 停止录音，已说的内容继续识别并回调结果
     */
    public void stop() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.stopListening();
                }
            }
        });
    }

    /**
     * 释放识别资源
     */
    public void release() {
        // The callback is cleared first and synchronously, so any onResults or onError delivered
        // before the posted destroy runs is dropped by notifyResult.
        mCallback = null;
        mInstance = null;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mSpeechRecognizer != null) {
                    mSpeechRecognizer.destroy();
                    mSpeechRecognizer = null;
                }
            }
        });
    }

    @Override
    public void onResults(Bundle results) {
        // With a null or empty list, text is an empty string and candidates an empty array;
        // otherwise text is the first, highest-ranked candidate, e.g. ["hello","hollow"] gives
        // text "hello".
        ArrayList<String> candidates = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        JSONObject msgContent = new JSONObject();
        try {
            msgContent.put("text", candidates == null || candidates.isEmpty() ? "" : candidates.get(0));
            msgContent.put("candidates", new JSONArray(candidates == null ? new ArrayList<String>() : candidates));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyResult("recognizeResult", msgContent);
    }

    @Override
    public void onError(int error) {
        // The numeric code is passed through unchanged alongside a readable message from
        // getErrorMsg.
        LogUtils.e(TAG, "recognize error " + error);
        JSONObject msgContent = new JSONObject();
        try {
            msgContent.put("errorCode", error);
            msgContent.put("errorMsg", getErrorMsg(error));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyResult("recognizeError", msgContent);
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        LogUtils.i(TAG, "onReadyForSpeech");
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public void onEndOfSpeech() {
        LogUtils.i(TAG, "onEndOfSpeech");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    /**
     * Runs inline when already on the main looper, so the work finishes before the caller
     * continues; from any other thread it is posted and runs later.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }

    /**
     * With no callback, as before the first start or after release, the event is discarded.
     */
    private void notifyResult(String msgType, JSONObject msgContent) {
        if (mCallback == null) {
            return;
        }
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("msgType", msgType);
            resultJson.put("msgContent", msgContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mCallback.resultCallback(resultJson.toString());
    }

    /**
     * Maps SpeechRecognizer error codes to Chinese messages; both network errors share one
     * message, and any code not listed falls to the generic default.
     */
    private static String getErrorMsg(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                return "录音出错";
            case SpeechRecognizer.ERROR_CLIENT:
                return "客户端出错";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                return "没有录音权限";
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                return "网络出错";
            case SpeechRecognizer.ERROR_NO_MATCH:
                return "没有识别结果";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                return "识别服务忙";
            case SpeechRecognizer.ERROR_SERVER:
                return "识别服务出错";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                return "没有说话";
            default:
                return "识别出错";
        }
    }
}
