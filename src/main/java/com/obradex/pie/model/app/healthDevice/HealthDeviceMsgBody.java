/*
 * Groups the data types of the health-device module. Only DeviceConnectRequest extends HoMsgBody,
 * so it is the only type here that can travel through the message queues as a message body. The
 * others are plain holders for a monitor score, an uploaded report, a report's detail and a result
 * with a JSON parameter.
 */
package com.obradex.pie.model.app.healthDevice;

import android.bluetooth.le.ScanResult;

import com.obradex.pie.model.app.msg.HoMsgBody;
import com.obradex.pie.view.monitor.Listener;

import java.util.List;

import org.json.JSONObject;

public class HealthDeviceMsgBody {
    public static class MonitorScoreResponse {
        public int FHR;
        public int score;
        public int status;
        public String statusMsg;
        public String hintTitle;
        public String hintInfo;
    }

    public static class ResponseForUploadReport {
        public String startTime;
        public int duration;
        public int reportId;
        public String createTime;
        public String deviceName;
        public int userId;
        public int status;
    }

    public static class ResponseForReportDetail {


        public String createTime;
        public String errmsg;
        public String startTime;
        public int duration;

        public List<Listener.TimeData> reportData;

        /**
         * Sets only errmsg and reportData, so the time fields stay null and duration stays 0.
         */
        public ResponseForReportDetail(String errmsg, List<Listener.TimeData>reportData){
            this.errmsg=errmsg;
            this.reportData=reportData;
        }


    }
    public static class DeviceConnectRequest extends HoMsgBody {
        public ScanResult scanResult;
    }
    public static class BabySocerResult {
        public int errmsg;
        public JSONObject param;
    }
}
