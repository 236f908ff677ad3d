// Stand-in for React Native's ViewManager (a native view type offered to JavaScript); none are made here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
