/*
 * Sends a JSONObject as a JSON body in an xUtils POST, either to Urls.BASE or to a given URL, and
 * hands the response string to the caller's CommonCallback.
 */
package com.obradex.pie.utill;

import com.obradex.pie.model.net.Urls;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 * 网络请求：以 JSON 报文 POST 到服务器，回调在主线程执行
 */
public class HttpUtills {

    /**
     * 发送到业务服务器 Urls.BASE
     */
    public static void postRequest(JSONObject params, Callback.CommonCallback<String> callback) {
        postRequest(Urls.BASE, params, callback);
    }

    public static void postRequest(String url, JSONObject params, Callback.CommonCallback<String> callback) {
        // params must not be null, since its toString() becomes the body.
        RequestParams requestParams = new RequestParams(url);
        requestParams.setAsJsonContent(true);
        requestParams.setBodyContent(params.toString());
        x.http().post(requestParams, callback);
    }
}
