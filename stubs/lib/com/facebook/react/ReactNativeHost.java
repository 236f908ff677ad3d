// Stand-in for React Native's ReactNativeHost: the app's settings for its one ReactInstanceManager.
package com.facebook.react;

import android.app.Application;

import java.util.List;

/**
 * Creates the instance manager on first request, reading the overridable settings then, and reuses
 * it after.
 */
public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public synchronized ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            mReactInstanceManager = new ReactInstanceManager(mApplication, getPackages(),
                    getJSBundleFile(), getJSMainModuleName(), getUseDeveloperSupport());
        }
        return mReactInstanceManager;
    }

    protected String getJSBundleFile() {
        return null;
    }

    protected String getJSMainModuleName() {
        return "index.android";
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();
}
