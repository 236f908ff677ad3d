// Stand-in for the community linear gradient view package of React Native: a ReactPackage that offers no modules here.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {}
