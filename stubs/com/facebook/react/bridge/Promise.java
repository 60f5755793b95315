package com.facebook.react.bridge;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
// React Native hands one in with each call; it settles the JS side's promise.
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);
}
