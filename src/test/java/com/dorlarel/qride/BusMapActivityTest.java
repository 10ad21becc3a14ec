/*
 * Runs BusMapActivity under Robolectric against the seeded company with ride code bedrock. Most
 * tests open it through Host.openMap as a first or returning visit, drive its options menu, route
 * list, select-all box, feed answers and permission results, and then check markers, saved
 * preferences and views. Markers are read as the map view's children tagged with a Marker. After
 * each test the activity is destroyed and Host.reset clears static state, so tests don't see each
 * other's data.
 */
package com.dorlarel.qride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.fragments.services.BusDataService;
import com.dorlarel.qride.util.Constants;
import com.dorlarel.qride.util.Environment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BusMapActivityTest {
    /**
     * The company's five stops; Campus Martius and Greektown show only while Red Line is on, as
     * the route test checks.
     */
    private static final List<String> BEDROCK_STOPS = Arrays.asList("Campus Martius", "Greektown", "Grand Circus Park", "Cobo Center", "Riverwalk");

    /**
     * The app's own preferences file, where each route's on or off state is kept as the string
     * true or false under the route's name.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0);
    private ActivityController<BusMapActivity> controller;
    private BusMapActivity activity;

    @After
    public void reset() {
        // Null when a test has already destroyed the activity itself, so it is not destroyed
        // twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Host.reset();
    }

    private void open(boolean firstVisit) {
        controller = Host.openMap("bedrock", firstVisit);
        activity = controller.get();
    }

    private Set<String> markerTitles() {
        Set<String> titles = new HashSet<String>();
        for (TextView marker : Host.markers(activity)) {
            titles.add(marker.getText().toString());
        }
        return titles;
    }

    private MenuItem menuItem(int id) {
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    private void select(MenuItem item) {
        // Calls the activity's handler directly with the options-panel feature, then idles 100 ms
        // so posted work and started animations run.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        Host.idleFor(100);
    }

    private void tapRoute(String name) {
        ListView list = activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Route) list.getAdapter().getItem(i)).getRouteName().equals(name)) {
                // The row view comes from a fresh getView call, with position and id both i.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no route " + name);
    }

    private boolean menuOpen() {
        // isShown is true only when the route list and all its parents are visible, that is while
        // the route menu is open.
        return activity.findViewById(R.id.listView1).isShown();
    }

    /** Hands a transit feed answer to the map as BusDataService does. */
    static void busesArrive(BusMapActivity activity, String json) {
        Bundle bundle = new Bundle();
        bundle.putString(BusDataService.KEY_JSON_RESPONSE, json);
        // Calls the result handler directly instead of running the service, then idles so the
        // markers are placed.
        activity.onReceiveResult(BusDataService.BUS_DATA_RETRIEVED, bundle);
        Host.idleFor(100);
    }

    static String bus(String pin, String route, boolean full, boolean onBreak, double lat, double lon) {
        // Builds one bus object for a feed array by plain concatenation, e.g. bus("101", "Red
        // Line", false, false, 42.335, -83.042) gives busPin 101, routeId Red Line, isFull and
        // onBreak false, and that location.
        return "{\"busPin\":\"" + pin + "\",\"routeId\":\"" + route + "\",\"isFull\":" + full + ",\"onBreak\":" + onBreak
                + ",\"locationLat\":" + lat + ",\"locationLon\":" + lon + "}";
    }

    @Test
    public void comesUpWithRouteMenuLegendAndMapOnAnEmptyDatabase() {
        // Opened without openMap, so no company is loaded and the map must still come up with an
        // empty route list.
        controller = Robolectric.buildActivity(BusMapActivity.class).setup();
        activity = controller.get();
        Host.idleFor(100);

        assertEquals(0, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.legend));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.map).getView());
    }

    @Test
    public void firstVisitShowsTheCompanysDataWithEveryRouteOffAndTheMenuOpen() {
        open(true);

        List<String> routes = new ArrayList<String>();
        for (Route route : activity.routes) {
            routes.add(route.getRouteName());
            assertFalse(route.getEnabled());
            // A first visit saves every route as off.
            assertEquals("false", prefs.getString(route.getRouteName(), null));
        }
        assertEquals(Arrays.asList("Gold Loop", "Green Line", "Red Line"), routes);
        assertEquals(3, ((ListView) activity.findViewById(R.id.listView1)).getAdapter().getCount());
        // With every route off no stop marker is drawn; only these two remain.
        assertEquals(new HashSet<String>(Arrays.asList("Bedrock Office", "Parking Garage")), markerTitles());
        assertTrue(menuOpen());
    }

    @Test
    public void routeMenuSwitchesRoutesAndClosingRedrawsStopsAndLegend() {
        open(false);
        assertFalse(menuOpen());
        assertTrue(markerTitles().containsAll(BEDROCK_STOPS));
        ImageView legend = activity.findViewById(R.id.legend);
        int legendHeight = legend.getDrawable().getIntrinsicHeight();

        // The home button opens and closes the route menu.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(menuOpen());
        tapRoute("Red Line");
        assertEquals("false", prefs.getString("Red Line", null));
        // Tapping only changes the saved state; the stops are redrawn when the menu closes.
        assertTrue("redrawn only on close", markerTitles().contains("Greektown"));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idleFor(100);

        assertFalse(menuOpen());
        Set<String> titles = markerTitles();
        assertFalse(titles.contains("Campus Martius") || titles.contains("Greektown"));
        assertTrue(titles.containsAll(Arrays.asList("Grand Circus Park", "Cobo Center", "Riverwalk", "Bedrock Office", "Parking Garage")));
        int iconHeight = activity.routes.get(0).getRouteDrawable().getIntrinsicHeight();
        // The legend is half an icon taller than its route icons stacked: with an icon 40 px high,
        // three routes give 140 and, once Red Line is off, two give 100.
        assertEquals(iconHeight * 3 + iconHeight / 2, legendHeight);
        assertEquals(iconHeight * 2 + iconHeight / 2, legend.getDrawable().getIntrinsicHeight());

        shadowOf(activity).clickMenuItem(android.R.id.home);
        tapRoute("Red Line");
        assertEquals("true", prefs.getString("Red Line", null));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idleFor(100);
        assertTrue(markerTitles().containsAll(BEDROCK_STOPS));
    }

    @Test
    public void selectAllSwitchesEveryRouteOnOrOffButNotWhenATapClearedIt() {
        open(false);
        CheckBox selectAll = activity.findViewById(R.id.checkBoxSelectAll);
        // A returning visit starts with every route on, so the box starts checked.
        assertTrue(selectAll.isChecked());

        tapRoute("Green Line");
        // Turning one route off clears the box without touching the others.
        assertFalse(selectAll.isChecked());
        assertEquals(2, enabledRoutes());

        // Checking the box turns every route on and saves each one, the tapped route included.
        selectAll.performClick();
        assertEquals(3, enabledRoutes());
        assertEquals("true", prefs.getString("Green Line", null));

        selectAll.performClick();
        assertEquals(0, enabledRoutes());
        assertEquals("false", prefs.getString("Gold Loop", null));
    }

    private int enabledRoutes() {
        int enabled = 0;
        for (Route route : activity.routes) {
            enabled += route.getEnabled() ? 1 : 0;
        }
        return enabled;
    }

    @Test
    public void legendItemShowsTheLegendThenHidesIt() {
        open(false);
        ImageView legend = activity.findViewById(R.id.legend);
        assertEquals(View.GONE, legend.getVisibility());

        // The item with id 16 shows the legend and swaps its own title to the hide text.
        select(menuItem(16));
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertNotNull(legend.getDrawable());
        assertEquals(activity.getString(R.string.action_bar_hide_legend), menuItem(16).getTitle());

        select(menuItem(16));
        assertEquals(activity.getString(R.string.action_bar_show_legend), menuItem(16).getTitle());
        // The hide animation ends with the legend moved down by its whole height, out of view.
        Animation hide = legend.getAnimation();
        // The animation is set up with a 320 by 400 parent, then read at time 0 and again 60 s
        // later, well past its end, to get its final transform.
        hide.initialize(legend.getWidth(), legend.getHeight(), 320, 400);
        Transformation end = new Transformation();
        hide.getTransformation(0, end);
        hide.getTransformation(60000, end);
        float[] values = new float[9];
        end.getMatrix().getValues(values);
        // Fill-after keeps that end state, so the legend stays moved down instead of snapping
        // back.
        assertTrue(hide.getFillAfter());
        assertEquals(legend.getHeight(), values[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void recenterFramesShuttlesLocationsAndEnabledStops() {
        open(false);
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        Host.idleFor(100);
        // With the camera at 0, 0 the bus placed near 42.335, -83.042 lands outside the map's
        // width.
        map[0].moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 12));
        busesArrive(activity, "[" + bus("101", "Red Line", false, false, 42.3350, -83.0420) + "]");
        View mapView = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        assertTrue(Host.markers(activity).get(0).getRight() < 0 || Host.markers(activity).get(0).getLeft() > mapView.getWidth());

        Menu menu = shadowOf(activity).getOptionsMenu();
        // The recenter item is found by its title and selected.
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.action_bar_map_center).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                select(menu.getItem(i));
            }
        }
        busesArrive(activity, "[" + bus("101", "Red Line", false, false, 42.3350, -83.0420) + "]");

        // Eight markers: the five stops, the two other markers and the one bus.
        assertEquals(8, Host.markers(activity).size());
        for (TextView marker : Host.markers(activity)) {
            // Each marker's anchor is taken as its horizontal centre at the top of its text area,
            // below any drawable above it, and must lie inside the map view.
            int x = (marker.getLeft() + marker.getRight()) / 2;
            int y = marker.getTop() + marker.getCompoundPaddingTop();
            assertTrue(marker.getText() + " in view", x >= 0 && x <= mapView.getWidth() && y >= 0 && y <= mapView.getHeight());
        }
    }

    @Test
    public void aboutShowsTheVersionAndOkClosesIt() {
        open(false);
        // The item with id 23534 opens the about dialog.
        select(menuItem(23534));

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.versionNumber)).getText().toString());
        about.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void selectRideCodeForgetsItAndAsksAgain() {
        open(false);
        // The item with id 25637 forgets the ride code and starts SpotlightActivity.
        select(menuItem(25637));

        assertNull(prefs.getString(Environment.SHARED_PREFS_COMPANY_NAME, null));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpotlightActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK: the system ends the map, and its polling with it.
        controller.pause().stop().destroy();
        controller = null;
        // Drops the services the map started, so the check below sees only what SpotlightActivity
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        SpotlightActivity spotlight = Robolectric.buildActivity(SpotlightActivity.class, next).setup().get();
        Host.idleFor(300);
        // With no saved code the field stays empty and no company load is started.
        assertEquals("", ((TextView) spotlight.findViewById(R.id.rideCode)).getText().toString());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void tappingAMarkerShowsItsTitleLines() {
        open(false);
        busesArrive(activity, "[" + bus("101", "Red Line", false, false, 42.3350, -83.0420) + "]");
        // A bus marker's title is its route and pin on two lines.
        Host.marker(activity, "Red Line\n101").performClick();

        ArrayList<View> found = new ArrayList<View>();
        activity.getFragmentManager().findFragmentById(R.id.map).getView().findViewsWithText(found, "Red Line\n101", View.FIND_VIEWS_WITH_TEXT);
        // The marker views carry the same text, so they are removed to leave only the info window.
        found.removeAll(Host.markers(activity));
        assertEquals(1, found.size());
        // That view is the title field of the popup layout that PopupAdapter inflates.
        assertEquals(R.id.title, found.get(0).getId());
    }

    @Test
    public void myLocationIsAskedForAndOnOnceGranted() {
        open(false);
        // Opening the map asks for fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        View mapView = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        ArrayList<View> dots = new ArrayList<View>();
        mapView.findViewsWithText(dots, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(0, dots.size());

        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // After the grant, the result is passed to the activity by hand with the last request's
        // code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        mapView.findViewsWithText(dots, "My Location", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // dots is not cleared, so a count of 1 means exactly one dot appeared after the grant.
        assertEquals(1, dots.size());
    }

    @Test
    public void adBannerSitsAboveTheMapAndReloadsEveryTenSecondsUntilTheMapEnds() {
        open(false);
        View banner = activity.findViewById(R.id.publisherAdView);
        View map = activity.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map is laid out below the banner and starts at its bottom edge.
        assertEquals(R.id.publisherAdView, ((RelativeLayout.LayoutParams) map.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        assertEquals(banner.getBottom(), map.getTop());
        // Each banner load logs once under this tag; opening loads it once.
        int loads = ShadowLog.getLogsForTag("PublisherAdView").size();
        assertEquals(1, loads);

        // Ten seconds of looper time bring one more load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, ShadowLog.getLogsForTag("PublisherAdView").size());

        controller.pause().stop().destroy();
        controller = null;
        // Thirty more seconds after destroy bring none, so reloading stops with the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, ShadowLog.getLogsForTag("PublisherAdView").size());
    }

    @Test
    @Config(qualifiers = "w600dp-h1000dp")
    public void aLargeScreenLoadsTheFullBanner() {
        open(false);
        float density = activity.getResources().getDisplayMetrics().density;
        // A 600 dp wide screen gets a 468 dp banner: at density 2 that is 936 px.
        assertEquals(Math.round(468 * density), activity.findViewById(R.id.publisherAdView).getWidth());
        assertEquals(1, ShadowLog.getLogsForTag("PublisherAdView").size());
    }
}
