/*
 * Stand-in for the Google Mobile Ads SDK (not the real library, and no ad service behind it): a
 * plain banner of the set size that shows its ad unit and targeting, logs each load and tells
 * its AdListener that the ad loaded. As the real view does, it refuses to load before an ad size
 * and an ad unit are set.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends TextView {
    private static final String TAG = "PublisherAdView";

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public PublisherAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xFF, 0xF5, 0x9D));
        setTextColor(Color.BLACK);
        setGravity(Gravity.CENTER);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        adSize = adSizes[0];
        requestLayout();
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        Log.i(TAG, "loadAd " + adUnitId + " " + request.customTargeting);
        setText("Ad " + request.customTargeting);
        post(() -> {
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }
}
