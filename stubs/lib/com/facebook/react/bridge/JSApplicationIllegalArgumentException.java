// Stand-in for React Native's JSApplicationIllegalArgumentException (bad arguments from JavaScript).
package com.facebook.react.bridge;

public class JSApplicationIllegalArgumentException extends RuntimeException {
    public JSApplicationIllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }
}
