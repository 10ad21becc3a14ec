/*
 * Refreshes a company's route and location data in the background and reports progress through a
 * ResultReceiver taken from the intent. onHandleIntent sends STATUS_RUNNING, then refreshRouteInfo
 * checks for a network and calls refreshDatabase, which loads routes first. The routes callback
 * reads the stored routes back and starts two threads: one loads locations for those routes and
 * one loads company locations. The three loaded flags are shared with those threads, and
 * ALL_DATA_RECEIVED is sent only once all three are set.
 */
package com.dorlarel.qride.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.persistence.BuildingsDatabase;
import com.dorlarel.qride.persistence.CompanyLocationsData;
import com.dorlarel.qride.persistence.LocationsData;
import com.dorlarel.qride.persistence.RoutesData;
import com.dorlarel.qride.util.Constants;

import java.util.ArrayList;

public class DataService extends IntentService {
   public static final int STATUS_RUNNING = 1;
   public static final int STATUS_FINISHED = 2;
   public static final int STATUS_DATA_INIT_ERROR = 4;
   public static final int STATUS_DATA_UPDATE_ERROR = 5;
   public static final int STATUS_DATA_CONNECTION_ERROR = 9;
   public static final int STATUS_SERVER_ERROR = 7;
   public static final int ALL_DATA_RECEIVED = 16;
   public static final String RECEIVER_KEY = "receiver";
   public static final String COMMAND_KEY = "command";
   public static final String COMPANY_ID = "companyId";
   public static final int REFRESH_BUILDING_DATA = 5;
   public static final int RETRIEVED_BUILDING_DATA_SUCCESSFULLY = 3;
   private final String TAG = "BuildingService";

   /**
    * Set from each intent before any status is sent and read later by the loader threads, so it is
    * kept in a field rather than a local.
    */
   public ResultReceiver receiver;
   /**
    * Nothing here resets these flags, so once set they stay true for later intents handled by the
    * same service instance.
    */
   boolean routesLoaded = false;
   boolean companyLocationsLoaded = false;
   boolean locationsLoaded = false;

   public DataService(String name) {
       super(name);
   }

   public DataService() {
       super("BuildingService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
       // Callers must put a ResultReceiver under RECEIVER_KEY, because the send just below uses it
       // without a null check.
       receiver = intent.getParcelableExtra(RECEIVER_KEY);
       // An intent with no command is treated as a refresh.
       int command = intent.getIntExtra(COMMAND_KEY, REFRESH_BUILDING_DATA);
       String companyId;
       Log.i(TAG, "onHandleIntent - Command = " + command);
       receiver.send(STATUS_RUNNING, Bundle.EMPTY);
       switch (command) {
           case REFRESH_BUILDING_DATA:
               companyId = intent.getStringExtra(COMPANY_ID);
               refreshRouteInfo(intent, companyId);
               break;
           default:
               // Any other command does no work and finishes at once. The refresh path sends no
               // STATUS_FINISHED here and reports through the codes sent later.
               receiver.send(STATUS_FINISHED, Bundle.EMPTY);
               break;
       }
       // IntentService stops itself once no intent is left queued.
   }

   private void refreshRouteInfo(Intent intent, String companyId) {
       try {
           ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
           NetworkInfo netInfo = cm.getActiveNetworkInfo();
           // Only a missing active network counts as no connection. A network that exists but is
           // not yet connected still goes on to the refresh.
           if (netInfo == null) {
               receiver.send(STATUS_DATA_CONNECTION_ERROR, Bundle.EMPTY);
               Log.i(TAG, "Data Connection Does NOT Exist");
           } else {
               Log.i(TAG, "Data Connection Exists");
               refreshDatabase(companyId);
           }
       } catch (Exception e) {
           if (e.getMessage() != null) {
               Log.e(TAG, e.getMessage());
           }
           receiver.send(STATUS_SERVER_ERROR, Bundle.EMPTY);
       }
   }

   private void refreshDatabase(final String companyId) {
       SharedPreferences prefs = getSharedPreferences(Constants.SHARED_PREFS, Context.MODE_PRIVATE);
       prefs.getBoolean(Constants.ROUTES_INIT_KEY, false);
       BuildingsDatabase helper = BuildingsDatabase.getInstance(this);
       helper.getLastUpdatedDate();
       RoutesData routesData = new RoutesData(this) {
           @Override
           public void onDataLoaded() {
               super.onDataLoaded();
               // This is set before either loader thread starts, so when their callbacks run the
               // check already sees routes as loaded.
               routesLoaded = true;
               // The ID is wrapped in single quotes for getAllRoutes, so bedrock becomes
               // 'bedrock'. Locations need this route list, while company locations need only the
               // ID.
               getLocations(getAllRoutes(getApplicationContext(), "'"+companyId+"'"), companyId);
               getAllCompanyLocations(companyId);
           }
       };
       routesData.initializeRoutesTable(receiver, companyId);
   }
   
   /**
    * Sends ALL_DATA_RECEIVED once routes, locations and company locations have all reported
    * loaded. Its bundle is null, unlike the Bundle.EMPTY sent elsewhere, so receivers must accept
    * null data. The two loader threads set their flag and call this under the service's lock, so
    * only the last of them sends.
    */
   private void checkIfAllLoaded(){
	   if (this.routesLoaded && this.locationsLoaded && this.companyLocationsLoaded){
		   receiver.send(ALL_DATA_RECEIVED, null);
	   }
   }

   private void getLocations(final ArrayList<Route> routesFound, final String companyId) {
	   final LocationsData locationsData = new LocationsData(this) {
		   @Override
		   public void onDataLoaded() {
			   super.onDataLoaded();
			   // Locking the outer service rather than the anonymous loader gives both loader
			   // callbacks one shared monitor.
			   synchronized (DataService.this) {
				   locationsLoaded = true;
				   checkIfAllLoaded();
			   }
				   
		   }
	   };
	   
	   // Each loader runs on its own thread, so locations and company locations load at the same
	   // time.
	   Thread locationsThread = new Thread() {
		   @Override
		   public void run(){
			   locationsData.initializeLocationsTable(receiver, routesFound, companyId);		   
		   }
	   };
	   
	   locationsThread.start();
       
   }

   private void getAllCompanyLocations(final String companyId) {
	   final CompanyLocationsData companyLocationsData = new CompanyLocationsData(this) {
		   @Override
		   public void onDataLoaded() {
			   super.onDataLoaded();
			   synchronized (DataService.this) {
				   companyLocationsLoaded = true;
				   checkIfAllLoaded();
			   }
		   }
	   };
	   
	   Thread companyLocationsThread = new Thread() {
		   @Override
		   public void run(){
			   companyLocationsData.initializeLocationsTable(companyId);
		   }
	   };
	   
	   companyLocationsThread.start();
	 
   }
}
