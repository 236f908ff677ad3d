/*
 * Sets up process-wide state at app start: each created Activity is handed to AppManager, and one
 * DaoSession is opened on the local monitoring database for the rest of the app to fetch through
 * getDaoSession.
 */
package com.obradex.pie.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.obradex.pie.model.dao.DaoMaster;
import com.obradex.pie.model.dao.DaoSession;
import com.sn.library.app.AppManager;

public class BaseApplication extends Application {
    private static final String DB_NAME = "baby_monitor.db";

    private DaoSession mDaoSession;

    @Override
    public void onCreate() {
        super.onCreate();
        //所有Activity交给AppManager管理
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AppManager.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        //初始化数据库
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, DB_NAME);
        // DevOpenHelper drops and recreates every table when SCHEMA_VERSION rises, and
        // newSession() returns a session with no identity cache, so each query reads rows fresh.
        mDaoSession = new DaoMaster(helper.getWritableDb()).newSession();
    }

    /**
     * Returns null until onCreate has run.
     */
    public DaoSession getDaoSession() {
        return mDaoSession;
    }
}
