// Stand-in for the community sound package of React Native: a ReactPackage that offers no modules here.
package com.zmxv.RNSound;

import com.facebook.react.ReactPackage;

public class RNSoundPackage implements ReactPackage {}
