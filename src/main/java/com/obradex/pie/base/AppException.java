/*
 * Records an uncaught crash through LogUtils, sets the AppConfig crash-log flag, then passes the
 * same thread and throwable to whatever default handler existed when this instance was built.
 */
package com.obradex.pie.base;

import android.util.Log;

import com.obradex.pie.utill.LogUtils;

/**
 * 全局异常处理：把崩溃写入错误日志，标记待上传，再交给系统原来的处理器
 */
public class AppException implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "AppException";

    private final Thread.UncaughtExceptionHandler mDefaultHandler;

    private AppException() {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static AppException getAppExceptionHandler() {
        return new AppException();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.e(TAG, "crash in thread " + thread.getName(), ex);
        //下次启动时上传日志
        AppConfig.setHasCrashLog(true);

        // The flag is written before delegating because the previous handler may end the process;
        // with no previous handler the call simply returns.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
