/*
 * Retrofit service for the server's request endpoints plus raw file download.
 */
package com.obradex.pie.model.net;

import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IApiManager {

    /**
     * The leading slash makes the path absolute, so the request goes to the host root and drops
     * any path in the base URL.
     */
    @Headers({"Accept:authorization", "Content-Type:text/plain"})
    @GET("/")
    Call<ResponseBody> sendRequest(@QueryMap HashMap<String,String> params);

    @Headers("Accept:authorization, Content-Type:text/plain")
    @FormUrlEncoded
    @POST("/")
    Call<ResponseBody> postRequest(@FieldMap HashMap<String,String> params);

    @POST("/")
    Call<ResponseBody> postRequest(@Body RequestBody body);

    /**
     * Streaming keeps the body unbuffered, and the full URL passed in replaces the base URL.
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String url);

}
