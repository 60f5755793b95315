package com.facebook.react.modules.core;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
public class DeviceEventManagerModule {
    /** The JS side's event emitter; the JS side puts its implementation on the ReactContext. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
