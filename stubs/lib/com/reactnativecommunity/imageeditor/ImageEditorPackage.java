// Stand-in for the community image editor package of React Native: a ReactPackage that offers no modules here.
package com.reactnativecommunity.imageeditor;

import com.facebook.react.ReactPackage;

public class ImageEditorPackage implements ReactPackage {}
