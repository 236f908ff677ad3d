/*
 * Checks the server for a newer app version and takes the user through installing it.
 * getUpdateInfo sends the installed versionName and, when the reply carries a download address,
 * posts an UpdateAppEvent on the default EventBus. showUpdateDialog takes the state and address
 * such an event carries, and its update button starts downloadApk. The download is written by
 * saveToFile to a fixed APK path under AppConfig.BASE_SD_URL and then handed to the package
 * installer on the UI thread by installApk, so these steps run in that order.
 */
package com.obradex.pie.view.start;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.obradex.pie.base.AppConfig;
import com.obradex.pie.model.net.ApiClient;
import com.obradex.pie.model.net.BaseCallBack;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.CloseUtils;
import com.sn.library.util.FileUtils;
import com.sn.library.util.StringUtils;
import com.sn.library.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * App版本检查和更新
 * 服务器回复：state（0 已是最新，1 有新版本，2 强制更新）和 downloadAddress（新版本的下载地址）
 */
public class UpdateAppTask {
    private static final String TAG = "UpdateAppTask";
    /**
     * State values 0 and 1 both get a dialog with a cancel button; only 2 removes it.
     */
    public static final int STATE_FORCE_UPDATE = 2;    //强制更新
    /**
     * Fixed name, so each download overwrites the file the previous one left.
     */
    private static final String APK_NAME = "ObraDex.apk";

    private static UpdateAppTask instance;

    /**
     * Synchronized so two threads asking at once cannot both create an instance.
     */
    public static synchronized UpdateAppTask getInstance() {
        if (instance == null) {
            instance = new UpdateAppTask();
        }
        return instance;
    }

    /**
     * 获取服务器版本信息，有新版本时通知界面弹框
     */
    public void getUpdateInfo() {
        String currentVersion = MyApplication.getInstance().getPackageInfo().versionName;
        ApiClient.getInstance().getDowloadUrl(currentVersion, new BaseCallBack() {
            @Override
            public void success(JSONObject obj) {
                // optString returns "" when the key is missing, so a reply without an address
                // posts nothing. The state is not checked here: a reply with state 0 and an
                // address still posts an event, and optInt gives 0 when state is missing.
                String downloadAddress = obj.optString("downloadAddress");
                if (!StringUtils.isEmpty(downloadAddress)) {
                    EventBus.getDefault().post(new UpdateAppEvent(obj.optInt("state"), downloadAddress));
                }
            }

            @Override
            public void error(String result) {
                // Failures are only logged; no event is posted, so no dialog appears.
                LogUtils.e(TAG, "getUpdateInfo error: " + result);
            }
        });
    }

    /**
     * 更新提示框，强制更新时不能取消
     */
    public void showUpdateDialog(final Activity activity, int state, final String downloadAddress) {
        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // a button is the only way out.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("有新版本可以更新，是否现在更新？")
                .setCancelable(false)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk(activity, downloadAddress);
                    }
                });
        // Example: state 1 shows update and cancel; state 2 shows only update, so the user cannot
        // continue without updating.
        if (state != STATE_FORCE_UPDATE) {
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Posts an UpdateAppEvent built with the one-argument constructor, letting
                    // subscribers tell a cancel apart from the two-argument event that carries an
                    // update.
                    EventBus.getDefault().post(new UpdateAppEvent(true));
                }
            });
        }
        builder.show();
    }

    /**
     * 下载新版本到App目录，完成后交给系统安装
     */
    private void downloadApk(final Activity activity, String downloadAddress) {
        ToastUtils.showShortToast(activity, "正在下载新版本");
        // The download runs asynchronously; the toast above appears before any bytes arrive.
        ApiClient.getInstance().mApi.downloadFile(downloadAddress).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                final File apkFile = new File(AppConfig.BASE_SD_URL, APK_NAME);
                try {
                    // body() is null for an unsuccessful HTTP response, so an error status throws
                    // a NullPointerException here and is routed through the catch like any write
                    // failure.
                    saveToFile(response.body().byteStream(), apkFile);
                } catch (Exception e) {
                    // Reusing onFailure gives the same log and toast; the return keeps a partial
                    // or missing file from being installed.
                    onFailure(call, e);
                    return;
                }
                // runOnUiThread runs installApk on the UI thread whichever thread the callback
                // arrived on.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk(activity, apkFile);
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, final Throwable t) {
                LogUtils.e(TAG, "downloadApk error: " + t.getMessage());
                // The toast is posted to the UI thread, as in onResponse.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showShortToast(activity, "下载失败");
                    }
                });
            }
        });
    }

    private void saveToFile(InputStream in, File file) throws IOException {
        // The result is ignored; if the directory cannot be made, the FileOutputStream below
        // throws and the download counts as failed.
        FileUtils.createOrExistsDir(AppConfig.BASE_SD_URL);
        // Opening the stream truncates any earlier APK of the same name.
        OutputStream out = new FileOutputStream(file);
        try {
            FileUtils.copy(in, out);
        } finally {
            // Both streams are closed even when copy throws; closing the input stream also
            // releases the response body.
            CloseUtils.closeIO(in, out);
        }
    }

    private void installApk(Activity activity, File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared by the app, or getUriForFile throws IllegalArgumentException.
        intent.setDataAndType(FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile),
                "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK starts it in its own
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
