/*
 * Hosts the React Native root component and runs startup work: it requests runtime permissions,
 * checks for an app update and uploads a pending crash log on background threads. It is subscribed
 * to the default event bus from onCreate to onDestroy, receiving update events that open the
 * update dialog and full-screen events posted by ScanMonitorModule. Permission results pass from
 * onRequestPermissionsResult to the permission helper, which then calls requestPermissionsSuccess
 * or requestPermissionsFail.
 */
package com.obradex.pie.view.start;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.utill.CutoutUtill;
import com.obradex.pie.utill.LogUtils;
import com.sn.library.util.ActivityUtils;
import com.sn.library.util.StringUtils;
import com.sn.library.util.permission.PermissionHelper;
import com.sn.library.util.permission.PermissionInterface;
import com.sn.library.util.permission.PermissionsUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import javax.annotation.Nullable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class MainActivity extends ReactActivity implements PermissionInterface {
    /**
     * Intent extra key for the JSON page parameter that ScanMonitorModule.getBundleIndex hands to
     * JavaScript.
     */
    public static final String TO_RN_PAGE_PARAM = "PAGE_PARAM";

    private PermissionHelper mPermissionHelper;
    private boolean hasPermission;          //是否已经获取到权限
    /**
     * Set true when an update dialog is shown and false when the user cancels.
     */
    private boolean isUpdating;          //是否正在更新App

    public static void start(Activity activity, JSONObject pageParam) {
        Intent intent = new Intent(activity, MainActivity.class);
        // pageParam must be non-null; it is stored as its JSON string, not as the object.
        intent.putExtra(TO_RN_PAGE_PARAM, pageParam.toString());
        ActivityUtils.start(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(com.obradex.pie.R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // Registration precedes the background update check, so any event posted while it runs can
        // be delivered here.
        EventBus.getDefault().register(this);
        mPermissionHelper = new PermissionHelper(this, this);
        mPermissionHelper.requestPermissions();

        getUpdateInfo();
        reportCrashLog();
    }

    private void getUpdateInfo() {
        //获取服务器版本信息
        Observable.just(0).map(new Function<Integer, String>() {
            @Override
            public String apply(Integer integer) throws Exception {
                UpdateAppTask.getInstance().getUpdateInfo();
                return "";
            }
        }).subscribeOn(Schedulers.io())// Schedulers.io 代表io操作的线程, 通常用于网络,读写文件等io密集型的操作
                .observeOn(AndroidSchedulers.mainThread())// Android主线程 操作UI
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {

                    }
                });
    }

    private void reportCrashLog() {
        // Returns at once unless a crash log was recorded; otherwise the upload for the stored
        // user id runs on an IO thread.
        if (!AppConfig.getHasCrashLog()) return;

        Observable.just(0).map(new Function<Integer, String>() {
            @Override
            public String apply(Integer integer) throws Exception {
                //将日志上传服务器
                LogUtils.reportLogToServer(AppGlobal.userId);
                return "";
            }
        }).subscribeOn(Schedulers.io())// Schedulers.io 代表io操作的线程, 通常用于网络,读写文件等io密集型的操作
                .observeOn(AndroidSchedulers.mainThread())// Android主线程 操作UI
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {

                    }
                });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UpdateAppEvent updateAppEvent) {
        // A cancel event clears the flag and stops; otherwise a non-empty download address opens
        // the dialog with the given state, and events without an address are ignored.
        if (updateAppEvent != null && updateAppEvent.cancel) {
            //用户选择取消更新
            isUpdating = false;
            return;
        }

        if (updateAppEvent != null && !StringUtils.isEmpty(updateAppEvent.downloadAddress)) {
            isUpdating = true;
            UpdateAppTask.getInstance().showUpdateDialog(this, updateAppEvent.state, updateAppEvent.downloadAddress);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChangeFullScreenEvent changeFullScreenEvent) {
        // Delivered on the main thread by the subscription's thread mode, whatever thread
        // ScanMonitorModule posted from.
        CutoutUtill.setFullScreen(this, changeFullScreenEvent.isFullScreen);
    }

    @Override
    public String[] getPermissions() {
        // Requested together at startup; according to requestPermissionsFail, only write-storage
        // access is required for the app to keep running.
        return new String[]{
                permission.WRITE_EXTERNAL_STORAGE,
                permission.ACCESS_COARSE_LOCATION,
                permission.ACCESS_FINE_LOCATION,
                permission.READ_PHONE_STATE,
                permission.RECORD_AUDIO,        //录音
                permission.CAMERA
        };
    }

    @Override
    public void requestPermissionsSuccess() {
        //权限请求成功

        hasPermission = true;
    }

    @Override
    public void requestPermissionsFail() {
        LogUtils.e("requestPermissionsFail");
        hasPermission = false;
        //权限请求用户已经拒绝
        if (!PermissionsUtils.checkWriteStoargePermissions(MyApplication.getInstance())) {
            //连基本权限都丢失 直接退出
            MyApplication.getInstance().exit();
        }
    }

    @Override
    public int getPermissionsRequestCode() {
        //设置权限请求requestCode，只有不跟onRequestPermissionsResult方法中的其他请求码冲突即可。
        return 20001;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //设置回调
        mPermissionHelper.requestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the bus from holding on to a destroyed activity.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    @Nullable
    protected String getMainComponentName() {
        return "ObraDex";
    }

}
