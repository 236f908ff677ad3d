/*
 * Server addresses used by the network layer.
 */
package com.obradex.pie.model.net;

public class Urls {

    /**
     * ApiClient appends a slash to this to form its Retrofit base URL.
     */
    public static final String BASE			  			= "http://server.example:1388/android";

    //智能评分
    public static final String BABY_SOCER               = "http://score.example/autoscore?uid=" +
            "UID_PLACEHOLDER&pwd=PASSWORD_PLACEHOLDER&gestage=120&sctype=1&selfhr=1&detail=0";
}
