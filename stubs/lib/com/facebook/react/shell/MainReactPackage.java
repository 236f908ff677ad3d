// Stand-in for React Native's MainReactPackage (the core modules); here it offers none.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {}
