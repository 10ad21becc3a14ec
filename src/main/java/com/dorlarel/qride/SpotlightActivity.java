/*
 * Looks the entered or saved ride code up by name in the Parse company class, then starts
 * DataService for that company with a result receiver. loadCompany stores the code, company id and
 * system id in fields, and onReceiveResult reads them once the data has all arrived. It then saves
 * the code and opens BusMapActivity, or shows a message for each failure status. A code is saved
 * only after a full load, so an unknown or failing code is never retried on the next start.
 */
package com.dorlarel.qride;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlarel.qride.fragments.services.BusDataResultReceiver;
import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.Constants;
import com.dorlarel.qride.util.Environment;
import com.dorlarel.qride.util.HydraLogger;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.List;

/**
 * The ride code screen. A known code loads its company's routes and stops through DataService
 * and then opens the map; the code is kept, so the next start goes on to the map by itself.
 */
public class SpotlightActivity extends Activity implements BusDataResultReceiver.Receiver {
	private static final String TAG = "SpotlightActivity";

	private EditText rideCodeField;
	private SharedPreferences sharedPreferences;
	private BusDataResultReceiver mReceiver;

	/**
	 * Set by loadCompany and read when DataService answers; a second lookup before the first
	 * answer replaces them.
	 */
	private String rideCode;
	private String companyId;
	private int systemId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spotlight_activity);
		sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		// A Handler made here in onCreate runs on the main thread, so results reach
		// onReceiveResult where toasts and startActivity can run.
		mReceiver = new BusDataResultReceiver(new Handler());
		mReceiver.setReceiver(this);

		rideCodeField = findViewById(R.id.rideCode);
		Button goButton = findViewById(R.id.rideCodeButton);
		goButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lookUpRideCode(rideCodeField.getText().toString().trim());
			}
		});

		// Null on a first start; a non-null code was stored only after a successful load, so it is
		// looked up straight away.
		String savedRideCode = sharedPreferences.getString(Environment.SHARED_PREFS_COMPANY_NAME, null);
		if (savedRideCode != null) {
			rideCodeField.setText(savedRideCode);
			lookUpRideCode(savedRideCode);
		}
	}

	private void lookUpRideCode(final String code) {
		// A blank field, or one of spaces since the click handler trims it, stops here without a
		// query.
		if (code.length() == 0) {
			showMessage(R.string.ride_code_empty);
			return;
		}
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Environment.parseCompanyClass);
		query.whereEqualTo("name", code);
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> companies, ParseException e) {
				if (e != null) {
					HydraLogger.d(TAG, "Company lookup failed: " + e.getMessage());
					showMessage(R.string.ride_code_server_error);
				} else if (companies.isEmpty()) {
					showMessage(R.string.ride_code_unknown);
				} else {
					// If several companies share the name, only the first one returned is used.
					loadCompany(code, companies.get(0));
				}
			}
		});
	}

	private void loadCompany(String code, ParseObject company) {
		rideCode = code;
		companyId = company.getObjectId();
		systemId = company.getInt("systemId");

		// The receiver goes inside the intent as a Parcelable, so DataService can send its status
		// codes back through it.
		Intent intent = new Intent(Intent.ACTION_SYNC, null, this, DataService.class);
		intent.putExtra(DataService.RECEIVER_KEY, mReceiver);
		intent.putExtra(DataService.COMMAND_KEY, DataService.REFRESH_BUILDING_DATA);
		intent.putExtra(DataService.COMPANY_ID, companyId);
		startService(intent);
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case DataService.ALL_DATA_RECEIVED:
				sharedPreferences.edit().putString(Environment.SHARED_PREFS_COMPANY_NAME, rideCode).apply();
				Intent intent = new Intent(this, BusMapActivity.class);
				intent.putExtra(BusMapActivity.COMPANY_KEY, companyId);
				intent.putExtra(BusMapActivity.COMPANY_NAME_KEY, rideCode);
				intent.putExtra(BusMapActivity.SYSTEM_ID_KEY, systemId);
				startActivity(intent);
				// Finishing removes this screen, so Back from the map does not return to it.
				finish();
				break;
			case DataService.STATUS_DATA_CONNECTION_ERROR:
				showMessage(R.string.ride_code_no_network);
				break;
			case DataService.STATUS_DATA_INIT_ERROR:
			case DataService.STATUS_DATA_UPDATE_ERROR:
			case DataService.STATUS_SERVER_ERROR:
				showMessage(R.string.ride_code_server_error);
				break;
			default:
				break;
		}
	}

	private void showMessage(int messageId) {
		Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
	}
}
