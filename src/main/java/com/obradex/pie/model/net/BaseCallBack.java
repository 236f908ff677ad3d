/*
 * Receives either the parsed JSON reply or an error message string.
 */
package com.obradex.pie.model.net;

import org.json.JSONObject;

public interface BaseCallBack {
    public void success(JSONObject obj);
    public void error(String result);
}
