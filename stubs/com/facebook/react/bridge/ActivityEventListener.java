package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

// Stand-in for React Native (com.facebook.react:react-android), the host that loads this module; the real package can't run on a JVM (see README). Only the members this project and its start call.
public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
