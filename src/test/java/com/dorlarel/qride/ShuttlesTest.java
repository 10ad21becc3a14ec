/*
 * Checks how BusMapActivity turns shuttle data into map markers. open() stores "false" under the
 * "Gold Loop" preference before the map opens, so every test starts with that route off. It also
 * keeps the controller so that reset can take the activity through pause, stop and destroy before
 * Host.reset. Markers are found by their text, which is the route name, a line break and the bus
 * pin. Icons are compared through the bitmap in the top compound drawable. One test waits for real
 * polling, and the others hand bus JSON straight to the activity through busesArrive.
 */
package com.dorlarel.qride;

import static com.dorlarel.qride.BusMapActivityTest.bus;
import static com.dorlarel.qride.BusMapActivityTest.busesArrive;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.fragments.services.BusDataService;
import com.dorlarel.qride.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Live shuttles on the map: polled from the transit feed stand-in every 3 s. */
@RunWith(RobolectricTestRunner.class)
public class ShuttlesTest {
    private ActivityController<BusMapActivity> controller;
    private BusMapActivity activity;

    @After
    public void reset() {
        // The activity's lifecycle is ended before the host is reset, so nothing of it runs on
        // into the next test.
        controller.pause().stop().destroy();
        Host.reset();
    }

    private void open() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString("Gold Loop", "false").commit();
        controller = Host.openMap("bedrock", false);
        activity = controller.get();
    }

    private static Bitmap icon(TextView marker) {
        // Index 1 of getCompoundDrawables is the top drawable (left, top, right, bottom). A
        // drawable that is not a BitmapDrawable fails the cast.
        return ((BitmapDrawable) marker.getCompoundDrawables()[1]).getBitmap();
    }

    private Bitmap routeIcon(String name) {
        for (Route route : activity.routes) {
            if (route.getRouteName().equals(name)) {
                return ((BitmapDrawable) route.getRouteDrawable()).getBitmap();
            }
        }
        // A route name that is not found fails with that name as the message.
        throw new AssertionError(name);
    }

    @Test
    public void polledShuttlesShowWithRouteIconFullMarkOrCoffeeBreak() {
        open();
        // Waits up to 20 s, running the started services at each check, until both the full bus
        // 102 and an on-break shuttle have markers. That shows a poll has been delivered.
        Host.idleUntil(() -> {
            Host.runStartedServices();
            return Host.marker(activity, "Red Line\n102") != null && Host.marker(activity, "On Break") != null;
        }, 20000);

        TextView normal = Host.marker(activity, "Red Line\n101");
        TextView full = Host.marker(activity, "Red Line\n102");
        TextView onBreak = Host.marker(activity, "On Break");
        assertNotNull(normal);
        // assertSame requires a normal shuttle to carry the route's own bitmap object.
        assertSame(routeIcon("Red Line"), icon(normal));
        // A full shuttle keeps the route icon's width but is 1.5 times as tall, cut to an int. For
        // example, a 40 px icon gives 60 and a 25 px icon gives 37.
        assertEquals(routeIcon("Red Line").getWidth(), icon(full).getWidth());
        assertEquals((int) (routeIcon("Red Line").getHeight() * 1.5f), icon(full).getHeight());
        Bitmap coffee = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.coffee_annotation)).getBitmap();
        // sameAs compares pixels, so the on-break icon only has to match the coffee image, not be
        // the same object.
        assertTrue(coffee.sameAs(icon(onBreak)));
        // Bus 301 comes back from the poll, but Gold Loop was turned off in open(), so it gets no
        // marker.
        assertNull("Gold Loop is off", Host.marker(activity, "Gold Loop\n301"));
    }

    @Test
    public void shuttlesOfDisabledRoutesHideAndStaleOnesVanish() throws InterruptedException {
        open();
        // As the status test shows, the third argument of bus() marks the shuttle full. Both buses
        // here are normal, and only the enabled Red Line bus gets a marker.
        busesArrive(activity, "[" + bus("101", "Red Line", false, false, 42.3316, -83.0466) + "," + bus("301", "Gold Loop", false, false, 42.3283, -83.0406) + "]");
        assertNotNull(Host.marker(activity, "Red Line\n101"));
        assertNull(Host.marker(activity, "Gold Loop\n301"));

        // The 5.1 s real sleep ages bus 101 before the next batch, which lacks it. After that
        // batch its marker must be gone and 102's present.
        Thread.sleep(5100);
        busesArrive(activity, "[" + bus("102", "Red Line", false, false, 42.3355, -83.0416) + "]");
        assertNull(Host.marker(activity, "Red Line\n101"));
        assertNotNull(Host.marker(activity, "Red Line\n102"));
    }

    @Test
    public void aShuttleChangingStatusIsRedrawnAndTheLocationsStay() {
        open();
        busesArrive(activity, "[" + bus("101", "Red Line", true, false, 42.3316, -83.0466) + "]");
        // Bus 101 arrives full first, then normal at a new position. The marker must switch to the
        // plain route icon, stay single and not be duplicated.
        assertEquals((int) (routeIcon("Red Line").getHeight() * 1.5f), icon(Host.marker(activity, "Red Line\n101")).getHeight());

        busesArrive(activity, "[" + bus("101", "Red Line", false, false, 42.3326, -83.0452) + "]");
        assertSame(routeIcon("Red Line"), icon(Host.marker(activity, "Red Line\n101")));
        assertEquals(1, Host.markers(activity).stream().filter(m -> m.getText().toString().equals("Red Line\n101")).count());
        // The six fixed location markers must survive bus updates.
        for (String location : new String[] {"Bedrock Office", "Parking Garage", "Campus Martius", "Greektown", "Grand Circus Park", "Cobo Center"}) {
            assertNotNull(location, Host.marker(activity, location));
        }
    }

    @Test
    public void noNetworkAndServerErrorsShowToastsAndA500Nothing() {
        open();
        // Result codes are given straight to the activity with null data, so no service or network
        // is involved.
        activity.onReceiveResult(BusDataService.BUS_DATA_DATA_CONNECTION_ERROR, null);
        assertEquals("We're sorry but we can not detect a network connection.", ShadowToast.getTextOfLatestToast());
        activity.onReceiveResult(BusDataService.BUS_DATA_SERVER_ERROR, null);
        assertEquals("We're sorry but we can not retrieve bus data currently", ShadowToast.getTextOfLatestToast());
        activity.onReceiveResult(BusDataService.BUS_DATA_DO_NOTHING, null);
        // Only the two error codes produce a toast; the 500 code adds none, so the count stays at
        // 2.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
