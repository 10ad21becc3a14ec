package com.dorlarel.qride;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.dorlarel.qride.persistence.BuildingsDatabase;
import com.dorlarel.qride.persistence.CompanyLocationsData;
import com.dorlarel.qride.persistence.LocationsData;
import com.dorlarel.qride.persistence.RoutesData;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseTestHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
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

    /** The objectId of the seeded company with this ride code. */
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
