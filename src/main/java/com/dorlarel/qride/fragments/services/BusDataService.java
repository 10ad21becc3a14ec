package com.dorlarel.qride.fragments.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlarel.qride.MyApplication;
import com.dorlarel.qride.util.HydraLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*-****************************************************************************
 * 
 * Data connection handler - NO persistent connection
 * 
 * 1) Call service with a pending receiver and these pieces of info, 
 * 		KEY_RECEIVER - receiver created in the UI thread, NOT in the service thread
 * 		KEY_COMMAND - call type
 * 		KEY_API_STRING - routes string used in the call
 * 		KEY_API_SYSTEM_ID - system id used in the call
 * 
 * 2) When the service is complete, there are four possible outcomes, all of which should call
 * one of the receivers send methods
 * 		a) Success. Receiver.send(BUS_DATA_RETRIEVED, bundle-containing-response), bundle contains 
 * 		JSON serialized response to the call
 * 		b) Server error. Receiver.send(BUS_DATA_SERVER_ERROR, null)
 * 		c) Data connection error. Receiver.send(BUS_DATA_DATA_CONNECTION_ERROR, null)
 * 		d) Status code 500. Receiver.send(BUS_DATA_DO_NOTHING, null)
 * ******************************************************************************/

public class BusDataService extends IntentService {
	private static final String TAG = "BusDataService";
	
	public final static String KEY_RECEIVER = "receiver";
	public final static String KEY_COMMAND = "command";
	public final static String KEY_API_STRING = "keyApiString";
	public final static String KEY_JSON_RESPONSE = "KEY_JSON_RESPONSE";
	public final static String KEY_API_SYSTEM_ID = "KEY_API_SYSTEM_ID";
	
	public static final int BUS_DATA_RETRIEVED = 1;
	public static final int BUS_DATA_DATA_CONNECTION_ERROR = 2;
	public static final int BUS_DATA_SERVER_ERROR = 3;
	public static final int BUS_DATA_DO_NOTHING = 0;
	
	public static final int QUERY_FOR_BUSES = 1;
	
	public static final String ROUTES = "routes";
	
	private HttpClient httpClient;
	
	private ResultReceiver receiver;
	

	public BusDataService() {
		super("BusDataService");
		httpClient = MyApplication.getHttpClient();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*************************************************************************************
		* Set receiver and method
		***************************************************************************************/
		receiver = intent.getParcelableExtra(KEY_RECEIVER);
		// If the command extra is missing, the query for buses runs. An unknown command falls to
		// the empty default and sends nothing back.
		int command = intent.getIntExtra(KEY_COMMAND, QUERY_FOR_BUSES);
		
		switch (command) {
			case QUERY_FOR_BUSES: {
				String apiString = intent.getStringExtra(KEY_API_STRING);
				// If the system id extra is missing, the request goes out with 0 in that path
				// segment.
				int systemId = intent.getIntExtra(KEY_API_SYSTEM_ID, 0);
				getBusInfoFromServer(systemId, apiString);
			} break;
			default:
		}
	}
	private void getBusInfoFromServer(int systemId, String routesString) {
		
		try {
			// The routes string is one path segment, so separators are escaped, e.g. "1,2" becomes
			// "1%2C2". If encoding fails, the raw string is used.
			routesString = URLEncoder.encode(routesString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String encodedUrl = System.getProperty("qride.transit.url", "http://transit.example/position/pull/YOUR_API_KEY/current/") + systemId + "/" + routesString; 
		
		HttpGet httpGet = new HttpGet(encodedUrl);
	    httpGet.setHeader("Content-type", "application/json");
	    
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		    
		    // With no connected network, only a connection error is sent and no request is made. A
		    // network failure during execute surfaces as an IOException instead and reports a
		    // server error.
		    if(activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
		    	receiver.send(BUS_DATA_DATA_CONNECTION_ERROR, null);
		    }
		    else {
		    	HttpResponse httpResponse = httpClient.execute(httpGet);
			 
		    	HttpEntity httpEntity = httpResponse.getEntity();
		    	
		    	int statusCode = httpResponse.getStatusLine().getStatusCode();
				boolean httpStatusCodeIsErrorCode = true;
				
				// Only 200 counts as success. Every other status, including other 2xx codes, takes
				// the error branch.
				switch(statusCode) {
				case HttpStatus.SC_OK:
					httpStatusCodeIsErrorCode = false;
					break;
				default:
					httpStatusCodeIsErrorCode = true;
					break;
				}
				
				if(!httpStatusCodeIsErrorCode)
				{
		    	    InputStream is = httpEntity.getContent();
		    	
		    	    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		    	    StringBuilder sb = new StringBuilder();
		    	    String line = null;
		    	    
		    	    // readLine drops line endings, so "\n" is appended to keep lines apart in the
		    	    // text given to the JSON parser.
		    	    while ((line = reader.readLine()) != null) {
		    	    	sb.append(line + "\n");
					}
		    	    
		    	    String result = sb.toString();

		    	    HydraLogger.i("json", result);

		    	    JSONObject jObject = new JSONObject(result); 
		    	    
		    	    // Only the "results" array is passed on, as a string. A body without that key
		    	    // throws JSONException and reports a server error.
		    	    JSONArray aJsonArray = jObject.getJSONArray("results");
		    	    
					Bundle bundle = new Bundle();
					bundle.putString(KEY_JSON_RESPONSE, aJsonArray.toString());
					receiver.send(BUS_DATA_RETRIEVED, bundle);
				}
				else	 
					
				{
					HydraLogger.d(TAG, "Bus Data Server Error - Status Code = " + statusCode);
					// The unread body holds the connection until it is consumed.
					EntityUtils.consume(httpEntity);
					switch (statusCode) {
					// A 500 sends BUS_DATA_DO_NOTHING, not BUS_DATA_SERVER_ERROR, so the receiver
					// can handle it separately.
					case HttpStatus.SC_INTERNAL_SERVER_ERROR: // Server Error
						receiver.send(BUS_DATA_DO_NOTHING, null);
						break;
					default: // Some unknown server error
						receiver.send(BUS_DATA_SERVER_ERROR, null);
					}
				}
		    }

		} catch (ClientProtocolException e) {
			// Each caught failure sends BUS_DATA_SERVER_ERROR, so the receiver still gets one
			// result for the request.
			receiver.send(BUS_DATA_SERVER_ERROR, null);
			e.printStackTrace();
		} catch(IOException e) {
			receiver.send(BUS_DATA_SERVER_ERROR, null);
			e.printStackTrace();
		} catch (JSONException e) {
			receiver.send(BUS_DATA_SERVER_ERROR, null);
			e.printStackTrace();
		}
	}
}
