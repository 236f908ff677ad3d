/*
 * Shared HTTP client that sends key-value requests as query parameters to the server and turns
 * each reply into a JSON object for a callback. The holder class creates the single instance on
 * the first getInstance call, and its constructor builds the Retrofit service once. Every request
 * goes through send, which adds fixed protocol fields before enqueueing.
 */
package com.obradex.pie.model.net;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {

    public static final int DEFAULT_TIMEOUT = 10;//默认超时时间，单位s

    public IApiManager mApi;

    private ApiClient() {
        init();
    }

    private static class SingleHolder {
        private static final ApiClient apiClient = new ApiClient();
    }

    public static ApiClient getInstance() {
        return SingleHolder.apiClient;
    }

    private void init() {
        // Retrofit requires a base URL with a path to end in a slash, hence the appended one.
        mApi = new Retrofit.Builder()
                .client(initClient())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(Urls.BASE + "/")
                .build()
                .create(IApiManager.class);
    }

    private static OkHttpClient initClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        builder.addInterceptor(new RequestInterceptor());
        return builder.build();
    }

    private void send(HashMap<String,String> params, final BaseCallBack callBack){
        // These fields are put after the caller's own, so they overwrite any same-named keys, and
        // the caller's map is changed in place.
        params.put("CheckCode", "CHECK_CODE_PLACEHOLDER");
        params.put("SendPid", "PID_CLIENT");
        params.put("RouteCode", "0");
        params.put("LinkId", "0");
        params.put("ReceivePid", "0");
        params.put("","");
        params.put("","");
        mApi.sendRequest(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject obj;
                try {
                    // A non-2xx reply has a null body in Retrofit, so it lands in the catch along
                    // with non-JSON text and is reported as an error.
                    obj = new JSONObject(response.body().string());
                } catch (Exception e) {
                    //回复不是JSON
                    callBack.error(e.toString());
                    return;
                }
                callBack.success(obj);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callBack.error(t.getMessage());
            }
        });
    }

    public void getDowloadUrl(String currentVersion,final BaseCallBack callBack) {
        HashMap<String,String> params = new HashMap<>();
        // Sends the app version with client type android and an empty user id; the parsed reply
        // goes to the callback as is.
        params.put("userId", "");
        params.put("clientType", "android");
        params.put("apkVersion", currentVersion);
        send(params,callBack);
    }



}
