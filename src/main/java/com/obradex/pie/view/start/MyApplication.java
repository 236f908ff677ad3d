/*
 * Sets up process-wide state when the app starts and supplies the React Native host. onCreate
 * stores the singleton, creates the Bluetooth manager, registers a connectivity receiver, restores
 * the last user id, installs a global exception handler outside debug builds, and initializes
 * native loading and the HO manager. The host lists the bridge packages, including
 * MonitorReactPackage, and takes its JavaScript bundle location from CodePush. Other classes reach
 * the instance through getInstance, which returns null until onCreate has run, to exit the app or
 * read package info.
 */
package com.obradex.pie.view.start;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.support.multidex.MultiDex;

import cn.jystudio.local.barcode.recognizer.LocalBarcodeRecognizerPackage;

import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.wuxudong.rncharts.MPAndroidChartPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.obradex.pie.base.AppConfig;
import com.obradex.pie.base.AppException;
import com.obradex.pie.base.AppGlobal;
import com.obradex.pie.base.BaseApplication;
import com.obradex.pie.base.NetworkMonitorReceiver;
import com.obradex.pie.model.app.HoManager;
import com.obradex.pie.model.device.blueTooth.BTManager;
import com.obradex.pie.utill.LocationUtill;
import com.obradex.pie.utill.LogUtils;
import com.obradex.pie.view.react.MonitorReactPackage;
import com.obradex.pie.view.react.StethoWrapper;
import com.microsoft.codepush.react.CodePush;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.imageeditor.ImageEditorPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnfs.RNFSPackage;
import com.sn.library.app.AppManager;
import com.zmxv.RNSound.RNSoundPackage;

import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;
import org.xutils.x;

public class MyApplication extends BaseApplication implements ReactApplication {
    public static MyApplication mInstance;
    public final static String TAG = "调试";
    private NetworkMonitorReceiver netReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so the initialization below, including initHO through getInstance, sees a
        // non-null instance.
        mInstance = this;
        initBtManager();

        //注册网络监听广播
        registNetMonitorReciver();
        //初始化配置文件存储路径
        AppConfig.initFilesDir();
        // Restores the id saved by ScanMonitorModule's "updateUserInfo" path, so native code has
        // the user before JavaScript sends it again.
        AppGlobal.userId = AppConfig.getRecentlyUserID();

        //仅在发布环境下 设置全局异常处理
        if (!AppConfig.isDebug) {
            // Debug builds keep the default handler, so their crashes surface normally.
            Thread.setDefaultUncaughtExceptionHandler(AppException.getAppExceptionHandler());
        }
        //初始化Stetho调试环境
        if (com.obradex.pie.base.AppConfig.isDebug) {
            StethoWrapper.initialize(this);
            StethoWrapper.addInterceptor();
        }

        x.Ext.init(this);
        // SoLoader must be ready before React Native loads its native libraries.
        SoLoader.init(this, false);

        initHO();
    }

    /* 初始化HO环境*/
    private void initHO() {
        HoManager mgr = HoManager.GetInstance();
        // A null manager skips HO setup instead of failing.
        if (null == mgr) {
            return;
        }
        mgr.SetAppContext(getInstance());
        mgr.Init();
    }

    /* 初始化BT环境*/
    private void initBtManager() {
        BTManager manager = new BTManager(this, 0);
        manager.SetInstance(manager);
    }


    /**
     * Created once per application; getReactNativeHost always returns this same host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected String getJSBundleFile() {
            //每次启动RN应用都会执行 配置一次
            LogUtils.i(TAG, "codePush getJSBundleFile!");
            // CodePush returns the path of a downloaded bundle when an update is installed,
            // otherwise the bundle shipped with the app.
            return CodePush.getJSBundleFile();
        }

        @Override
        public boolean getUseDeveloperSupport() {
            // Developer support, such as loading from the dev server, follows the debug flag.
            return com.obradex.pie.base.AppConfig.isDebug;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // The host builds its bridge from these packages; CodePush receives the deployment
            // key, debug flag and its server address.
            return Arrays.asList(
                    new MainReactPackage(),
                    new MonitorReactPackage(),
                    new RNCWebViewPackage(),
                    new RNCameraPackage(),
                    new RNSoundPackage(),
                    new PickerPackage(),    //选择图片
                    new LocalBarcodeRecognizerPackage(),
                    new RNDeviceInfo(),
                    new RNFetchBlobPackage(),
                    new AsyncStoragePackage(),
                    new RNFSPackage(),
                    new ImageEditorPackage(),   //裁剪图片
                    new LinearGradientPackage(),    //渐变
                    new MPAndroidChartPackage(),    //折线图
                    new CodePush(AppConfig.DEPLOYMENT_KEY, MyApplication.this.getApplicationContext(), AppConfig.isDebug, "http://codepush.example:3000/")
            );
        }

        @Override
        protected String getJSMainModuleName() {
            // Entry module name requested from the dev server when developer support is on.
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    /* 注册网络监听广播 保证即时广播*/
    private void registNetMonitorReciver() {
        // The null check keeps a repeated call from registering a second receiver.
        if (netReceiver == null) {
            netReceiver = new NetworkMonitorReceiver();
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(netReceiver, filter);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before code in them is loaded, which onCreate relies
        // on.
        MultiDex.install(this);
    }

    @Override
    public void onTerminate() {
        /* 程序终止的时候执行 onTerminate方法仅仅使用
        在模拟环境下 发布环境下不可用*/
        super.onTerminate();

        LogUtils.i("app onTerminate");
        //程序退出的时候，释放定位资源
        LocationUtill.releaseLocationResource(this);

        // Clearing the field lets registNetMonitorReciver register a fresh receiver later.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
    }

    public static MyApplication getInstance() {
        return mInstance;
    }


    public void exit() {
        // Both the JavaScript "exitApp" path and a failed storage permission check end here.
        AppManager.getInstance().AppExit(this);
    }

    public void finishAll() {
        AppManager.getInstance().finishAllActivity();
    }

    /**
     * 获取当前程序的版本号
     */

    public PackageInfo getPackageInfo() {
        // On NameNotFoundException an empty PackageInfo is returned instead, so callers never
        // receive null.
        PackageInfo pi = null;

        try {
            PackageManager pm = this.getPackageManager();
            pi = pm.getPackageInfo(this.getPackageName(), 0);

            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
        }

        if (pi == null) {
            pi = new PackageInfo();
        }

        return pi;
    }
}
