/*
 * Sends payment, login and share requests to the WeChat client through one IWXAPI registered with
 * AppConfig.WX_APP_ID. Each public action first checks that WeChat is installed, then fills the
 * matching request object and passes it to sendReq, which logs and toasts if the SDK refuses it.
 * Nothing here waits for WeChat's answer.
 */
package com.obradex.pie.view.pay.wechatpay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obradex.pie.base.AppConfig;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.ToastUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;

/**
 * 微信支付、登录、分享
 * 请求只交给微信客户端，支付结果由微信回调，这里从不把支付当作已完成
 */
public class WeChatOperation {
    private static final String TAG = "WeChatOperation";
    private static final int THUMB_SIZE = 150;

    /**
     * Cached per Activity; a different Activity triggers a new instance and a new registerApp
     * call.
     */
    private static WeChatOperation mInstance;

    private Activity mActivity;
    private IWXAPI mWxApi;

    private WeChatOperation(Activity activity) {
        mActivity = activity;
        // The API is built on the application context; the true flag asks the SDK to check the app
        // signature.
        mWxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), AppConfig.WX_APP_ID, true);
        mWxApi.registerApp(AppConfig.WX_APP_ID);
    }

    public static WeChatOperation getInstance(Activity activity) {
        if (mInstance == null || mInstance.mActivity != activity) {
            mInstance = new WeChatOperation(activity);
        }
        return mInstance;
    }

    /**
     * 微信支付
     *
     * @param orderJson 服务端统一下单后返回的调起支付参数
     */
    public void payAction(JSONObject orderJson) {
        if (!checkWeChatInstalled()) {
            return;
        }
        PayReq req = new PayReq();
        req.appId = AppConfig.WX_APP_ID;
        // Keys are read from the server's lowercase field names; a missing key becomes an empty
        // string through optString rather than an exception.
        req.partnerId = orderJson.optString("partnerid");
        req.prepayId = orderJson.optString("prepayid");
        req.nonceStr = orderJson.optString("noncestr");
        req.timeStamp = orderJson.optString("timestamp");
        req.packageValue = orderJson.optString("package");
        req.sign = orderJson.optString("sign");
        sendReq(req);
    }

    /**
     * 微信授权登录
     */
    public void loginByWechat() {
        if (!checkWeChatInstalled()) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests user profile access; state is a fixed marker that the response
        // echoes back.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        sendReq(req);
    }

    /**
     * 分享网页到微信
     *
     * @param shareContent title、description、webpageUrl、scene(0 会话 1 朋友圈)
     */
    public void shareToWechat(JSONObject shareContent) {
        if (!checkWeChatInstalled()) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareContent.optString("webpageUrl");
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = shareContent.optString("title");
        msg.description = shareContent.optString("description");

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp suffix gives each request its own transaction id; scene defaults to the
        // chat session when the key is absent.
        req.transaction = "webpage" + System.currentTimeMillis();
        req.message = msg;
        req.scene = shareContent.optInt("scene", SendMessageToWX.Req.WXSceneSession);
        sendReq(req);
    }

    /**
     * 分享本地图片到微信
     *
     * @param path  图片路径
     * @param title 标题
     * @param scene 0 会话 1 朋友圈
     */
    public void shareImage(String path, String title, int scene) {
        if (!checkWeChatInstalled()) {
            return;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        // decodeFile returns null for a missing or undecodable file, which is reported instead of
        // sending.
        if (bmp == null) {
            ToastUtils.showShortToast(mActivity, "分享图片不存在");
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
        msg.title = title;
        // The thumbnail is 150 px wide with height scaled to keep the aspect ratio, e.g. a
        // 1080x1920 image gives 150x266.
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE,
                THUMB_SIZE * bmp.getHeight() / bmp.getWidth(), true);
        msg.thumbData = bmpToByteArray(thumb);
        // bmpToByteArray has already recycled the thumbnail, so this frees the decoded source.
        bmp.recycle();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        sendReq(req);
    }

    private boolean checkWeChatInstalled() {
        if (!mWxApi.isWXAppInstalled()) {
            ToastUtils.showShortToast(mActivity, "您还未安装微信客户端");
            return false;
        }
        return true;
    }

    private void sendReq(BaseReq req) {
        // A false return, meaning the SDK did not hand the request to WeChat, is logged and shown
        // to the user.
        if (!mWxApi.sendReq(req)) {
            LogUtils.e(TAG, "sendReq failed");
            ToastUtils.showShortToast(mActivity, "调起微信失败");
        }
    }

    private static byte[] bmpToByteArray(Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 80 keeps thumbData small; the input bitmap is recycled, so callers must
        // not use it afterwards.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
        bmp.recycle();
        return output.toByteArray();
    }
}
