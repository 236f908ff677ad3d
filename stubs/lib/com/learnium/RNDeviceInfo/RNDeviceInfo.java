// Stand-in for the community device info package of React Native: a ReactPackage that offers no modules here.
package com.learnium.RNDeviceInfo;

import com.facebook.react.ReactPackage;

public class RNDeviceInfo implements ReactPackage {}
