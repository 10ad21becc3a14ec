package com.dorlarel.qride.util;

/**
 * Google Maps API keys for debug and release builds.
 */
public final class LocalConfig {

    /**
     * Not instantiable, because the class only holds constants.
     */
    private LocalConfig() { }

    public static final String GOOGLE_MAPS_API_KEY_DEBUG = "YOUR_GOOGLE_MAPS_API_KEY_DEBUG";
    public static final String GOOGLE_MAPS_API_KEY_RELEASE = "YOUR_GOOGLE_MAPS_API_KEY_RELEASE";
    
}
