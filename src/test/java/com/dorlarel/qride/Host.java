package com.dorlarel.qride;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorlarel.qride.persistence.BuildingsDatabase;
import com.dorlarel.qride.persistence.CompanyLocationsData;
import com.dorlarel.qride.persistence.LocationsData;
import com.dorlarel.qride.persistence.RoutesData;
import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.Constants;
import com.dorlarel.qride.util.Environment;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part under Robolectric, which runs no started service by itself: runs the
 * services that the app starts, idles the main looper while Parse callbacks and results arrive,
 * and gives each test a fresh process's static state.
 */
public final class Host {
    private Host() {
    }

    /**
     * Runs the main looper until the condition holds, its clock kept about in step with real
     * time, while other threads work; fails after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Idles the main looper for about ms milliseconds of real time. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** Starts each service that the app asked for, as the system would; returns how many. */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            count++;
        }
        return count;
    }

    /**
     * Loads the seeded company with this ride code through DataService and opens the map for it
     * as SpotlightActivity does. Unless firstVisit, the company counts as visited before, so its
     * routes keep their saved state (on, where none is saved) and the menu stays closed.
     */
    public static ActivityController<BusMapActivity> openMap(String rideCode, boolean firstVisit) {
        Context context = RuntimeEnvironment.getApplication();
        ParseObject company = company(rideCode);
        AtomicBoolean loaded = new AtomicBoolean();
        context.startService(new Intent(context, DataService.class)
                .putExtra(DataService.RECEIVER_KEY, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        loaded.compareAndSet(false, resultCode == DataService.ALL_DATA_RECEIVED);
                    }
                })
                .putExtra(DataService.COMMAND_KEY, DataService.REFRESH_BUILDING_DATA)
                .putExtra(DataService.COMPANY_ID, company.getObjectId()));
        runStartedServices();
        idleUntil(loaded::get, 30000);
        context.getSharedPreferences(Constants.PREFS_NAME, 0).edit()
                .putString(Environment.SHARED_PREFS_COMPANY_NAME, rideCode)
                .putBoolean(Constants.PREFS_FIRST_TIME_OPENING_WITH_COMPANY_ID + company.getObjectId(), firstVisit)
                .commit();
        ActivityController<BusMapActivity> map = Robolectric.buildActivity(BusMapActivity.class, new Intent(context, BusMapActivity.class)
                .putExtra(BusMapActivity.COMPANY_KEY, company.getObjectId())
                .putExtra(BusMapActivity.COMPANY_NAME_KEY, rideCode)
                .putExtra(BusMapActivity.SYSTEM_ID_KEY, company.getInt("systemId"))).setup();
        idleFor(300);
        return map;
    }

    /** The views of the markers on the activity's map. */
    public static List<TextView> markers(Activity activity) {
        ViewGroup map = (ViewGroup) activity.getFragmentManager().findFragmentById(R.id.map).getView();
        List<TextView> markers = new ArrayList<TextView>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker) {
                markers.add((TextView) map.getChildAt(i));
            }
        }
        return markers;
    }

    /** The view of the marker with this title, or null. */
    public static TextView marker(Activity activity, String title) {
        for (TextView marker : markers(activity)) {
            if (marker.getText().toString().equals(title)) {
                return marker;
            }
        }
        return null;
    }

    /** The seeded company with this ride code. */
    public static ParseObject company(String rideCode) {
        try {
            return new ParseQuery<ParseObject>("Company").whereEqualTo("name", rideCode).getFirst();
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
    }

    /** Undoes what one test leaves in static fields, as a new process would. */
    public static void reset() {
        ParseTestHelper.reset();
        try {
            Field instance = BuildingsDatabase.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RoutesData.dataLoaded = false;
        LocationsData.dataLoaded = false;
        CompanyLocationsData.dataLoaded = false;
        BusMapActivity.isRouteSelectionChanged = false;
    }
}
