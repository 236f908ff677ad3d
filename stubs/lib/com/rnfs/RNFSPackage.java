// Stand-in for the community file system package of React Native: a ReactPackage that offers no modules here.
package com.rnfs;

import com.facebook.react.ReactPackage;

public class RNFSPackage implements ReactPackage {}
