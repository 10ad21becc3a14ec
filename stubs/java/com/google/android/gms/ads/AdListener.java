/*
 * Stand-in for the Google Mobile Ads SDK (not the real library, and no ad service behind it).
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
