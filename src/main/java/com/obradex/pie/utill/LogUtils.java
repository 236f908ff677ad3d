/*
 * Routes app log messages to the Logger library and, for every level except debug, also appends
 * them to a size-capped log file and sends them out as a local JSON broadcast. The file side keeps
 * one current log and one backup, rotated once the current file passes 1 MB. getErrorLogFromFile
 * joins the two, and reportLogToServer posts that text to a log server, deleting the log directory
 * on success. getLogSwtch asks the server whether upload is allowed and triggers that report when
 * it is.
 */
package com.obradex.pie.utill;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.model.net.NetMsgDef;
import com.obradex.pie.model.net.NetMsgId;
import com.obradex.pie.view.start.MyApplication;
import com.orhanobut.logger.Logger;
import com.sn.library.util.CloseUtils;
import com.sn.library.util.FileUtils;
import com.sn.library.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

public class LogUtils {
    /**
     * Sent as the appName field of each uploaded report.
     */
    private static final String LOG_FOR_APP_NAME = "mengyapai";
    /**
     * Tag used by the one-argument level overloads.
     */
    private static String tag = "default";
    /**
     * Timestamp of the previous logTimeDiff call; it starts at 0, so the first call logs the full
     * epoch time in milliseconds.
     */
    static long last = 0;
    /**
     * Checked only by the overloads that go straight to Logger (exception, json, xml, wtf); the
     * level methods route through log whatever its value.
     */
    private static final boolean isOpenLog = true;
    private static final boolean isWriteToFile = true;
    /**
     * Size threshold in bytes for rotating the current log file and for discarding an oversized
     * backup.
     */
    private static final int MB = 1024 * 1024;

    public static void v(Object str) {
        v(tag, str);
    }

    /**
     * Null messages are dropped here and in the other two- and three-argument level methods before
     * any output happens.
     */
    public static void v(String tag, Object str) {
        if (str == null) {
            return;
        }
        log(tag, str.toString(), 'v');
    }

    /**
     * The three-argument forms append the throwable's stack trace on a new line after the message
     * text.
     */
    public static void v(String tag, Object str, Throwable tr) {
        if (str == null) {
            return;
        }
        log(tag, str.toString() + '\n' + Log.getStackTraceString(tr), 'v');
    }

    public static void d(Object str) {
        d(tag, str);
    }

    public static void d(String tag, Object str) {
        if (str == null) {
            return;
        }
        log(tag, str.toString(), 'd');
    }

    public static void d(String tag, Object str, Throwable tr) {
        if (str == null) {
            return;
        }
        log(tag, str.toString() + '\n' + Log.getStackTraceString(tr), 'd');
    }

    public static void i(Object str) {
        i(tag, str);
    }

    public static void i(String tag, Object str) {
        if (str == null) {
            return;
        }
        log(tag, str.toString(), 'i');
    }

    public static void i(String tag, Object str, Throwable tr) {
        if (str == null) {
            return;
        }
        log(tag, str.toString() + '\n' + Log.getStackTraceString(tr), 'i');
    }

    public static void w(Object str) {
        w(tag, str);
    }

    public static void w(String tag, Object str) {
        if (str == null) {
            return;
        }
        log(tag, str.toString(), 'w');
    }

    public static void w(String tag, Object str, Throwable tr) {
        if (str == null) {
            return;
        }
        log(tag, str.toString() + '\n' + Log.getStackTraceString(tr), 'w');
    }

    public static void e(Object str) {
        e(tag, str);
    }

    public static void e(String tag, Object str) {
        if (str == null) {
            return;
        }
        log(tag, str.toString(), 'e');
    }

    public static void e(String tag, Object str, Throwable tr) {
        if (str == null) {
            return;
        }
        log(tag, str.toString() + '\n' + Log.getStackTraceString(tr), 'e');
    }

    /**
     * Its parameter type is more specific than e(String, Object), so any Exception passed here
     * goes only to Logger with its trace and never reaches the file or the broadcast.
     */
    public static void e(String tag, Exception e) {
        if (!isOpenLog) {
            return;
        }
        Logger.t(tag).e(e, "Exception");
    }

    public static void json(String tag, String json) {
        if (!isOpenLog) {
            return;
        }
        Logger.t(tag).json(json);
    }

