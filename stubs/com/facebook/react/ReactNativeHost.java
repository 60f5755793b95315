package com.facebook.react;

import android.app.Application;

import java.util.List;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
// getPackages is public here so that the start, which plays React Native's part, can read them.
public abstract class ReactNativeHost {
    protected ReactNativeHost(Application application) {
    }

    public abstract List<ReactPackage> getPackages();
}
