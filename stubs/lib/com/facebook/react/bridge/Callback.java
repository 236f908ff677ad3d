// Stand-in for React Native's Callback (a JavaScript function passed to a native method).
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