    public static void xml(String tag, String xml) {
        if (!isOpenLog) {
            return;
        }
        Logger.t(tag).xml(xml);
    }

    public static void wtf(String tag, Object obj) {
        if (!isOpenLog) {
            return;
        }
        Logger.t(tag).wtf("WTF", obj);
    }

    /**
     * Empty text is dropped; the level letter selects the Logger call and the level name that goes
     * into the broadcast.
     */
    private static void log(String tag, String str, char level) {
        if (StringUtils.isEmpty(str)) {
            return;
        }

        // A 'v' message matches no branch, so it skips Logger but is still written to file and
        // broadcast with level INFO.
        String logLevel = "INFO";
        if ('e' == level) {
            logLevel = "ERROR";
            Logger.t(tag).e(str);
        } else if ('w' == level) {
            logLevel = "WARNING";
            Logger.t(tag).w(str);
        } else if ('d' == level) {
            logLevel = "DEBUG";
            Logger.t(tag).d(str);
        } else if ('i' == level) {
            logLevel = "INFO";
            Logger.t(tag).i(str);
        }

        // Debug output stays in Logger only and is never written to file or broadcast.
        if ('d' == level) {
            return;
        }

        if (isWriteToFile) {
            log2File(level, tag, str);
        }
        sendLogToRN(logLevel, tag, str);
    }

    public static void logTimeDiff(String tag) {
        long now = System.currentTimeMillis();
        // Uses Android Log directly, bypassing Logger, the file and the broadcast.
        Log.i(tag, "" + (now - last));
        last = now;
    }

    /**
     * Synchronized so concurrent log calls append whole lines one after another; each call opens,
     * appends to and closes the file.
     */
    private synchronized static void log2File(char level, String tag, String str) {
        String filePath = AppConfig.DIR_LOG + AppConfig.ERROR_LOG_FILE_NAME;
        FileUtils.createOrExistsDir(AppConfig.DIR_LOG);
        // Rotation is checked before the append, so the current file can pass 1 MB by the last
        // entry written before the next call moves it aside.
        File file = backUpIfTooLarge(new File(filePath), filePath);

        boolean isNewFile = false;
        BufferedWriter writer = null;

        try {
            if (!file.exists()) {
                file.createNewFile();
                isNewFile = true;
            }

            if(!FileUtils.createOrExistsFile(file)) {
                return;
            }

            // Each line looks like "MM-dd HH:mm:ss.SSS:e:Net:timeout": timestamp with
            // milliseconds, level letter, tag, then the message.
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
            str = formatter.format(new Date()) + ':' + level + ':' + tag + ':' + str + '\n';

            // Opened in append mode so earlier lines are kept.
            writer = new BufferedWriter(new FileWriter(file, true));
            // Only a file created by this call gets the device information header, so it appears
            // once at the top of each log file.
            if(isNewFile) {
                writer.write(DevicesUtill.getDeviceInfo());
            }
            writer.write(str);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CloseUtils.closeIO(writer);
        }
    }

    /**
     * When the current file exceeds 1 MB it is copied to the backup name and recreated empty,
     * after first deleting a backup that is itself over 1 MB. The same File object is returned
     * because the path is unchanged, so the caller then writes to the new empty file.
     */
    private static File backUpIfTooLarge(File file, String filePath) {
        if (file.exists() && file.length() > MB) {
            //备份
            String backUpPath = AppConfig.DIR_LOG + AppConfig.ERROR_LOG_BACK_UP_FILE_NAME;
            File backUpFile = new File(backUpPath);
            if(backUpFile.exists() && backUpFile.length() > MB) {
                FileUtils.deleteFile(backUpFile);
            }

            FileUtils.copyFile(filePath, backUpPath);
            FileUtils.deleteFile(file);
            FileUtils.createOrExistsFile(filePath);
        }
        return file;
    }

    public static String getErrorLogFromFile(){
        String logFilePath = AppConfig.DIR_LOG + AppConfig.ERROR_LOG_FILE_NAME;
        String backupLogFilePath = AppConfig.DIR_LOG + AppConfig.ERROR_LOG_BACK_UP_FILE_NAME;
        String backupLogContent = FileUtils.readFile2String(backupLogFilePath, "UTF-8");
        String logContent = FileUtils.readFile2String(logFilePath, "UTF-8");

        // Backup text comes first so the joined result runs from older to newer entries; with no
        // backup only the current log is returned.
        if (!StringUtils.isEmpty(backupLogContent)) {
            logContent = backupLogContent + logContent;
        }
        return logContent;
    }

