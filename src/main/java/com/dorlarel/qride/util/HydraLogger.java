/*
 * Passes each tagged info or debug message straight to android.util.Log.
 */
package com.dorlarel.qride.util;

import android.util.Log;

public class HydraLogger {

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
