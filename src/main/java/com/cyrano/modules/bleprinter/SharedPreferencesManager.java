package com.cyrano.modules.bleprinter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last printer. A value never saved reads as null.
 */
public class SharedPreferencesManager {
    private static final String PREFERENCES_NAME = "ble_printer";
    private static final String BLUETOOTH_NAME = "bluetooth_name";
    private static final String BLUETOOTH_ADDRESS = "bluetooth_address";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void saveBluetoothName(Context context, String name) {
        getPreferences(context).edit().putString(BLUETOOTH_NAME, name).apply();
    }

    public static void saveBluetoothAddress(Context context, String address) {
        getPreferences(context).edit().putString(BLUETOOTH_ADDRESS, address).apply();
    }

    public static String getBluetoothName(Context context) {
        return getPreferences(context).getString(BLUETOOTH_NAME, null);
    }

    public static String getBluetoothAddress(Context context) {
        return getPreferences(context).getString(BLUETOOTH_ADDRESS, null);
    }
}
