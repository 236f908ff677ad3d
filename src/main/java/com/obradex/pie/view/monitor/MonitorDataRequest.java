/*
 * Sends two report queries, detail (MsgId 16) and score (MsgId 32), as JSON envelopes of MsgClass,
 * MsgId and a MsgBody holding userId and reportId. HttpUtills posts each request, and the callback
 * parses the MsgBody of the reply. Every success or error path posts a response object through
 * EventBus, so results reach subscribers rather than the caller; cancellation and completion are
 * only logged.
 */
package com.obradex.pie.view.monitor;

import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.utill.HttpUtills;
import com.obradex.pie.utill.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class MonitorDataRequest {
    public static void getReportDetail(int userId, final int reportId){

        JSONObject params=new JSONObject();
        try{
            // If a put throws, the request is still posted with whatever fields were added before
            // the failure.
            params.put("MsgClass",0);
            params.put("MsgId", 16);

            JSONObject body=new JSONObject();
            body.put("userId",userId);
            body.put("reportId",reportId);

            params.put("MsgBody",body);
        }catch (JSONException e){
            e.printStackTrace();
        }

        HttpUtills.postRequest(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.i("rsp for getReportDetail");
                // The same list is placed in the response up front and again after parsing, so
                // readings parsed before an exception are still delivered.
                List<Listener.TimeData> dataList=new ArrayList<>();
                HealthDeviceMsgBody.ResponseForReportDetail response=new HealthDeviceMsgBody.ResponseForReportDetail("",dataList);
                String errmsg="";
                try{
                    JSONObject object=new JSONObject(result);
                    JSONObject msgBody=object.optJSONObject("MsgBody");
                    // A missing status reads as 0 through optInt, so it is treated as success.
                    int status=msgBody.optInt("status");
                    if(status==0){
                        response.duration=msgBody.optInt("duration");
                        response.createTime=msgBody.optString("createTime");
                        response.startTime=msgBody.optString("startTime");
                        JSONArray infoList=msgBody.optJSONArray("recordInfoList");
                        // Each entry becomes one TimeData in server order, with createTime read as
                        // a long timestamp; missing fields read as 0.
                        for(int i=0;i<infoList.length();i++){
                            JSONObject info=infoList.optJSONObject(i);
                            dataList.add(new Listener.TimeData(info.optInt("heartRate"),
                                    info.optInt("tocoWave"),
                                    info.optInt("afmWave"),
                                    info.optInt("status1"),
                                    info.optInt("status2"),
                                    info.optInt("beatBd"),
                                    info.optLong("createTime")));
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                    // Only a JSON parse failure sets the error text; a non-zero status leaves
                    // errmsg empty and delivers an empty list.
                    errmsg="获取数据失败";
                }
                response.errmsg=errmsg;
                response.reportData=dataList;
                EventBus.getDefault().post(response);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // Network errors post a null list rather than an empty one, so subscribers must
                // check both errmsg and the list.
                EventBus.getDefault().post(new HealthDeviceMsgBody.ResponseForReportDetail("获取数据失败",null));
                LogUtils.e("getReportDetail", "onError: "+ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtils.i("getReportDetail","onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtils.i("getReportDetail","onFinished");
            }
        });



    }

    /**
     * Same envelope as getReportDetail with MsgId 32; the reply is posted as a
     * MonitorScoreResponse.
     */
    public static void requestMonitorSocer(int userId, int reportId){
        JSONObject params=new JSONObject();
        try{
            params.put("MsgClass",0);
            params.put("MsgId", 32);
            JSONObject body=new JSONObject();
            body.put("userId",userId);
            body.put("reportId",reportId);

            params.put("MsgBody",body);
        }catch (JSONException e){
            e.printStackTrace();
        }
        HttpUtills.postRequest(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.i("requestMonitorSocer","rsp for requestMonitorSocer");
                String hintInfo="";
                HealthDeviceMsgBody.MonitorScoreResponse response=new HealthDeviceMsgBody.MonitorScoreResponse();
                try{
                    JSONObject object=new JSONObject(result);
                    JSONObject msgBody=object.optJSONObject("MsgBody");
                    int status=msgBody.optInt("status");
                    // The status is copied even on failure, so subscribers can tell a server
                    // rejection from a success.
                    response.status=status;
                    // Status 0 fills the score fields, with the server's title stored as
                    // hintTitle; any other status keeps only the server's statusMsg.
                    if(status==0){
                        response.FHR=msgBody.optInt("FHR");
                        response.score=msgBody.optInt("score");
                        response.hintTitle=msgBody.optString("title");
                        hintInfo=msgBody.optString("hintInfo");
                    }else{
                        response.statusMsg=msgBody.optString("statusMsg");
                    }

                }catch (JSONException e){
                    // A parse failure puts the same failure text in both hintInfo and statusMsg,
                    // overriding any value set before the exception.
                    hintInfo="评分失败";
                    response.statusMsg=hintInfo;
                    e.printStackTrace();
                }
                response.hintInfo=hintInfo;
                EventBus.getDefault().post(response);
            }
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // On a network error status keeps its default value, and the failure text is
                // carried in hintInfo and statusMsg.
                HealthDeviceMsgBody.MonitorScoreResponse response=new HealthDeviceMsgBody.MonitorScoreResponse();
                response.hintInfo="评分失败";
                response.statusMsg="评分失败";
                EventBus.getDefault().post(response);
                LogUtils.e("getReportDetail", "onError: "+ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                LogUtils.i("getReportDetail","onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtils.i("getReportDetail","onFinished");
            }
        });

    }
}
