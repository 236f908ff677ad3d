// Stand-in for the community camera package of React Native: a ReactPackage that offers no modules here.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {}
