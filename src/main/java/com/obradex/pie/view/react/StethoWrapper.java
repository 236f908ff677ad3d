/*
 * Hooks the app into Stetho so Chrome developer tools can inspect it: initialize installs the
 * default inspectors for a context, and addInterceptor builds an OkHttp client that reports its
 * traffic to them.
 */
package com.obradex.pie.view.react;

import android.content.Context;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import okhttp3.OkHttpClient;

/**
 * Stetho调试环境：Chrome开发者工具查看数据库、SharedPreferences和网络请求
 */
public class StethoWrapper {

    //带Stetho网络拦截器的OkHttp客户端
    private static OkHttpClient sOkHttpClient;

    public static void initialize(Context context) {
        Stetho.initializeWithDefaults(context);
    }

    public static void addInterceptor() {
        // Each call replaces the stored client with a newly built one.
        sOkHttpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new StethoInterceptor())
                .build();
    }
}
