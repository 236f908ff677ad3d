/*
 * Adds default Accept and Content-Type headers to every outgoing OkHttp request that lacks them,
 * leaving headers the request already set untouched, then passes the rebuilt request down the
 * chain.
 */
package com.obradex.pie.model.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 给每个请求补上接口约定的请求头（见IApiManager的@Headers）
 */
public class RequestInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        if (request.header("Accept") == null) {
            builder.header("Accept", "authorization");
        }
        if (request.header("Content-Type") == null) {
            builder.header("Content-Type", "text/plain");
        }
        return chain.proceed(builder.build());
    }
}
