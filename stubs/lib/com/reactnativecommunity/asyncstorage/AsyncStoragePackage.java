// Stand-in for the community async storage package of React Native: a ReactPackage that offers no modules here.
package com.reactnativecommunity.asyncstorage;

import com.facebook.react.ReactPackage;

public class AsyncStoragePackage implements ReactPackage {}
