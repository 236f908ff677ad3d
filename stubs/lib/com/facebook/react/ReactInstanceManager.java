// Stand-in for React Native's ReactInstanceManager: creates the one ReactApplicationContext with every
// package's native modules and tells it which activity is current (the activity on top, through the
// application's activity lifecycle). No JavaScript is loaded or run.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one context holding every package's modules, in package order, on the first
 * createReactContext call. It then sets that context's current activity from the application's
 * activity callbacks, so any resumed activity of the app counts, whereas React Native moves it
 * only through the React activity's own host lifecycle.
 */
public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final String mJSBundleFile;
    private final String mJSMainModuleName;
    private final boolean mUseDeveloperSupport;
    private volatile ReactContext mCurrentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages, String jsBundleFile,
                         String jsMainModuleName, boolean useDeveloperSupport) {
        mApplication = application;
        mPackages = packages;
        mJSBundleFile = jsBundleFile;
        mJSMainModuleName = jsMainModuleName;
        mUseDeveloperSupport = useDeveloperSupport;
    }

    /** Creates the context and the native modules, once. */
    public synchronized void createReactContext() {
        if (mCurrentReactContext != null) {
            return;
        }
        // a developer build would load mJSMainModuleName from the packager, a release build mJSBundleFile
        Log.i(TAG, "JS bundle: " + (mUseDeveloperSupport ? mJSMainModuleName : mJSBundleFile));
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplication);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithModules(modules);
        mCurrentReactContext = reactContext;
        mApplication.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                onHostResume(activity);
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
                onHostDestroy(activity);
            }
        });
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public void onHostResume(Activity activity) {
        mCurrentReactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        mCurrentReactContext.onHostDestroy(activity);
    }
}
