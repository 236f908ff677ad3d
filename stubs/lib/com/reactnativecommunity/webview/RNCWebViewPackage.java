// Stand-in for the community webview package of React Native: a ReactPackage that offers no modules here.
package com.reactnativecommunity.webview;

import com.facebook.react.ReactPackage;

public class RNCWebViewPackage implements ReactPackage {}
