// Stand-in for the community fetch blob package of React Native: a ReactPackage that offers no modules here.
package com.RNFetchBlob;

import com.facebook.react.ReactPackage;

public class RNFetchBlobPackage implements ReactPackage {}
