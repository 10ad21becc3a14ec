package com.dorlarel.qride.fragments.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands each result that a service sends on to the receiver that was set, on the Handler's thread.
 */
public class BusDataResultReceiver extends ResultReceiver {

	public interface Receiver {
		void onReceiveResult(int resultCode, Bundle resultData);
	}

	private Receiver mReceiver;

	public BusDataResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
