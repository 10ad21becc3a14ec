/*
 * Shows live shuttle positions for one company on a Google map, with a sliding menu for choosing
 * routes, a route legend and a rotating ad banner. In onResume a Timer keeps starting
 * BusDataService with the enabled route names. The service answers through BusDataResultReceiver
 * into onReceiveResult, which merges the JSON into shuttlesForTheApp, drops shuttles not heard
 * from within 5 seconds and calls updateAnnotations. updateAnnotations builds marker options for
 * each shuttle on an enabled route and posts DrawMarkersOnMap, which adds, moves or removes
 * markers, refits the camera when recenterMap is set and syncs stop markers with the route
 * selection. Route choices are saved in SharedPreferences under each route name and reach the map
 * when the sliding menu closes; work asked for before onMapReady is held back through the
 * updateAnnotations flag.
 */
package com.dorlarel.qride;

import android.Manifest;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivity;
import com.parse.FindCallback;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.data.RouteAdapter;
import com.dorlarel.qride.data.Shuttle;
import com.dorlarel.qride.data.SpecialLocation;
import com.dorlarel.qride.fragments.services.BusDataResultReceiver;
import com.dorlarel.qride.fragments.services.BusDataService;
import com.dorlarel.qride.persistence.CompanyLocationsData;
import com.dorlarel.qride.persistence.LocationsData;
import com.dorlarel.qride.persistence.RoutesData;
import com.dorlarel.qride.util.BusUtils;
import com.dorlarel.qride.util.Constants;
import com.dorlarel.qride.util.HydraLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives bus data results from the service and changes of the select-all checkbox; the
 * SlidingActivity base supplies the route menu behind the map through setBehindContentView and
 * getSlidingMenu.
 */
