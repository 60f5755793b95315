package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONObject;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
// A JS object as the bridge hands it over, held as JSON: strings, numbers, booleans, nested objects
// and arrays. new ReadableMap(jsonObject) is how the JS side hands one in.
public class ReadableMap {
    protected final JSONObject mJson;

    public ReadableMap(JSONObject json) {
        mJson = json;
    }

    public boolean hasKey(String name) {
        return mJson.has(name);
    }

    public ReadableType getType(String name) {
        Object value = value(name);
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof JSONObject) {
            return ReadableType.Map;
        } else if (value instanceof JSONArray) {
            return ReadableType.Array;
        }
        return ReadableType.String;
    }

    public String getString(String name) {
        return (String) value(name);
    }

    public int getInt(String name) {
        return ((Number) value(name)).intValue();
    }

    public double getDouble(String name) {
        return ((Number) value(name)).doubleValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    public ReadableMap getMap(String name) {
        Object value = value(name);
        return value == null ? null : new ReadableMap((JSONObject) value);
    }

    public ReadableArray getArray(String name) {
        Object value = value(name);
        return value == null ? null : new ReadableArray((JSONArray) value);
    }

    private Object value(String name) {
        Object value = mJson.opt(name);
        return value == JSONObject.NULL ? null : value;
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
