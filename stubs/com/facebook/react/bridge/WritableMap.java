package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
// A map that Java fills in for the JS side.
public class WritableMap extends ReadableMap {
    public WritableMap() {
        super(new JSONObject());
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putString(String key, String value) {
        put(key, value == null ? JSONObject.NULL : value);
    }

    private void put(String key, Object value) {
        try {
            mJson.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
