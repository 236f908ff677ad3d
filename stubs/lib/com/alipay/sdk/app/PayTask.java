// Stand-in for Alipay's client SDK pay call (com.alipay.sdk.app.PayTask), which is not served.
// No Alipay app or cashier exists here, so every payment ends as the user cancelling it:
// resultStatus "6001". It never answers paid.
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;    // the real cashier is shown over it

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /**
     * Pays the signed order string; blocks until the cashier closes, so like the real call it
     * refuses to run on the main thread.
     *
     * @return resultStatus, result (the order's own response, empty unless paid) and memo
     */
    public synchronized Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("payV2 must not be called on the main thread");
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "用户中途取消");
        return result;
    }
}
