/*
 * Runs an Alipay payment off the main thread and reports the outcome on it: aliPay calls
 * PayTask.payV2 on a new thread and sends the result map to mHandler on the main looper, and
 * handlePayResult shows a toast and broadcasts a JSON message locally with action Message-To-RN.
 */
package com.obradex.pie.view.pay.alipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.alipay.sdk.app.PayTask;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 支付宝支付
 * 支付在子线程中调起，结果以Toast提示并通过本地广播通知RN；只有 resultStatus 为 9000 才算支付成功
 */
public class AliPayOperation {
    private static final String TAG = "AliPayOperation";
    private static final int SDK_PAY_FLAG = 1;
    private static final String PAY_SUCCESS = "9000";
    private static final String PAY_CANCEL = "6001";

    /**
     * Cached per Activity; getInstance replaces it whenever a different Activity is passed.
     */
    private static AliPayOperation mInstance;

    private Activity mActivity;

    /**
     * Bound to the main looper, so handlePayResult and its toasts run on the UI thread however
     * aliPay was called.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SDK_PAY_FLAG) {
                @SuppressWarnings("unchecked")
                Map<String, String> result = (Map<String, String>) msg.obj;
                handlePayResult(result);
            }
        }
    };

    private AliPayOperation(Activity activity) {
        mActivity = activity;
    }

    public static AliPayOperation getInstance(Activity activity) {
        if (mInstance == null || mInstance.mActivity != activity) {
            mInstance = new AliPayOperation(activity);
        }
        return mInstance;
    }

    /**
     * 调起支付宝支付
     *
     * @param orderInfo 服务端签名后的订单信息
     */
    public void aliPay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // payV2 blocks until the user finishes in Alipay; the true argument lets the SDK
                // show its loading dialog.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };
        // 必须异步调用
        new Thread(payRunnable).start();
    }

    private void handlePayResult(Map<String, String> result) {
        String resultStatus = result.get("resultStatus");
        LogUtils.i(TAG, result.toString());
        // Only 9000 counts as success and 6001 as cancelled; any other status, including a missing
        // one, gives the failure toast.
        if (PAY_SUCCESS.equals(resultStatus)) {
            ToastUtils.showShortToast(mActivity, "支付成功");
        } else if (PAY_CANCEL.equals(resultStatus)) {
            ToastUtils.showShortToast(mActivity, "支付已取消");
        } else {
            ToastUtils.showShortToast(mActivity, "支付失败");
        }

        JSONObject jsonObject = new JSONObject();
        JSONObject msgContent = new JSONObject();
        try {
            jsonObject.put("msgType", "aliPayResult");
            // The raw resultStatus, result and memo are forwarded whatever the outcome; a missing
            // key is left out of msgContent, since JSONObject.put with null removes the mapping.
            msgContent.put("resultStatus", resultStatus);
            msgContent.put("result", result.get("result"));
            msgContent.put("memo", result.get("memo"));
            jsonObject.put("msgContent", msgContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 通知RN支付结果
        Intent intent = new Intent("Message-To-RN");
        intent.putExtra("msgContent", jsonObject.toString());
        // Delivered within this app's process via LocalBroadcastManager, to any receiver
        // registered for Message-To-RN.
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }
}
