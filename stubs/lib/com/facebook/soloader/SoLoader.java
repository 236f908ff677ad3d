// Stand-in for SoLoader (com.facebook.soloader). The served 0.6.0 fails in init() under Robolectric,
// where the application has no native library folder, and React Native's native libraries are not
// here to load: init() only records the application's native library folder.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {

    private static String nativeLibraryDir;

    public static void init(Context context, boolean nativeExopackage) {
        nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }
}
