package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
// A JS array as the bridge hands it over, held as JSON.
public class ReadableArray {
    private final JSONArray mJson;

    public ReadableArray(JSONArray json) {
        mJson = json;
    }

    public int size() {
        return mJson.length();
    }

    public ReadableMap getMap(int index) {
        Object value = mJson.opt(index);
        return value == null || value == JSONObject.NULL ? null : new ReadableMap((JSONObject) value);
    }
}
