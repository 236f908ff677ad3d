// Stand-in for the community barcode recognizer package of React Native: a ReactPackage that offers no modules here.
package cn.jystudio.local.barcode.recognizer;

import com.facebook.react.ReactPackage;

public class LocalBarcodeRecognizerPackage implements ReactPackage {}
