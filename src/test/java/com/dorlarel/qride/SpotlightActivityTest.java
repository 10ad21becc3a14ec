/*
 * Tests the ride code screen. enter() builds SpotlightActivity, types a code and clicks the
 * button. A known code first starts a DataService refresh for the company's object id. Once that
 * service has run, it opens BusMapActivity with the company id, name and system id, which are
 * checked against the record from Host.company. Empty, unknown and failed codes show only a
 * message.
 */
package com.dorlarel.qride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.Constants;
import com.dorlarel.qride.util.Environment;
import com.parse.ParseObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpotlightActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

    @After
    public void reset() {
        Host.reset();
    }

    /**
     * Returns the activity so callers can inspect what it started. The lookup it starts runs
     * later, so callers idle before checking.
     */
    private SpotlightActivity enter(String rideCode) {
        SpotlightActivity activity = Robolectric.buildActivity(SpotlightActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.rideCode)).setText(rideCode);
        activity.findViewById(R.id.rideCodeButton).performClick();
        return activity;
    }

    @Test
    public void knownRideCodeLoadsTheCompanyThenOpensTheMap() {
        ParseObject bedrock = Host.company("bedrock");
        SpotlightActivity activity = enter("bedrock");
        // Peek leaves the intent queued, so the Host.runStartedServices call below can still run
        // it.
        Host.idleUntil(() -> application.peekNextStartedService() != null, 20000);

        Intent refresh = application.peekNextStartedService();
        assertEquals(DataService.class.getName(), refresh.getComponent().getClassName());
        assertEquals(DataService.REFRESH_BUILDING_DATA, refresh.getIntExtra(DataService.COMMAND_KEY, 0));
        assertEquals(bedrock.getObjectId(), refresh.getStringExtra(DataService.COMPANY_ID));
        Host.runStartedServices();
        // The map is started only after the refresh service has run, which is why there is a
        // second wait of up to 30 s.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 30000);

        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(BusMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(bedrock.getObjectId(), map.getStringExtra(BusMapActivity.COMPANY_KEY));
        assertEquals("bedrock", map.getStringExtra(BusMapActivity.COMPANY_NAME_KEY));
        assertEquals(bedrock.getInt("systemId"), map.getIntExtra(BusMapActivity.SYSTEM_ID_KEY, 0));
        // The code is saved in preferences, and that is what lets a later launch go on without
        // typing, as keptRideCodeGoesOnByItself checks.
        assertEquals("bedrock", context.getSharedPreferences(Constants.PREFS_NAME, 0).getString(Environment.SHARED_PREFS_COMPANY_NAME, null));
    }

    @Test
    public void emptyOrUnknownRideCodeOnlyShowsAMessage() {
        // Blank input counts as empty. Its message is checked with no idling, so it comes before
        // any lookup.
        enter("  ");
        assertEquals(context.getString(R.string.ride_code_empty), ShadowToast.getTextOfLatestToast());

        enter("nosuchcode");
        // The unknown-code message only comes after the lookup, so the test waits for the second
        // toast. No refresh service may start.
        Host.idleUntil(() -> ShadowToast.shownToastCount() == 2, 20000);
        assertEquals(context.getString(R.string.ride_code_unknown), ShadowToast.getTextOfLatestToast());
        assertNull(application.peekNextStartedService());
    }

    @Test
    public void keptRideCodeGoesOnByItself() {
        // A saved company name alone makes a newly set-up screen start the refresh for that
        // company.
        context.getSharedPreferences(Constants.PREFS_NAME, 0).edit().putString(Environment.SHARED_PREFS_COMPANY_NAME, "bedrock").commit();
        Robolectric.buildActivity(SpotlightActivity.class).setup();
        Host.idleUntil(() -> application.peekNextStartedService() != null, 20000);

        assertEquals(Host.company("bedrock").getObjectId(), application.peekNextStartedService().getStringExtra(DataService.COMPANY_ID));
    }

    @Test
    public void loadFailuresShowTheirMessages() {
        SpotlightActivity activity = Robolectric.buildActivity(SpotlightActivity.class).setup().get();
        // Each failure code, given directly with null data, shows its own string, and neither one
        // starts the map.
        activity.onReceiveResult(DataService.STATUS_DATA_CONNECTION_ERROR, null);
        assertEquals(context.getString(R.string.ride_code_no_network), ShadowToast.getTextOfLatestToast());
        activity.onReceiveResult(DataService.STATUS_DATA_INIT_ERROR, null);
        assertEquals(context.getString(R.string.ride_code_server_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
