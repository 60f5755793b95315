package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
