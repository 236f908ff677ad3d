// Stand-in for the community charts package of React Native: a ReactPackage that offers no modules here.
package com.github.wuxudong.rncharts;

import com.facebook.react.ReactPackage;

public class MPAndroidChartPackage implements ReactPackage {}
