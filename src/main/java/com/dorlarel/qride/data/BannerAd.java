/*
 * Pairs a link Uri with an image drawable found by resource name in the app's own package.
 */
package com.dorlarel.qride.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

/**
 * Model Object Representing a Banner Ad
 * 
 */
public class BannerAd {
	
	Uri mAdURL;
	Drawable mAdImage;
	
	public BannerAd(Context context, String URL, String imageFileName){
		this.mAdURL = Uri.parse(URL);
		// getIdentifier returns 0 when no drawable has this name, and getDrawable(0) then throws
		// Resources.NotFoundException.
		int id = context.getResources().getIdentifier(imageFileName, "drawable", context.getPackageName());
		this.mAdImage = context.getResources().getDrawable(id);
		}

	public Uri getmAdURL() {
		return mAdURL;
	}

	public void setmAdURL(Uri mAdURL) {
		this.mAdURL = mAdURL;
	}

	public Drawable getmAdImage() {
		return mAdImage;
	}

	public void setmAdImage(Drawable mAdImage) {
		this.mAdImage = mAdImage;
	}
}