    public static void reportLogToServer(int user_id) {
        String logContent = getErrorLogFromFile();
        // Nothing is posted when no stored log exists, for example after a successful upload has
        // deleted the directory.
        if (StringUtils.isEmpty(logContent)) {
            e("reportLogToServer","logContent is empty");
            return;
        }

        // MsgClass and MsgId select the account report operation, and MsgBody carries the user id,
        // app name and log text.
        JSONObject j = new JSONObject();
        try {
            j.put("MsgClass", NetMsgDef.NetMsgClass.MSG_CLASS_ACCOUNT);
            j.put("MsgId", NetMsgId.ClassAccount.MSG_ID_REPORT_USER_LOG);

            JSONObject msgBody = new JSONObject();
            msgBody.put("userId", user_id);
            msgBody.put("appName", LOG_FOR_APP_NAME);
            msgBody.put("logContext", logContent);
            j.put("MsgBody", msgBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        i("reportLogToServer");
        HttpUtills.postRequest("http://log-server.example:4230/log/api", j, new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject j = new JSONObject(result);
                    JSONObject MsgBody = j.optJSONObject("MsgBody");
                    // Only a success status clears local state: the whole log directory, backup
                    // included, is deleted and the crash-log flag reset, so the next report starts
                    // from nothing.
                    if (MsgBody.optInt("status") == NetMsgDef.STATUS_CODE_SUCCESS) {
                        //删除日志文件
                        FileUtils.deleteDir(AppConfig.DIR_LOG);
                        AppConfig.setHasCrashLog(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                e("reportLogToServer", "onError: " + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                i("reportLogToServer", "onCancelled");
            }

            @Override
            public void onFinished() {
                i("reportLogToServer", "onFinished");
            }
        });
    }

    public static void getLogSwtch(int user_id) {

        JSONObject j = new JSONObject();
        try {
            j.put("MsgClass", NetMsgDef.NetMsgClass.MSG_CLASS_ACCOUNT);
            j.put("MsgId", NetMsgId.ClassAccount.MSG_ID_GET_USER_LOG_UPLOAD_SWITCH_REQ);

            JSONObject msgBody = new JSONObject();
            msgBody.put("userId", user_id);
            j.put("MsgBody", msgBody);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        i("send getLogSwtch request");
        // Unlike reportLogToServer, this uses the postRequest overload that takes no address.
        HttpUtills.postRequest(j, new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject j = new JSONObject(result);
                    JSONObject msgBody = j.optJSONObject("MsgBody");
                    if (msgBody.optInt("status") == NetMsgDef.STATUS_CODE_SUCCESS) {	// 请求成功
                        // A runUpload of 1 means the server allows upload; the report then uses
                        // AppGlobal.userId, not the user_id passed to this method.
                        if (msgBody.optInt("runUpload") == 1) {   // 允许上报
                            LogUtils.reportLogToServer(AppGlobal.userId);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                e("getLogSwtch", "onError: " + ex.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {
                i("getLogSwtch", "onCancelled");
            }

            @Override
            public void onFinished() {
                i("getLogSwtch", "onFinished");
            }
        });
    }

    /**
     * Wraps the entry as {msgType: logFromNative, msgContent: {level, tag, content}} and sends it
     * as a string extra on a local broadcast with action Message-To-RN, which only receivers
     * inside this app process get.
     */
    private static void sendLogToRN(String logLevel, String tag, String logMessage) {
        JSONObject j = new JSONObject();
        JSONObject input = new JSONObject();

        try {
            j.put("msgType", "logFromNative");
            input.put("level", logLevel);
            input.put("tag", tag);
            input.put("content", logMessage);
            j.put("msgContent", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager
                .getInstance(MyApplication.getInstance());
        Intent intent = new Intent("Message-To-RN");
        intent.putExtra("msgContent", j.toString());
        mLocalBroadcastManager.sendBroadcast(intent);
    }
}
