package com.cyrano.utils;

import android.content.Context;
import android.location.LocationManager;

public class Utils {

    /**
     * True when location is on for a Bluetooth scan: the GPS or the network provider is enabled.
     */
    public static boolean isOpenGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
