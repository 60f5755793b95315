package com.facebook.react.bridge;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
public interface NativeModule {
    String getName();
}
