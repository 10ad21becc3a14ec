package com.dorlarel.qride;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * Robolectric uses this in place of MyApplication. It grants no manifest permissions, and Parse
 * checks ACCESS_NETWORK_STATE inside Parse.initialize, so they are granted first.
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        super.onCreate();
    }
}