public class BusMapActivity extends SlidingActivity implements BusDataResultReceiver.Receiver, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "MainActivity";
	/**
	 * Item IDs that let onMenuItemSelected tell menu items apart; the center-map item gets no ID
	 * and is matched by its title instead.
	 */
	private final int MENU_LEGEND_VISIBILITY_ID = 16;
	private final int MENU_RIDE_CODE = 23533;
	private final int MENU_ABOUT_US = 23534;
	private final int MENU_NEW_COMPANY = 25637;
	/**
	 * Request code sent from onMapReady and checked again in onRequestPermissionsResult.
	 */
	private final int PERMISSIONS_REQUEST_LOCATION = 100;
	/**
	 * Live shuttles keyed by bus pin. updateBusInfoInApplication fills it, onReceiveResult prunes
	 * entries older than 5 seconds, and onResume and onPause empty it.
	 */
	private final HashMap<String, Shuttle> shuttlesForTheApp = new HashMap<String, Shuttle>();
	public static final String COMPANY_KEY = "COMPANY_KEY";
	public static final String COMPANY_NAME_KEY = "COMPANY_NAME_KEY";
	public static final String SYSTEM_ID_KEY = "SYSTEM_ID_KEY";
	/**
	 * Static flag raised by any change in the route list; the sliding menu's close listener reads
	 * it to decide whether to redraw and rebuild the legend, then lowers it.
	 */
	public static boolean isRouteSelectionChanged = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so the ad runnable and its
	 * reposts run there.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Reloads an ad and reposts itself, so after the first post it runs every AD_REFRESH_RATE
	 * milliseconds until onDestroy removes it.
	 */
	private final Runnable mAdRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			refreshAds();
			mHandler.postDelayed(this, AD_REFRESH_RATE);
		}
	};
	
	private ImageView imgLegend;
	private Context mContext;
	private Menu mMenu;
	CheckBox checkBoxSelectAll;

	private RouteAdapter adapter;
	
	private Timer parseQueryTimer;
	private Timer mapUpdateTimer;

	private GoogleMap mMap;
	/**
	 * Main-thread handler made in onCreate; updateAnnotations posts each DrawMarkersOnMap pass
	 * through it.
	 */
	private Handler handler;
	
	/**
	 * When true, the next DrawMarkersOnMap pass fits the camera to shuttles and locations and then
	 * clears it. onResume, map load, the center menu item and route changes set it.
	 */
	private boolean recenterMap;
	/**
	 * Set when updateAnnotations is called while mMap is still null, so that onMapReady can run
	 * the update once the map exists.
	 */
	private boolean updateAnnotations = false;
	/**
	 * Tracks which title the legend menu item shows; onCreateOptionsMenu resets it to hidden
	 * because a new menu starts with the show title.
	 */
	private boolean legendIsVisible;
	
	// Intent Service
	// Receives the results sent back from the bus data service
	private BusDataResultReceiver mReceiver;
	
	// Ad banner
	private PublisherAdView mPublisherAdView;
	/**
	 * 10000 ms, so mAdRefreshRunnable requests a new ad every 10 seconds.
	 */
	private static final long AD_REFRESH_RATE = 10000;
	
	// Sliding Menu components
	ListView lv;
	private SlidingMenu mSlidingMenu;
	
	/**
	 * Every route stop loaded in onCreate; each stop lists the route ids it belongs to, and this
	 * list decides whether its marker is shown.
	 */
	ArrayList<SpecialLocation> routeLocations;
	/**
	 * Company-wide locations, drawn whatever the route selection and always included when the
	 * camera is refitted.
	 */
	ArrayList<SpecialLocation> companyLocations;
	ArrayList<Circle> previousDots;
	/**
	 * Positions of the shuttles drawn in the latest updateAnnotations pass, used only to fit the
	 * camera.
	 */
	ArrayList<LatLng> busCoordinates;
	
	// Company Selection
	SharedPreferences sharedPreferences;
	/**
	 * Read from the launching intent in onCreate: companyId keys the first-run flag, companyName
	 * goes into ad targeting, and systemId (0 when absent) is passed to the bus service.
	 */
	String companyId;
	String companyName;
	int systemId;
	
	// Routes
	ArrayList<Route> routes;
	LocationsData routeLocationsData;
	
	// Draws, animates and removes the shuttle markers on the map
	private class DrawMarkersOnMap  implements Runnable {
		/**
		 * Runs on the main thread through handler. Any status change on any shuttle clears the
		 * whole map, location markers included. It then marks every shuttle and location as not
		 * drawn, so the loop below and updateLocations redraw all of them.
		 */
		@Override
		public void run() {
			if (mMap != null) {
				mMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
			}
			
			// Set when any shuttle's current status differs from its last drawn status. Statuses
			// are synced here so the same change does not force another full clear on the next
			// pass.
			boolean clearAllMarkers = false;
			Iterator<HashMap.Entry<String, Shuttle>> mapIter = shuttlesForTheApp.entrySet().iterator();
			while (mapIter.hasNext()) {
				HashMap.Entry<String, Shuttle> entry = mapIter.next();
				Shuttle shuttle = entry.getValue();
				if (shuttle.getCurrentShuttleStatus() != shuttle.getLastShuttleStatus()) {
					// Status 4 marks a route change and is reset to the normal status 0
					if (shuttle.getCurrentShuttleStatus() != Shuttle.SHUTTLE_CHANGED_ROUTE) {
						shuttle.setLastShuttleStatus(shuttle.getCurrentShuttleStatus());
					} else {
						shuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
						shuttle.setLastShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
					}
					
					clearAllMarkers = true;
				}
			}
			
			// mMap.clear removes every marker. clearAllLocations and the loop below therefore mark
			// locations and shuttles as not drawn, so the drawing loop and updateLocations add
			// them all again.
			if (clearAllMarkers) {
				HydraLogger.i("MainActivity", "clearAllMarkers");
				if (mMap != null) {
					mMap.clear();
				}
				clearAllLocations();
				mapIter = shuttlesForTheApp.entrySet().iterator();
				while (mapIter.hasNext()) {
					HashMap.Entry<String, Shuttle> entry = mapIter.next();
					Shuttle shuttle = entry.getValue();
					shuttle.setAlreadyOnMap(false);
				}				
			}
			
			mapIter = shuttlesForTheApp.entrySet().iterator();
			// loop through shuttles
			while (mapIter.hasNext()) {
				HashMap.Entry<String, Shuttle> entry = mapIter.next();
				Shuttle shuttle = entry.getValue();
				HydraLogger.i("MainActivity", "drawingmarkers - shuttle = " + shuttle.getBusPin() + " ,displayOnMap = " + shuttle.getDisplayOnMap() + " ,alreadyOnMap = " + shuttle.getAlreadyOnMap() + " ,animate = " + shuttle.getAnimateBusMovement());
				// Three cases. A shuttle that is hidden but still drawn is removed. One that is
				// shown, drawn and moving is slid to its new spot. One that is shown but not drawn
				// gets a new marker. A shown, drawn shuttle that is not animating keeps its marker
				// where it is.
				if (!shuttle.getDisplayOnMap() && shuttle.getAlreadyOnMap()) {
					HydraLogger.i("markers", "Removing a marker from the map.");
					shuttle.getMarker().remove();
					shuttle.setAlreadyOnMap(false);
				} else if (shuttle.getDisplayOnMap() && shuttle.getAlreadyOnMap() && shuttle.getAnimateBusMovement()) {
					HydraLogger.i("markers", "Markers already on map - not drawing");
					if (shuttle.getMarker() != null && shuttle.getMarkerOptions() != null) {
						// Slides the existing marker from where it stands to the position in the
						// marker options that updateAnnotations just built, with linear
						// interpolation.
						MarkerAnimation.animateMarker(shuttle.getMarker(),shuttle.getMarkerOptions().getPosition(), new LatLngInterpolator.Linear());
					}
	            	
				} else if (shuttle.getDisplayOnMap() && !shuttle.getAlreadyOnMap()) {
					HydraLogger.i("markers", "Markers not on map - drawing");
					if (shuttle.getMarkerOptions() != null) {
						shuttle.setMarker(mMap.addMarker(shuttle.getMarkerOptions()));
						shuttle.setAlreadyOnMap(true);
					}
				}
			}
			// The fit covers all shuttle positions, all company locations and every stop that
			// belongs to at least one enabled route. The break adds such a stop only once even
			// when it serves several enabled routes.
			if (recenterMap) {
				HydraLogger.i("zoom", "updating zoom level - number of coords = " + busCoordinates.size());

                HashSet<String> enabledRoutes = new HashSet<String>();

                for (Route entry : routes) {
                    if(entry.getEnabled()) {
                        enabledRoutes.add(entry.getRouteId());
                    }
                }

                ArrayList<LatLng> locations = new ArrayList<LatLng>();
                locations.addAll(busCoordinates);

                for (SpecialLocation loc : companyLocations) {
                    locations.add(loc.getLatLng());
                }

                for (SpecialLocation loc : routeLocations) {
                    for (String id : loc.getRouteIdsJson()) {
                        if (enabledRoutes.contains(id)) {
                            locations.add(loc.getLatLng());
                            break;
                        }
                    }
                }

                setZoomLevelToIncludeAllLocations(locations);
                recenterMap = false;
            }

            // Runs last so that stop markers come back after any mMap.clear above and match the
            // current route selection.
            updateLocations();
		}
	}
	
	// Registers a callback that configures the google map instance once the Google Maps fragment is ready
	private void initMap() {
		// Get a handle to the Map Fragment
		MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
		// getMapAsync calls back on the main thread once the map is ready. Until then mMap is
		// null, and methods that need it either skip their work or, like updateAnnotations, set a
		// flag to do it later.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;

					// For showing a move to my location button
					if (ContextCompat.checkSelfPermission(BusMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(BusMapActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSIONS_REQUEST_LOCATION);
					} else {
						mMap.setMyLocationEnabled(true);
					}
					// Starts on a fixed point from Constants at zoom 8 until the first recenter
					// fits the view to real data.
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Constants.DETROIT, 8));
					mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
						@Override
						public void onInfoWindowClick(Marker marker) {
							HydraLogger.i("Info Button", marker.getTitle());
						}
					});
					
					// Bounds fitting needs a loaded map, so the recenter and first redraw wait for
					// this callback.
					mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
						@Override
						public void onMapLoaded() {
							recenterMap = true;
							updateAnnotations();
						}
					});
					
					// A deferred updateAnnotations call is replayed here only when company
					// locations exist; otherwise the call from onMapLoaded covers it.
					if (!companyLocations.isEmpty()) {
						addCompanyLocations();
						
						// If there were delayed annotation updates that are now ready for execution
						if (updateAnnotations) {
							updateAnnotations = false;
							updateAnnotations();
						}
					}
				}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the location request is handled. mMap is already set at that point, because the
		// request is made from inside onMapReady.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_LOCATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					mMap.setMyLocationEnabled(true);
				}
			}
	}

	// Flurry Analytics
	@Override
	protected void onStart() {
		// The analytics session opens here and closes in onStop, so it spans the time the activity
		// is visible.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	  	FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Stops the repeating ad refresh posted in onCreate, which would otherwise keep reposting
		// itself on mHandler.
		mHandler.removeCallbacks(mAdRefreshRunnable);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Flurry
		FlurryAgent.logEvent("Ride Code Viewed", getBaseFlurryParams());
		
		// Every visit starts from an empty map: shuttles are dropped, markers cleared, location
		// flags reset and company markers added again, with a recenter queued for the first draw.
		if (shuttlesForTheApp != null) {
			shuttlesForTheApp.clear();
		}
		
		if (mMap != null) {
			mMap.clear();
		}
		
		clearAllLocations();
		
		if(!companyLocations.isEmpty()){
			addCompanyLocations();
		}
		
		recenterMap = true;

        // Runs at once and then every Constants.UPDATE_INTERVAL_FOR_API ms on the Timer's own
        // thread. onPause cancels it, and a new Timer is built each time because a cancelled Timer
        // cannot be scheduled again.
        parseQueryTimer = new Timer();
        parseQueryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                startBusService();
            }
        }, 0, Constants.UPDATE_INTERVAL_FOR_API);
	}

    /**
     * Adds a marker for each company location and marks it as drawn, so that updateLocations does
     * not add a second one. Does nothing before the map is ready.
     */
    private void addCompanyLocations(){
        if (mMap != null) {
            for (SpecialLocation specLoc : companyLocations) {
                specLoc.setMarker(mMap.addMarker(new MarkerOptions().position(specLoc.getLatLng()).title(specLoc.getSpecialLocationName()).icon(BitmapDescriptorFactory.fromBitmap(specLoc.getLocationBitmap()))));
                specLoc.setHasAMarker(true);
            }

            mMap.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater()));
        }
    }


	/**
	 * Builds the request for BusDataService: the receiver to answer through, every route name, a
	 * pipe-joined string of only the enabled names, the system id and the query command. Results
	 * come back to onReceiveResult.
	 */
	private void startBusService() {
		// API Bus Information Query
		Intent msgIntent = new Intent(Intent.ACTION_SYNC, null, this, BusDataService.class);
		// The receiver where results are forwarded from the service.
		msgIntent.putExtra("receiver", mReceiver);
		// Get the desired routes
		String apiString = getRouteApiString();
		// Send the request to the service
		msgIntent.putExtra("routes", getListOfRouteNames());
		msgIntent.putExtra("keyApiString", apiString);
		msgIntent.putExtra("KEY_API_SYSTEM_ID", systemId);
		msgIntent.putExtra("command", BusDataService.QUERY_FOR_BUSES);
		startService(msgIntent);	
	}

    /**
     * Returns the names of all routes, enabled or not, in list order.
     */
    public ArrayList<String> getListOfRouteNames(){
        ArrayList<String> routeNames = new ArrayList<String>();
        for(Route route:routes){
            routeNames.add(route.getRouteName());
        }
        return routeNames;
    }
	
	/**
	 * Joins the enabled route names with a pipe and cuts the trailing one. If A and C are enabled
	 * it returns "A|C"; with none enabled it returns an empty string.
	 */
	private String getRouteApiString(){
		String apiString = "";

        for(Route route: routes){
            if(route.getEnabled()) {
                apiString += route.getRouteName() + "|";
            }
        }
        if(apiString.length() > 0){
            apiString  = apiString.substring(0, apiString.length() - 1);
        }

        return apiString;
    }
	
	@Override
	protected void onPause() {
		// Cancels both timers and sets them to null so that onResume builds fresh ones; the
		// shuttle map is emptied so shuttles are not redrawn from old data on return.
		shuttlesForTheApp.clear();
		if (parseQueryTimer != null) {
			parseQueryTimer.cancel();
			parseQueryTimer = null;
		}
		
		if (mapUpdateTimer != null) {
			mapUpdateTimer.cancel();
			mapUpdateTimer = null;
		}
		
		super.onPause();
	}
	
	/**
	 * With two or more points the camera fits their bounds with 100 px padding. A single point is
	 * centred at zoom 16. An empty list leaves the camera as it is.
	 */
	private void setZoomLevelToIncludeAllLocations(ArrayList<LatLng> items) {
		if (items.size() > 1) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			for (LatLng point : items) {
				builder.include(point);
			}

			LatLngBounds bounds = builder.build();
			if (mMap != null) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
			}
		} else if (items.size() == 1) {
			if (mMap != null) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(items.get(0), 16));
			}
		}
	}
	
	private void queryParseAndUpdateBuses() {
		// Reads every Shuttle object from Parse in the background and merges it into
		// shuttlesForTheApp, much as updateBusInfoInApplication does with service JSON, then
		// redraws.
		ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Shuttle");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> shuttleList, ParseException e) {
				if (e == null) {
					Log.d("shuttle", "Retrieved " + shuttleList.size() + " shuttles");
					
					long timeNow = new Date().getTime();
					
					for (ParseObject shuttle:shuttleList) {
						String objectId = shuttle.getObjectId();
						String busPin = shuttle.getString("busPin");
						boolean isFull = shuttle.getBoolean("isFull");
						double cs_lat = shuttle.getDouble("locationLat");
						double cs_lng = shuttle.getDouble("locationLon");
						boolean onBreak = shuttle.getBoolean("onBreak");
						String routeId = shuttle.getString("routeId");
						String name = shuttle.getString("name");
						// For a known shuttle the present position becomes the old one, and the
						// increment is the step from there to the reported position. A different
						// route id flags a route change.
						if (shuttlesForTheApp.containsKey(busPin)){
							Shuttle nshuttle = shuttlesForTheApp.get(busPin);
							if (!nshuttle.getRouteId().equals(routeId)) {
								nshuttle.setRouteId(routeId);
								nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_CHANGED_ROUTE);
								HydraLogger.i("changed", "shuttle routeid changed to " + routeId);
							}
							nshuttle.setBusPin(busPin);
							nshuttle.setIsFull(isFull);
							nshuttle.setOnCoffeeBreak(onBreak);
							nshuttle.setOldLatitude(nshuttle.getCurrentLatitude());
							nshuttle.setOldLongitude(nshuttle.getCurrentLongitude());
							nshuttle.setNewLatitude(cs_lat);
							nshuttle.setNewLongitude(cs_lng);
							nshuttle.setLatitudeIncrement(nshuttle.getNewLatitude() - nshuttle.getOldLatitude());
							nshuttle.setLongitudeIncrement(nshuttle.getNewLongitude() - nshuttle.getOldLongitude());
							nshuttle.setLastUpdateTime(timeNow);
							shuttlesForTheApp.put(busPin, nshuttle);
							HydraLogger.i("markers", " sting shuttle - busPin = " + busPin);
						} else {
							// A new shuttle is added only if both coordinates are non-zero. Its
							// last status is set equal to its current one, so its arrival does not
							// force a full redraw.
							if ((cs_lat != 0) & (cs_lng != 0)) {
								Shuttle nshuttle = new Shuttle(objectId, routeId, onBreak, isFull, cs_lat, cs_lng, cs_lat, cs_lng, name,busPin);
								if (onBreak) {
									nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_ON_BREAK);
									nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_ON_BREAK);
								} else if (isFull) {
									nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_FULL);
									nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_FULL);
								} else {
									nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
									nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
								}
								nshuttle.setCurrentLatitude(cs_lat);
								nshuttle.setCurrentLongitude(cs_lng);
								nshuttle.setLatitudeIncrement(0.00);
								nshuttle.setLongitudeIncrement(0.00);
								nshuttle.setLastUpdateTime(timeNow);
								shuttlesForTheApp.put(busPin, nshuttle);
								HydraLogger.i("markers", "Adding new shuttle - objectId = " + objectId);
							}
						}
						// Now check to see if any shuttles are out of date time ---------------
						Iterator<HashMap.Entry<String, Shuttle>> mapIter = shuttlesForTheApp.entrySet().iterator();
						while (mapIter.hasNext()) {
							HashMap.Entry<String, Shuttle> entry = mapIter.next();
							Shuttle nshuttle = entry.getValue();
							if (nshuttle.getLastUpdateTime() < (timeNow - 5000L)) {
								if (nshuttle.getMarker() != null) {
									nshuttle.getMarker().remove();
								}
								mapIter.remove();
							}
							if (nshuttle.getCurrentShuttleStatus() != nshuttle.getLastShuttleStatus()) {
								HydraLogger.i("markers", "Change of status - old = " + nshuttle.getLastShuttleStatus() + " ,new = " + nshuttle.getCurrentShuttleStatus());
								// shuttle code has changed
								if (nshuttle.getMarker() != null) {
									HydraLogger.i("markers", "Removing old marker");
									nshuttle.getMarker().remove();
								}
								if (nshuttle.getCurrentShuttleStatus() != Shuttle.SHUTTLE_CHANGED_ROUTE) {
									nshuttle.setLastShuttleStatus(nshuttle.getCurrentShuttleStatus());
									HydraLogger.i("markers", "setting old status = new, old status now = " + nshuttle.getLastShuttleStatus());
								} else {
									nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
									nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
								}
							}
						}
					}
					
					// An empty response empties the shuttle map, so every marker disappears on the
					// next draw pass.
					if (shuttleList.size() <= 0) {
						shuttlesForTheApp.clear();
					}
					
					if (mapUpdateTimer != null) {
						mapUpdateTimer.cancel();
					}
					
					updateAnnotations();
				} else {
					Log.d("shuttle", "Error: " + e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Removes each stored circle from the map, skipping null entries, then empties the list.
	 */
	private void clearAllPreviousLocations() {
		for (Circle circle: previousDots) {
			if (circle != null) {
				circle.remove();
			}
		}
		previousDots.clear();
	}

	/**
	 * Without a map it only records that an update is pending. Otherwise it rebuilds
	 * busCoordinates and, for each shuttle, looks for the route whose name equals the shuttle's
	 * route id. An enabled route makes the shuttle visible with fresh marker options; a disabled
	 * one hides it. A shuttle with no matching route keeps its previous display flag.
	 */
	private void updateAnnotations(){
        HydraLogger.i(TAG, "updateAnnotations");

        if(mMap == null){
            updateAnnotations = true;
        } else {
            busCoordinates.clear();

            Iterator<HashMap.Entry<String, Shuttle>> mapIter = shuttlesForTheApp.entrySet().iterator();

            while(mapIter.hasNext()) {
                HashMap.Entry<String, Shuttle> entry = mapIter.next();
                Shuttle thisShuttle = entry.getValue();

                for (Route route:routes) {
                    if (route.getRouteName().equals(thisShuttle.getRouteId())) {
                        boolean routeEnabled = route.getEnabled();

                        if (routeEnabled) {
                            thisShuttle.setDisplayOnMap(true);

                            double latDelta = Math.abs(thisShuttle.getCurrentLatitude() - thisShuttle.getNewLatitude());
                            double longDelta = Math.abs(thisShuttle.getCurrentLongitude() - thisShuttle.getNewLongitude());

                            HydraLogger.i(TAG, "XXXupdateAnnotations - latDelta = " + latDelta + " , longDelta = " + longDelta);

							// Distance in miles between the drawn and the reported position. Only
							// a move of more than 0.01 miles, about 16 m, makes DrawMarkersOnMap
							// slide an existing marker; a smaller move leaves it in place.
							double distanceChanged = distance(thisShuttle.getCurrentLatitude(),thisShuttle.getCurrentLongitude(),thisShuttle.getNewLatitude(),thisShuttle.getNewLongitude());

							thisShuttle.setAnimateBusMovement(distanceChanged>0.01);
							shuttlesForTheApp.put(thisShuttle.getBusPin(), thisShuttle);
                            // Applies one increment. With a current latitude of 42.30 and an
                            // increment of 0.01 the marker goes to 42.31, and the current position
                            // is updated to match below.
                            double newLat = thisShuttle.getCurrentLatitude() + thisShuttle.getLatitudeIncrement();
                            double newLong = thisShuttle.getCurrentLongitude() + thisShuttle.getLongitudeIncrement();

                            LatLng drawShuttle = new LatLng(newLat, newLong);

                            Drawable drawable = getResources().getDrawable(R.drawable.att_shuttle);
                            MarkerOptions options = new MarkerOptions().position(new LatLng(newLat, newLong)).title(thisShuttle.getRouteId() +"\n"+thisShuttle.getBusPin());

                            // The break icon wins over full. A full bus gets its route icon with
                            // FULL drawn in red above it; any other bus gets the plain route icon.
                            if (thisShuttle.isOnCoffeeBreak()) { // check to see if bus is on break
                                drawable = getResources().getDrawable(R.drawable.coffee_annotation);
                                options = options.title("On Break");
                            } else if (thisShuttle.getIsFull()) { // check to see if the bus is full
                                drawable = route.getRouteDrawable();
                                drawable = drawTextOverBusDrawable(drawable, "FULL", Color.RED);
                            } else {
								drawable = route.getRouteDrawable();

							}

                            // The cast needs a BitmapDrawable, which is what
                            // drawTextOverBusDrawable returns.
                            BitmapDescriptor finalBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(((BitmapDrawable) drawable).getBitmap());
                            options = options.icon(finalBitmapDescriptor);
                            thisShuttle.setMarkerOptions(options);

                            thisShuttle.updateCurrentLocation(drawShuttle);

                            thisShuttle.setCurrentLatitude(newLat);
                            thisShuttle.setCurrentLongitude(newLong);

                            HydraLogger.i(TAG, "XXX updateAnnotations - newLat = " + newLat + " , newLong = " + newLong);
                            busCoordinates.add(new LatLng(newLat, newLong));
                        } else {
                            thisShuttle.setDisplayOnMap(false);
                        }
                    }
                }
            }

            // Draw the markers on the main thread
            handler.post(new DrawMarkersOnMap());
        }
    }

	/**
     * Calculates the great-circle distance between two points in latitude and
     * longitude using the spherical law of cosines.
     *
     * lat1, lon1 Start point lat2, lon2 End point
     * @returns Distance in miles
     */
    private double distance(double lat1, double lon1, double lat2, double lon2) {
		// theta is the longitude difference in degrees; the sum below is the cosine of the central
		// angle between the two points.
		double theta = lon1 - lon2;
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2))
				+ Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
				* Math.cos(deg2rad(theta));
		// acos yields the central angle in radians, which is then turned into degrees.
		dist = Math.acos(dist);
		dist = rad2deg(dist);
		// One degree of arc is 60 nautical miles, and one nautical mile is 1.1515 statute miles,
		// so 1 degree gives 69.09 miles.
		dist = dist * 60 * 1.1515;
		return dist;

    }

    private double deg2rad(double deg) {
		// Multiplies by pi over 180, so 180 degrees becomes pi.
		return (deg * Math.PI / 180.0);
	}

	private double rad2deg(double rad) {
		return (rad * 180.0 / Math.PI);
	}
	
	/**
	 * Only resets the drawn flags and leaves markers alone. Both callers run it right after
	 * clearing the map, so the flags match the empty map and the next updateLocations draws the
	 * markers again.
	 */
	private void clearAllLocations(){
        for(Route route: routes){
            removeRouteLocations(route);
		}

        for(SpecialLocation specLoc: companyLocations){
            specLoc.setHasAMarker(false);
        }
	}
	
	private void removeRouteLocations(Route route){
		for(SpecialLocation specLoc: route.getLocations()){
			specLoc.setHasAMarker(false);
		}
	}

    //used when a new route is selected to check if those locations should be added or they have already been added
    private void updateLocations() {
        HydraLogger.i(TAG, "Updating locations");
        // Company locations are always kept on the map. A route stop is drawn if any of its route
        // ids belongs to an enabled route and is removed otherwise.
        HashSet<String> enabledRoutes = new HashSet<String>();

        for(Route entry:routes){
            if(entry.getEnabled()){
                enabledRoutes.add(entry.getRouteId());
            }
        }
        for (SpecialLocation specLoc : companyLocations) {
            addLocationMarker(specLoc);
        }


        for(SpecialLocation loc : routeLocations){
            boolean add = false;

            for(String id : loc.getRouteIdsJson()){
                if(enabledRoutes.contains(id)){
                    add = true;
                }
            }

            if(add) {
                addLocationMarker(loc);
            } else{
                removeLocationMarker(loc);
            }
        }
    }

	private void addLocationMarker(SpecialLocation specialLocation){
        // The flag prevents duplicate markers. This is reached only from the draw pass, which is
        // posted only once mMap exists.
        if(!specialLocation.isHasAMarker()){
            specialLocation.setMarker(mMap.addMarker(new MarkerOptions().position(specialLocation.getLatLng()).title(specialLocation.getSpecialLocationName()).icon(BitmapDescriptorFactory.fromBitmap(specialLocation.getLocationBitmap()))));
            specialLocation.setHasAMarker(true);
        }
	}

	private void removeLocationMarker(SpecialLocation specialLocation) {
		// Removes the marker only when the flag says one was drawn, then clears the flag.
		if(specialLocation.isHasAMarker()) {
			specialLocation.getMarker().remove();
			specialLocation.setHasAMarker(false);
		}
	}
	
	/**
	 * Returns a bitmap 1.5 times the icon's height with the icon in the lower part and the text
	 * above it. For a 40 by 60 icon the bitmap is 40 by 90, the icon is drawn at y 30, and 30 px
	 * of text has its baseline at y 30 and starts at x 20 - 15 = 5.
	 */
	private Drawable drawTextOverBusDrawable(Drawable bus, String text, int color){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int IMAGE_WIDTH = bus.getIntrinsicWidth();
        int IMAGE_HEIGHT = bus.getIntrinsicHeight();
        //Create a new image bitmap and attach a brand new canvas to it
        Bitmap canvasBitmap = Bitmap.createBitmap(IMAGE_WIDTH, (int)(IMAGE_HEIGHT*1.5f), Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(canvasBitmap);       
         
        Paint textPaint = new Paint();
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    textPaint.setColor(color);
	    textPaint.setTextSize(getResources().getDimension(R.dimen.bus_key_font));
	    
	    // The text width is measured so the text can be centred over the icon.
	    float widthOfText = textPaint.measureText(text);
	    
	    Paint paintForImage = new Paint();
	    
	    Bitmap icon = drawableToBitmap(bus);
	    imageCanvas.drawBitmap(icon,0f,(int)(IMAGE_HEIGHT*0.5f), paintForImage);
	    
	    //Draw the text centered above the bus
	    imageCanvas.drawText(text, IMAGE_WIDTH/2 - (widthOfText/2f), (int)(IMAGE_HEIGHT*0.5f), textPaint);
	    
	    return new BitmapDrawable(getResources(),canvasBitmap);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Shows the app icon and the home affordance, which onMenuItemSelected uses to toggle the
		// sliding menu.
		ActionBar mActionBar = getActionBar();
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setIcon(getResources().getDrawable(R.drawable.ridehop_icon));
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
	    mMenu = menu;
		// Add Menu Items
	    menu.clear();
	    // The first item shows the stored company name as disabled text that cannot be tapped.
	    menu.add(sharedPreferences.getString("SHARED_PREFS_COMPANY_NAME", null)).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // This item has no ID and is recognised by its title in onMenuItemSelected.
	    menu.add(getString(R.string.action_bar_map_center)).setIcon(R.drawable.center_map_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    menu.add(0, MENU_LEGEND_VISIBILITY_ID, 0, R.string.action_bar_show_legend).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    menu.add(0, MENU_ABOUT_US, 0, "About" ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	    menu.add(0, MENU_NEW_COMPANY, 0, "Select Ride Code" ).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);


	    legendIsVisible = false;

	    return super.onCreateOptionsMenu(menu);
	}

	
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Passes the item to the SlidingActivity base first and then returns true for every item.
		// Items are matched by ID or, for the ones without one, by title.
		super.onMenuItemSelected(featureId, item);

		if (item.getItemId() == android.R.id.home) {
			toggle();
		} else if (item.getTitle().equals(getString(R.string.action_bar_map_center))) {
			// Only sets the flag; the camera moves on the next draw pass.
			recenterMap = true;
			
			//Flurry
			FlurryAgent.logEvent("recenterMapButtonTapped", getBaseFlurryParams());
		} else if (item.getTitle().equals(getString(R.string.action_bar_select_buses))) {
			mSlidingMenu.showMenu();
		} else if (item.getItemId() == MENU_LEGEND_VISIBILITY_ID) {
			// The legend item is removed here and added again by toggleLegendVisibility with the
			// opposite title.
			mMenu.removeItem(MENU_LEGEND_VISIBILITY_ID);
			toggleLegendVisibility();
		} else if (item.getItemId() == MENU_ABOUT_US) {
			showAboutUs();
		} else if (item.getItemId() == MENU_NEW_COMPANY) {
			selectNewCompany();
		}

		return true;
	}

	/**
	 * Forgets the stored company name and starts SpotlightActivity with NEW_TASK and CLEAR_TASK,
	 * so the current task, this activity included, is cleared.
	 */
	private void selectNewCompany() {
		// Reset Company Name
		sharedPreferences.edit().remove("SHARED_PREFS_COMPANY_NAME").apply();

		Intent intent = new Intent(this, SpotlightActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private void showAboutUs() {
		final Dialog dialogAboutUs = new Dialog(this);

		// Use the about dialog layout
		dialogAboutUs.setContentView(R.layout.about_dialog);

		// Set dialog title
		dialogAboutUs.setTitle("Credits");

		Button okButton = dialogAboutUs.findViewById(R.id.dialogButtonOK);
		// if button is clicked, close the custom dialog
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogAboutUs.dismiss();
			}
		});

		TextView versionTv = dialogAboutUs.findViewById(R.id.versionNumber);

		PackageManager pm = getPackageManager();
		PackageInfo pi;
		// If the package lookup fails, the error is only logged and the version text keeps
		// whatever the layout holds.
		try {
			pi = pm.getPackageInfo(getPackageName(), 0);
			String versionNumber = pi.versionName;
			versionTv.setText("Version: " + versionNumber);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		dialogAboutUs.show();
	}

	private void toggleLegendVisibility() {		
		// Adds the item back with the title for the next action: hide while the legend is being
		// shown, show while it is being hidden.
		mMenu.add(0, MENU_LEGEND_VISIBILITY_ID, 0, legendIsVisible ? R.string.action_bar_show_legend : R.string.action_bar_hide_legend).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		if (legendIsVisible) {
			Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.slide_down_anim);
			imgLegend.startAnimation(animationFadeOut);
			legendIsVisible = false;
			HydraLogger.i(TAG, "LegendTurnedOff");
			
			// Flurry
			FlurryAgent.logEvent("LegendTurnedOff", getBaseFlurryParams());
		}
		else {
			Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.slide_up_anim);
			imgLegend.startAnimation(animationFadeIn);
			// The legend starts as GONE in onCreate, so it has to be made visible when it is
			// shown.
			imgLegend.setVisibility(View.VISIBLE);
			legendIsVisible = true;
			HydraLogger.i(TAG, "LegendTurnedOn");
			
			// Flurry
			FlurryAgent.logEvent("LegendTurnedOn", getBaseFlurryParams());
		}
	}

	private void setupSlidingMenu() {
		// Configure the SlidingMenu
		mSlidingMenu = getSlidingMenu();
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		mSlidingMenu.setShadowDrawable(R.drawable.shadow_left);
		mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlidingMenu.setFadeDegree(0.35f);
		mSlidingMenu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				// Scales the menu behind from 75% to 100% as it opens; at half open the scale is
				// 0.5 * 0.25 + 0.75 = 0.875.
				float scale = (float) (percentOpen*0.25 + 0.75);
                canvas.scale(scale, scale, canvas.getWidth()/2, canvas.getHeight()/2);
			}
		});
		
		// Refresh the annotations and the legend once the route selection has changed
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				if (isRouteSelectionChanged) {
					updateAnnotations();
                    // The legend is rebuilt only when routes exist, because constructLegend takes
                    // its sizes from the first route's icon.
                    if (routes.size() > 0) {
                        System.gc();
                        imgLegend.setImageDrawable(constructLegend());
                    }
                    isRouteSelectionChanged = false;
				}
			}
		});
	}

	/**
	 * Returns a new mutable map on each call so callers can add keys; it holds the stored company
	 * name under rideCode when one is saved.
	 */
	private Map<String, String> getBaseFlurryParams() {
		Map<String, String> params = new HashMap<String, String>();
		if (sharedPreferences.contains("SHARED_PREFS_COMPANY_NAME")) {
			params.put("rideCode", sharedPreferences.getString("SHARED_PREFS_COMPANY_NAME", null));
		}
		return params;
	}
	
	private void createListForSelectRoutesSlidingMenu() {
		adapter = new RouteAdapter(this, routes);
		lv = findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		checkBoxSelectAll = findViewById(R.id.checkBoxSelectAll);
		// The listener is attached before the initial setChecked, so checking the box here already
		// runs onCheckedChanged, which flags the route selection as changed.
		checkBoxSelectAll.setOnCheckedChangeListener(this);

		if (areAllRoutesEnabled()) {
			checkBoxSelectAll.setChecked(true);
		}
		else {
			checkBoxSelectAll.setChecked(false);
		}
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Flips the tapped route, logs the state it is moving to, and saves the new value
				// as the string "true" or "false" under the route name. The map itself is
				// refreshed only when the sliding menu closes.
				Route route = routes.get(position);

				Map<String, String> params = getBaseFlurryParams();
				params.put("Route Name", route.getRouteName());

				if (!route.getEnabled()) {
					FlurryAgent.logEvent("routeTurnedOn", params);
				}
				else {
					FlurryAgent.logEvent("routeTurnedOff", params);
				}

				route.setEnabled(!route.getEnabled());

				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString(route.getRouteName(), (route.getEnabled() ? "true" : "false"));
				editor.apply();

				recenterMap = true;
				adapter.notifyDataSetChanged();

				if (!isRouteSelectionChanged) {
					isRouteSelectionChanged = true;
				}

				// Update selectAllCheckBox when each item is unchecked
				updateSelectAllCheckBox();
			}
		});
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			enableAllRoutes();
		}
		else {
			// setChecked(false) from updateSelectAllCheckBox also lands here after one route is
			// switched off. At that point not all routes are enabled, so this guard keeps the
			// others on. Only a user unchecking the box while every route is on disables them all.
			if (areAllRoutesEnabled()) {
				disableAllRoutes();
			}
        }

		// Invalidates the list so each row redraws with the new check state.
		adapter.notifyDataSetInvalidated();
		recenterMap = true;
		
		if (!isRouteSelectionChanged) {
			isRouteSelectionChanged = true;
		}
	}
	
	public void enableAllRoutes() {
		// Each route's state is saved under its name as the string "true"; the same scheme is used
		// by the row click listener and disableAllRoutes.
		SharedPreferences.Editor editor = sharedPreferences.edit();
        for(Route entry:routes){
			entry.setEnabled(true);
			editor.putString(entry.getRouteName(), entry.getEnabled() ? "true" : "false");
			editor.apply();
        }
	}
	
	public void disableAllRoutes() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
        for(Route entry:routes){
			entry.setEnabled(false);
			editor.putString(entry.getRouteName(), entry.getEnabled() ? "true" : "false");
			editor.apply();
        }
	}
	
	/**
	 * Clicks each disabled row through the ListView, so the item click listener flips it, saves
	 * the preference and updates the select-all box. clearAll below does the same for enabled
	 * rows.
	 */
	public void selectAll() {
		Route item = null;
		ListView lv = findViewById(R.id.listView1);
	    
		for (int i = 0 ; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);
			if (!item.getEnabled()) {
				lv.performItemClick(
						adapter.getView(i, null, null), 
						i, 
						adapter.getItemId(i));
			}
	    }
	}
	
	public void clearAll() {
		Route item = null;
		ListView lv = findViewById(R.id.listView1);
	    
		for (int i = 0 ; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);
			if (item.getEnabled()) {
				lv.performItemClick(
						adapter.getView(i, null, null), 
						i, 
						adapter.getItemId(i));
			}
	    }
	}
	
	private BitmapDrawable constructLegend() {
		// Every row is sized by the first route's icon. The bitmap height is one icon height per
		// enabled route plus half an icon of top margin: 3 enabled routes with 40 px icons give
		// 140 px.
		Drawable bus = routes.get(0).getRouteDrawable();
		int IMAGE_WIDTH = bus.getIntrinsicWidth();
	    int IMAGE_HEIGHT = bus.getIntrinsicHeight();
	    int i = 0;
	    
	    Paint textPaint = new Paint();
	    textPaint.setTextAlign(Paint.Align.LEFT);
	    textPaint.setTextSize(getResources().getDimension(R.dimen.legend_font));
	    
	    //Create a new image bitmap and attach a brand new canvas to it
	    int numOfEnabledRoutes = 0;
        for(Route entry:routes){
            if(entry.getEnabled()){
            	numOfEnabledRoutes++;
            }
        }
	    // With no enabled route the height is just the half-icon margin.
	    int heightOfBitmap = ((IMAGE_HEIGHT*numOfEnabledRoutes)+(IMAGE_HEIGHT/2));
	    
	    String widestRouteName = "";
	    for (int j = 0; j<routes.size(); j++) {
	    	if(routes.get(j).getEnabled() && routes.get(j).getRouteName().length()>widestRouteName.length()){	
	    		widestRouteName = routes.get(j).getRouteName();
	    	}
	    }
	    
	    // Width is the widest enabled route name by character count, measured in the legend font,
	    // plus the icon width and a 15 dp margin.
	    int widthOfBitmap=(int)textPaint.measureText(widestRouteName) + IMAGE_WIDTH + dpToPixels(15);
	    
	    Bitmap canvasBitmap = Bitmap.createBitmap(widthOfBitmap, heightOfBitmap, Bitmap.Config.ARGB_8888);
	    Canvas imageCanvas = new Canvas(canvasBitmap);
	    
	    Paint backgroundPaint = new Paint();
	    backgroundPaint.setColor(mContext.getResources().getColor(R.color.legend_background));
	    RectF backgroundRect = new RectF(0, 0, canvasBitmap.getWidth(), canvasBitmap.getHeight());
	    imageCanvas.drawRoundRect(backgroundRect, 0, 0, backgroundPaint);
	    
        for(Route entry:routes){
            if(entry.getEnabled()){
        	    Paint paintForImage = new Paint();
        	    
        	    Bitmap icon = drawableToBitmap(entry.getRouteDrawable());
        	    // Row i's icon top sits at half an icon plus i icon heights: 20, 60, 100 for 40 px
        	    // icons.
        	    imageCanvas.drawBitmap(icon, 0f, IMAGE_HEIGHT/2 + IMAGE_HEIGHT*i, paintForImage);
        	    
        	    // The baseline is the middle of the row's icon plus the width of "X" measured with
        	    // the default paint, which pushes the text a little below the icon's centre.
        	    int locationOfText = IMAGE_HEIGHT/2 + IMAGE_HEIGHT*i + IMAGE_HEIGHT/2 + (int)paintForImage.measureText("X");
        	    imageCanvas.drawText(entry.getRouteName(), dpToPixels(10) + IMAGE_WIDTH, locationOfText, textPaint);
        	    i = i + 1;	
            }
        }
        
        return new BitmapDrawable(getResources(),canvasBitmap);
	}
	
	/**
	 * A BitmapDrawable's own bitmap is returned directly; any other drawable is drawn once at its
	 * intrinsic size onto a new ARGB_8888 bitmap.
	 */
	private Bitmap drawableToBitmap (Drawable drawable) {
	    Bitmap bitmap = null;
	    if (drawable instanceof BitmapDrawable) {
	        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
	        return bitmapDrawable.getBitmap();
	    } else {
	        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(bitmap);
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	    }
	    return bitmap;
	}

	public AnimationSet getRiseUpAnimationSet() {
		// Fades in over 800 ms while sliding up from one parent height below into place.
		// Fill-after keeps the end state once the animation stops.
		AnimationSet riseUpAnimationSet = new AnimationSet(true);

		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(800);

		riseUpAnimationSet.addAnimation(alphaAnimation);

		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f);
		translateAnimation.setDuration(800);
		translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

		riseUpAnimationSet.addAnimation(translateAnimation);

		riseUpAnimationSet.setFillEnabled(true);
		riseUpAnimationSet.setFillAfter(true);
		return riseUpAnimationSet;
	}
	
	protected int dpToPixels(int dp) {
	    // Converts using the display density and cuts off the fraction: at density 2.0, 15 dp
	    // gives 30 px, and at 1.5, 15 dp gives 22 px.
	    Resources r = getResources();
	    float px = TypedValue.applyDimension(
	            TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
	    return (int)px;
	}
	
	/** Determines whether one Point reside inside the Circle. */
	protected boolean isInCircle (int x_center, int y_center, int radius, int x_point, int y_point) {
		// Compares the straight-line distance with the radius. Centre (0,0) and point (3,4) are 5
		// apart, so a radius of 5 gives true.
		double result = Math.hypot(x_center - x_point,y_center - y_point);
		return result <= radius;
	}
	
	public BusMapActivity(){
		// Required empty public constructor
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This one preferences file holds the route on/off values, the company name and the
		// first-run flags for each company.
		sharedPreferences = getSharedPreferences("qride_prefs", Context.MODE_PRIVATE);
		
		previousDots = new ArrayList<Circle>();
		RoutesData routesData = new RoutesData(this);
		routes = routesData.getAllRoutes(BusMapActivity.this);
		
		routeLocationsData = new LocationsData(BusMapActivity.this);
	    routeLocations = routeLocationsData.getAllLocations(BusMapActivity.this);

		System.gc();
		
		//Here add the locations to the routes they are supposed to go on - NO MARKERS ADDED YET
        for(Route route: routes){
            // Attaches each stop to every route whose id appears in the stop's route id list, so a
            // stop on two routes joins both.
            for(SpecialLocation location:routeLocations){
                for(String routeId:location.getRouteIdsJson()){
                    if(route.getRouteId().equals(routeId)){
                        route.addSpecialLocation(location);
                    }
                }
            }
        }

		CompanyLocationsData companyLocationsData = new CompanyLocationsData(BusMapActivity.this);

		companyLocations = companyLocationsData.getAllLocations(this);
		
		mContext = this;
		handler = new Handler();
		
		//Set our package name for the static utility class
		BusUtils.setPackageName(getPackageName());
		
		//Selected company from the launching Intent
		final Intent intent = getIntent();
		companyId = intent.getStringExtra(COMPANY_KEY);
		companyName = intent.getStringExtra(COMPANY_NAME_KEY);
		systemId = intent.getIntExtra(SYSTEM_ID_KEY, 0);
		
		busCoordinates = new ArrayList<LatLng>();
		// The handler is made on the main thread, so service results reach onReceiveResult there.
		mReceiver = new BusDataResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.main_activity);
		setBehindContentView(R.layout.menu_frame);

		// Parse Analytics
		ParseAnalytics.trackAppOpened(getIntent());

		// Order matters here: the route list needs the inflated layout and the loaded routes, and
		// initMap needs the map fragment from the layout.
		this.setupSlidingMenu();
		this.createListForSelectRoutesSlidingMenu();
		this.initMap();
		
		// Slide in "Rise up" animation for the map
		LayoutAnimationController riseUpAnimationController = new LayoutAnimationController(getRiseUpAnimationSet(), 1.0f);
		
		RelativeLayout mapViewContainer = findViewById(R.id.map_view_container);
		mapViewContainer.setLayoutAnimationListener(null);
		mapViewContainer.setLayoutAnimation(riseUpAnimationController);

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		// The banner is built in code and inserted at index 0 of the map container; the map is
		// then laid out below it by id.
		mPublisherAdView = new PublisherAdView(this);
		mPublisherAdView.setId(R.id.publisherAdView);

		RelativeLayout.LayoutParams adLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		adLP.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		mPublisherAdView.setLayoutParams(adLP);
		mPublisherAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));

		// Uses the standard banner unless the screen is more than 720 dp tall and 468 dp wide,
		// where the 468 dp full banner fits. At density 2.0, that means over 1440 by 936 px.
		if (!(size.y > (720 * getResources().getDisplayMetrics().density) && size.x > (468 * getResources().getDisplayMetrics().density))) {
			mPublisherAdView.setAdSizes(AdSize.BANNER);
		} else {
			mPublisherAdView.setAdSizes(AdSize.FULL_BANNER);
		}

		mPublisherAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("BusMapActivity", "onAdLoaded()");
				showAdBanner();
			}
		});

		((RelativeLayout) findViewById(R.id.map_view_container)).addView(mPublisherAdView, 0);

		// The first post runs right away and starts the 10-second refresh cycle.
		mHandler.post(mAdRefreshRunnable);

		// Adjust the map fragment to fit below the ad banner
		MapFragment mapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
		RelativeLayout.LayoutParams mapLP = (RelativeLayout.LayoutParams) mapFragment.getView().getLayoutParams();
		mapLP.addRule(RelativeLayout.BELOW, R.id.publisherAdView);
		mapFragment.getView().setLayoutParams(mapLP);

		// Legend
		imgLegend = findViewById(R.id.legend);
		
		// The Legend ImageView is now updated based on any previous routes selection (or not)
        if (routes != null && routes.size() > 0) {
            System.gc();
            imgLegend.setImageDrawable(constructLegend());
        }
		// An alpha of 200 out of 255 leaves the legend partly see-through over the map.
		imgLegend.setAlpha(200);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		imgLegend.setLayoutParams(lp);
		// Stays hidden until the legend menu item shows it.
		imgLegend.setVisibility(View.GONE);
		
		// Open Sliding Menu only on first run
		if (firstTimeRunningWithCompanyId()) {
			// On a company's first run every route is switched off and the route menu opened, so
			// the user picks routes before any buses are shown.
			clearAll();
			openSlidingMenu();
		}
	}

	private void refreshAds() {
		// The banner slides out before each request and slides back in from onAdLoaded once the
		// new ad arrives.
		hideAdBanner();

		List<String> ownList = new ArrayList<String>();
		ownList.add("All");
		// Ads are targeted with the key RideCode and the two values All and the current company
		// name.
		ownList.add(companyName);

		PublisherAdRequest adRequest = new PublisherAdRequest
				.Builder()
				.addCustomTargeting("RideCode", ownList)
				.build();

		mPublisherAdView.loadAd(adRequest);
	}

	private void hideAdBanner() {
		int adBannerHeight = mPublisherAdView.getHeight();
		// Moves the banner up by its own height; showAdBanner moves it back to 0.
		mPublisherAdView.animate().translationY(-adBannerHeight).start();
	}

	private void showAdBanner() {
		mPublisherAdView.animate().translationY(0).start();
	}
	
	private boolean firstTimeRunningWithCompanyId() {
		boolean firstTime = false;
		
		// Defaults to true when the key is absent and then stores false, so only the first call
		// for each company id returns true. A null companyId is concatenated as the text null.
		if (sharedPreferences.getBoolean("PREFS_FIRST_TIME_OPENING_WITH_COMPANY_ID" + companyId, true)) {
			firstTime = true;
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("PREFS_FIRST_TIME_OPENING_WITH_COMPANY_ID" + companyId, false);
			editor.apply();
		}
		
		return firstTime;
	}
	
	private void openSlidingMenu() {
		// Posting to the menu view defers showMenu until after onCreate has returned and the view
		// is in the window.
		mSlidingMenu.post(new Runnable() {
			@Override
			public void run() {
				mSlidingMenu.showMenu();
			}
		});
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			// Bus data received
			case BusDataService.BUS_DATA_RETRIEVED:
			// Extract data included in the Intent
				String jsonResponse = resultData.getString("KEY_JSON_RESPONSE");
				
			try {
				// A parse failure is only logged; the stale-shuttle pruning and the redraw below
				// still run.
				JSONArray busArray = new JSONArray(jsonResponse);
				updateBusInfoInApplication(busArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			long timeNow = new Date().getTime();
			
			Iterator<HashMap.Entry<String, Shuttle>> mapIter = shuttlesForTheApp.entrySet().iterator();
			while (mapIter.hasNext()) {
				HashMap.Entry<String, Shuttle> entry = mapIter.next();
				Shuttle nshuttle = entry.getValue();
				// A shuttle whose last update is more than 5 seconds old is dropped with its
				// marker. If it was last updated at 1000 and now is 7000, then 1000 < 2000 and it
				// is removed.
				if (nshuttle.getLastUpdateTime() < (timeNow - 5000l)) {
					if (nshuttle.getMarker() != null) {
						nshuttle.getMarker().remove();
					}
					mapIter.remove();
				}
			}
			
			if (shuttlesForTheApp.size() <= 0) {
				shuttlesForTheApp.clear();
			}
			
			if (mapUpdateTimer != null) {
				mapUpdateTimer.cancel();
			}
			
			
			// Rebuilds the markers from the merged data even when nothing changed, so shuttles
			// move on each response.
			updateAnnotations();
			break;
			// No network connection
			case BusDataService.BUS_DATA_DATA_CONNECTION_ERROR:
				Toast.makeText(mContext, "We're sorry but we can not detect a network connection.", Toast.LENGTH_LONG).show();
			break;
			// API error
			case BusDataService.BUS_DATA_SERVER_ERROR:
				Toast.makeText(mContext, "We're sorry but we can not retrieve bus data currently", Toast.LENGTH_LONG).show();
			break;
			default:
			break;
		}
	}
	
	private void updateBusInfoInApplication(JSONArray busArray) {
		// updateAnnotations refills this list from the merged shuttles.
		busCoordinates.clear();
		
		long timeNow = new Date().getTime();
		
		for (int i = 0; i < busArray.length(); i++) {
			try {
				JSONObject jsonObj = busArray.getJSONObject(i);
				String busPin = jsonObj.getString("busPin");
				boolean isFull = jsonObj.getBoolean("isFull");
				double cs_lat = jsonObj.getDouble("locationLat");
				double cs_lng = jsonObj.getDouble("locationLon");
				boolean onBreak = jsonObj.getBoolean("onBreak");
				String routeId = jsonObj.getString("routeId");
				
				if (shuttlesForTheApp.containsKey(busPin)) {
					Shuttle nshuttle = shuttlesForTheApp.get(busPin);
					// The status starts as normal on each update. A route change, a break or a
					// full bus override it in that order, so a break or a full bus replaces a
					// route change, and a break wins over full.
					nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
					if (!nshuttle.getRouteId().equals(routeId)) {
						nshuttle.setRouteId(routeId);
						nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_CHANGED_ROUTE);
						HydraLogger.i("changed", "shuttle routeid changed to " + routeId);
					} else {
						nshuttle.setBusPin(busPin);				
					}
					nshuttle.setIsFull(isFull);
					nshuttle.setOnCoffeeBreak(onBreak);
					if (onBreak) {
						nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_ON_BREAK);
					} else if (isFull) {
						nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_FULL);
					} 
					// The step is the reported position minus the current one. A shuttle at 42.30
					// reported at 42.31 gets an increment of 0.01, which updateAnnotations applies
					// once.
					nshuttle.setOldLatitude(nshuttle.getCurrentLatitude());
					nshuttle.setOldLongitude(nshuttle.getCurrentLongitude());
					nshuttle.setNewLatitude(cs_lat);
					nshuttle.setNewLongitude(cs_lng);
					nshuttle.setLatitudeIncrement(nshuttle.getNewLatitude() - nshuttle.getOldLatitude());
					nshuttle.setLongitudeIncrement(nshuttle.getNewLongitude() - nshuttle.getOldLongitude());
					nshuttle.setLastUpdateTime(timeNow);
					shuttlesForTheApp.put(busPin, nshuttle);
					HydraLogger.i("markers", " sting shuttle - busPin = " + busPin);
				}
				else if ((cs_lat != 0) & (cs_lng != 0)) {
					// Verify that this route id is allowed for this app
					boolean checkingRoute = false;

                    // A new shuttle is accepted only if its route id equals the name of a known
                    // route; shuttles on other routes are ignored.
                    for(Route route:routes){
                        if(route.getRouteName().equals(routeId)){
                            checkingRoute = true;
                            HydraLogger.i("MainActivity", "Route matches for route id = " + routeId);
                        }
                    }

					if (checkingRoute) {
						Shuttle nshuttle = new Shuttle("Not Used", routeId, onBreak,
								isFull, cs_lat, cs_lng, cs_lat, cs_lng, "Not Used", busPin);
						if (onBreak) {
							nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_ON_BREAK);
							nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_ON_BREAK);
						} else if (isFull) {
							nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_FULL);
							nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_FULL);
						} else {
							nshuttle.setCurrentShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
							nshuttle.setLastShuttleStatus(Shuttle.SHUTTLE_STATUS_NORMAL);
						}
						nshuttle.setCurrentLatitude(cs_lat);
						nshuttle.setCurrentLongitude(cs_lng);
						nshuttle.setLatitudeIncrement(0.00);
						nshuttle.setLongitudeIncrement(0.00);
						nshuttle.setLastUpdateTime(timeNow);
						shuttlesForTheApp.put(busPin, nshuttle);
						HydraLogger.i("markers", "Adding new shuttle - bus pin = " + busPin);
					}
				}
			} catch (JSONException e) {
				// A malformed entry is skipped and later entries are still read.
				e.printStackTrace();
			}
        }
	}
	
	private void updateSelectAllCheckBox() {
		// Keeps the select-all box in step with the rows; unchecking it this way calls
		// onCheckedChanged, whose guard keeps the other routes on.
		if (areAllRoutesEnabled()) {
			checkBoxSelectAll.setChecked(true);
		} else {
			checkBoxSelectAll.setChecked(false);
		}
	}
	
	/**
	 * Walks the adapter and stops at the first disabled route; an empty adapter counts as all
	 * enabled.
	 */
	private boolean areAllRoutesEnabled() {
		Route item = null;
		boolean areAllEnabled = true;

		for (int i = 0 ; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);

			if (!item.getEnabled()) {
				areAllEnabled = false;
				break;
			}
		}
		
		return areAllEnabled;
	}
	
	/**
	 * Mirror of areAllRoutesEnabled: true when no route is enabled, which includes an empty list.
	 */
	private boolean areAllCheckBoxesDisabled() {
		Route item = null;
		boolean areAllDisabled = true;

		for (int i = 0 ; i < adapter.getCount(); i++) {
			item = adapter.getItem(i);

			if (item.getEnabled()) {
				areAllDisabled = false;
				break;
			}
		}
		
		return areAllDisabled;
	}
}
