/*
 * Tests DataService's building-data refresh. start() sends a command and a company id with a
 * ResultReceiver, and asserts that exactly one started service ran. Result codes collect in a list
 * that the idle loops read. column() returns the first column of a query on BuildingsDatabase. The
 * main test checks the stored routes, stops and company locations and their icon files. It also
 * checks that the data classes read them back with icons scaled by scaledDensity. The others check
 * the status codes for another command, for no network and for Parse set up with a wrong client
 * key.
 */
package com.dorlarel.qride.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorlarel.qride.Host;
import com.dorlarel.qride.MyApplication;
import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.data.SpecialLocation;
import com.dorlarel.qride.persistence.BuildingsDatabase;
import com.dorlarel.qride.persistence.CompanyLocationsData;
import com.dorlarel.qride.persistence.LocationsData;
import com.dorlarel.qride.persistence.RoutesData;
import com.dorlarel.qride.util.Environment;
import com.parse.Parse;
import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver has no handler, so the service's thread adds codes while the test thread reads
     * them in idleUntil; CopyOnWriteArrayList allows both.
     */
    private final List<Integer> results = new CopyOnWriteArrayList<Integer>();
    private final ResultReceiver receiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            results.add(resultCode);
        }
    };

    @After
    public void reset() {
        Host.reset();
    }

    private void start(int command, String companyId) {
        Intent intent = new Intent(context, DataService.class)
                .putExtra(DataService.RECEIVER_KEY, receiver)
                .putExtra(DataService.COMMAND_KEY, command)
                .putExtra(DataService.COMPANY_ID, companyId);
        context.startService(intent);
        // Exactly one service must run, so a started intent left over from earlier makes this
        // fail.
        assertEquals(1, Host.runStartedServices());
    }

    private List<String> column(String sql, String... args) {
        SQLiteDatabase db = BuildingsDatabase.getInstance(context).getReadableDatabase();
        // The args bind to the ? placeholders in order; plain queries pass none.
        Cursor c = db.rawQuery(sql, args);
        List<String> values = new CopyOnWriteArrayList<String>();
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        return values;
    }

    @Test
    public void refreshLoadsOneCompanysRoutesStopsAndLocationsWithIcons() {
        String companyId = Host.company("bedrock").getObjectId();
        start(DataService.REFRESH_BUILDING_DATA, companyId);
        Host.idleUntil(() -> results.contains(DataService.ALL_DATA_RECEIVED), 30000);

        // The locations loader also reports RETRIEVED_BUILDING_DATA_SUCCESSFULLY when it ends last.
        results.remove((Integer) DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY);
        // Once that code is removed, the order must be exactly running, then all received.
        assertEquals(Arrays.asList(DataService.STATUS_RUNNING, DataService.ALL_DATA_RECEIVED), results);
        // Sorting makes the comparison stable: the company has three routes.
        assertEquals(Arrays.asList("Gold Loop", "Green Line", "Red Line"), column("SELECT routeId FROM routes ORDER BY routeId"));
        assertEquals(Arrays.asList(companyId), column("SELECT DISTINCT companyId FROM routes"));
        // Riverwalk serves two routes and is still one stop.
        assertEquals(5, column("SELECT CommonName FROM locations WHERE companyId = ?", companyId).size());
        assertEquals(Arrays.asList("Bedrock Office", "Parking Garage"), column("SELECT CommonName FROM companylocations ORDER BY CommonName"));
        // UNION also removes duplicate names, so each icon file is checked once. length() is 0 for
        // a missing file, so a missing file fails too.
        for (String icon : column("SELECT routeIcon FROM routes UNION SELECT icon FROM locations UNION SELECT icon FROM companylocations")) {
            assertTrue(icon, new File(context.getFilesDir(), icon).length() > 0);
        }
        // getString returns null for SQL NULL, so any row without updatedAt shows up as a null
        // here.
        assertFalse(column("SELECT updatedAt FROM routes UNION SELECT updatedAt FROM locations UNION SELECT updatedAt FROM companylocations").contains(null));

        // Read back, each route and location carries its own icon file's image, scaled.
        for (Route route : new RoutesData(context).getAllRoutes(context)) {
            String icon = column("SELECT routeIcon FROM routes WHERE objectId = ?", route.getRouteId()).get(0);
            assertEquals(icon, scaledWidth(icon), ((BitmapDrawable) route.getRouteDrawable()).getBitmap().getWidth());
        }
        List<SpecialLocation> locations = new LocationsData(context).getAllLocations(context);
        locations.addAll(new CompanyLocationsData(context).getAllLocations(context));
        // Five stops plus two company locations make seven.
        assertEquals(7, locations.size());
        for (SpecialLocation location : locations) {
            String icon = location.getSpecialLocationIconFileName();
            assertEquals(icon, scaledWidth(icon), location.getLocationBitmap().getWidth());
        }
    }

    private int scaledWidth(String icon) {
        Bitmap image = BitmapFactory.decodeFile(new File(context.getFilesDir(), icon).getPath());
        // The file's width times scaledDensity, rounded. For example, a 32 px file at
        // scaledDensity 1.5 gives 48, and at 1.0 the widths match.
        return Math.round(image.getWidth() * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Test
    public void noNetworkIsAConnectionErrorAndAnotherCommandOnlyFinishes() {
        // A command other than refresh, here the success code reused as a command, only reports
        // running and then finished.
        start(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, null);
        Host.idleUntil(() -> results.size() == 2, 10000);
        assertEquals(Arrays.asList(DataService.STATUS_RUNNING, DataService.STATUS_FINISHED), results);

        results.clear();
        // The network is removed only now, so it affects the refresh and not the first part.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(DataService.REFRESH_BUILDING_DATA, "anyCompany");
        Host.idleUntil(() -> results.size() == 2, 10000);
        assertEquals(Arrays.asList(DataService.STATUS_RUNNING, DataService.STATUS_DATA_CONNECTION_ERROR), results);
    }

    @Test
    public void aFailedParseQueryReportsAnInitError() {
        // Parse is cleared and set up again with the real application id but another client key.
        // Its queries then fail, and the service must report an init error.
        ParseTestHelper.reset();
        Parse.initialize(new Parse.Configuration.Builder(context).applicationId(Environment.parseApplicationId)
                .clientKey("not-the-client-key").server(MyApplication.PARSE_SERVER_URL).build());
        start(DataService.REFRESH_BUILDING_DATA, "anyCompany");
        Host.idleUntil(() -> results.size() == 2, 20000);

        assertEquals(Arrays.asList(DataService.STATUS_RUNNING, DataService.STATUS_DATA_INIT_ERROR), results);
    }
}
