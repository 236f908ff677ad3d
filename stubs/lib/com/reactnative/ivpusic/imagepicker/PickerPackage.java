// Stand-in for the community image picker package of React Native: a ReactPackage that offers no modules here.
package com.reactnative.ivpusic.imagepicker;

import com.facebook.react.ReactPackage;

public class PickerPackage implements ReactPackage {}
