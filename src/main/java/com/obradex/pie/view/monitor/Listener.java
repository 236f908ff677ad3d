/*
 * Buffers fetal monitoring samples in memory, writes them to the local record store, and then
 * stores a recording's duration and reports the recording to the server. Samples kept as TimeData
 * become BabyMonitorRecord rows stamped with the current user, startTime and fileName, so those
 * fields must be set before save runs. updateDuration works on a new thread: it stores the
 * duration, reads back the rows for that user and start time, builds a JSON report from them and
 * posts it. The rest of the app learns the outcome only through an EventBus event. One static
 * record store is shared by all instances and by the static methods.
 */
package com.obradex.pie.view.monitor;

import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.app.bean.BabyMonitorRecord;
import com.obradex.pie.model.app.healthDevice.HealthDeviceMsgBody;
import com.obradex.pie.model.business.BabyMonitorRecordOperator;
import com.obradex.pie.utill.DateUtils;
import com.obradex.pie.utill.HttpUtills;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.CollectionUtill;
import com.sn.library.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class Listener {

    public static final int NONE = 0;
    public static final int BEAT = 1;
    public static final int PRE = 500;
    private final int MAX = 1000;
    public static final int MIN_RECORD_MINUTES = 15;

    public String fileName; // 文件名
    public String startTime; // 记录开始时间
    public List<TimeData> dataList;
    public List<TimeData> cacheList;
    public int beatTimes;
    public int day, week;

    /**
     * Static, so every Listener and every static method use the same store. Each constructor call
     * replaces it, and the static methods create one only when none exists yet.
     */
    private static BabyMonitorRecordOperator recordOperator;

    public Listener() {
        recordOperator = new BabyMonitorRecordOperator();
        dataList = new ArrayList<>();
        cacheList = new ArrayList<>();
    }

    /**
     * Only appends to dataList and writes nothing to the database; rows are written only when a
     * list is passed to save.
     */
    public void addBeat(TimeData timeData) {
        dataList.add(timeData);
    }

    /**
     * 缓存数据保存到数据库，并清空缓存
     *
     * @param cacheList 缓存数据
     */
    public void save(List<TimeData> cacheList) {
        if (recordOperator == null) {
            recordOperator = new BabyMonitorRecordOperator();
        }

        List<BabyMonitorRecord> recordList = new ArrayList<>();
        // Every row in one batch gets the listener's startTime and fileName, which tie the samples
        // to one recording; reportMonitorData later finds the rows again by that start time.
        for (TimeData timeData : cacheList) {
            BabyMonitorRecord record = new BabyMonitorRecord();
            record.setUserId(AppGlobal.userId);
            record.setStartTime(startTime);
            record.setFileName(fileName);
            record.setRecordTime(timeData.recordTime);
            // The sample time is used as both record time and create time. The report reads
            // createTime back, from the first row for its header and from each row for its
            // entries.
            record.setCreateTime(timeData.recordTime);
            record.setHeartRate(timeData.heartRate);
            record.setTocoWave(timeData.tocoWave);
            record.setAfmWave(timeData.afmWave);
            record.setStatus1(timeData.status1);
            record.setStatus2(timeData.status2);
            record.setBeatBd(timeData.beatBd);

            recordList.add(record);
        }

        recordOperator.addRecord(recordList);
        // Clears the list passed in, whose parameter name shadows the field; the cacheList field
        // is emptied only when it is the list that was given.
        cacheList.clear();
    }

    /**
     * 数据转移到数据库
     *
     * @param dataList 保存的记录数据
     */
    public static void saveToLocal(List<BabyMonitorRecord> dataList) {
        if (recordOperator == null) {
            recordOperator = new BabyMonitorRecordOperator();
        }

        // An empty list returns before anything is logged or written.
        if (CollectionUtill.isEmptyList(dataList)) return;

        LogUtils.i("to save monitor list size is: " + dataList.size());
        recordOperator.addRecord(dataList);
        // The caller's list is emptied after the write, so passing the same list again adds no
        // rows.
        dataList.clear();
    }

    /**
     * 按记录开始时间更新记录时长并上报，开启线程，避免阻塞操作
     *
     * @param recordTime    记录时长（单位：秒）
     * @param deviceName    设备名称
     * @param recordOnTime  记录开始时间
     */
    public static void updateDuration(int recordTime, String deviceName, String recordOnTime) {
        if (recordOperator == null) {
            recordOperator = new BabyMonitorRecordOperator();
        }

        // The database update and the network report both run on this new thread rather than the
        // caller's. The duration is written before the report is built, but the report takes the
        // duration from the argument.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogUtils.i("update record time");
                recordOperator.updateDuration(AppGlobal.userId, recordOnTime, recordTime);
                reportMonitorData(recordTime, deviceName, recordOnTime);
            }
        }).start();
    }

    private static void reportMonitorData(int recordTime, String deviceName, String recordOnTime) {
        // Rows are looked up by user and the start time that save stamped on them. If nothing
        // matches, no request is sent and no event is posted.
        List<BabyMonitorRecord> records = recordOperator.getRecordsByStartTime(AppGlobal.userId, recordOnTime);
        if (CollectionUtill.isEmptyList(records)) {
            LogUtils.e("reportMonitorData is empty");
            return;
        }

        LogUtils.i("report monitor data");
        deviceName = StringUtils.isEmpty(deviceName) ? "android" : deviceName;
        // The first row supplies the header's createTime and startTime, and the whole list goes
        // into recordInfoList.
        BabyMonitorRecord monitorRecord = records.get(0);
        try {
            JSONObject requestBody = new JSONObject();
            requestBody.put("userId", AppGlobal.userId);
            requestBody.put("deviceName", deviceName);
            requestBody.put("createTime", DateUtils.formateTimeStamp(monitorRecord.getCreateTime(), DateUtils.YMD_HMS_FORMAT));
            requestBody.put("startTime", monitorRecord.getStartTime());
            requestBody.put("duration", recordTime);
            requestBody.put("recordInfoList", constructRecordInfoList(records));
            // If building the body throws a JSONException, no request is sent, so subscribers
            // receive no event.
            sendReportRequest(requestBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static void sendReportRequest(final JSONObject requestBody) {
        // The body is wrapped in an envelope with MsgClass and MsgId, and the reply is read in the
        // same shape from its MsgBody.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("MsgClass", 0);
            jsonObject.put("MsgId", 12);
            jsonObject.put("MsgBody", requestBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpUtills.postRequest(jsonObject, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.i("reportMonitorData","response for reportMonitorData : ");
                HealthDeviceMsgBody.ResponseForUploadReport data =
                        new HealthDeviceMsgBody.ResponseForUploadReport();
                int reportId;
                try {
                    JSONObject response = new JSONObject(result);
                    JSONObject body = response.optJSONObject("MsgBody");
                    // A status of 0 is the only value treated as success. Any other value is
                    // posted as it is, with the remaining fields left unset.
                    data.status = body.optInt("status");
                    if (data.status == 0) {
                        reportId = body.optInt("reportId");
                        data.reportId = reportId;
                        // The event's details are copied from the request that was sent; only
                        // reportId comes from the server's reply.
                        data.userId = requestBody.optInt("userId");
                        data.duration = requestBody.optInt("duration");
                        data.deviceName = requestBody.optString("deviceName");
                        data.createTime = requestBody.optString("createTime");
                        data.startTime = requestBody.optString("startTime");
                        LogUtils.i("reportMonitorData", "report success: reportId = " + reportId);
                    }
                } catch (JSONException e) {
                    // A reply that cannot be parsed is reported as status -1, the same value that
                    // onError uses.
                    data.status = -1;
                    e.printStackTrace();
                }

                // Posted for success and failure statuses alike, so a subscriber has to check
                // status.
                EventBus.getDefault().post(data);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                HealthDeviceMsgBody.ResponseForUploadReport data =
                        new HealthDeviceMsgBody.ResponseForUploadReport();
                // Subscribers get an event on failure too, with a non-zero status so they see the
                // failure. A cancelled request posts nothing.
                data.status = -1;
                EventBus.getDefault().post(data);
                LogUtils.i("reportMonitorData", "onError: " + ex.getMessage());
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.i("reportMonitorData", "onCancelled");
            }

            @Override
            public void onFinished() {
                LogUtils.i("reportMonitorData", "onFinished");
            }
        });
    }

    /**
     * Each row becomes one JSON object. Its createTime is the raw stored value, unlike the
     * formatted createTime in the header. A JSONException stops the loop and returns the entries
     * built so far.
     */
    private static JSONArray constructRecordInfoList(List<BabyMonitorRecord> records) {
        JSONArray jsonArray = new JSONArray();
        if (CollectionUtill.isEmptyList(records)) return jsonArray;

        JSONObject record;
        try {
            for (BabyMonitorRecord monitorRecord : records) {
                record = new JSONObject();
                record.put("heartRate", monitorRecord.getHeartRate());
                record.put("tocoWave", monitorRecord.getTocoWave());
                record.put("afmWave", monitorRecord.getAfmWave());
                record.put("status1", monitorRecord.getStatus1());
                record.put("status2", monitorRecord.getStatus2());
                record.put("beatBd", 0);
                record.put("createTime", monitorRecord.getCreateTime());

                jsonArray.put(record);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * One monitoring sample held in memory until save turns it into a database row.
     */
    public static class TimeData {
        public long recordTime; // 记录时间
        public int heartRate;
        public int tocoWave;
        public int afmWave;
        public int status1;
        public int status2;

        public int beatZd = 0;
        public int beatBd = 0;

        public TimeData() {
        }

        /**
         * Sets only the heart rate and beatBd, and every other field stays 0. Bit 2 of status1 is
         * not set here even when beatBd is non-zero.
         */
        public TimeData(int heartRate, int beatBd) {
            this.heartRate = heartRate;
            this.beatBd = beatBd;
        }

        public TimeData(int heartRate, int tocoWave, int afmWave, int status1, int status2,
                        int beatBd, long recordTime) {
            this.heartRate = heartRate;
            this.tocoWave = tocoWave;
            this.afmWave = afmWave;
            this.status1 = status1;
            this.status2 = status2;
            this.beatBd = beatBd;
            this.recordTime = recordTime;

            // bit2标记胎动
            if (beatBd != 0) {
                // Example: status1 = 1 with beatBd = 3 gives (1 & ~4) | 4 = 5. If bit 2 is already
                // set, the value stays the same.
                this.status1 = this.status1 & ~4 | 4;
            }
        }

    }

}
