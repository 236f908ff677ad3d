// Stand-in for React Native's NativeModule (a Java object that JavaScript can call by name).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
