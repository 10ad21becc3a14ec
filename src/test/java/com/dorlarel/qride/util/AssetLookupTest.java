/*
 * Checks the asset-backed look-ups in BusUtils and BuildingUtils against the test assets. The bus
 * test sets the package name first, and its icon map is compared with R.drawable ids. Results go
 * into sorted collections, so each set is checked with one string comparison whatever order the
 * assets give.
 */
package com.dorlarel.qride.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dorlarel.qride.Host;
import com.dorlarel.qride.R;
import com.dorlarel.qride.data.BannerAd;
import com.dorlarel.qride.data.Building;
import com.dorlarel.qride.data.NotificationRange;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/** The asset look-ups, with the context that MyApplication hands them at start. */
@RunWith(RobolectricTestRunner.class)
public class AssetLookupTest {

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void busLookupsReadNamesAndIconsFromTheAssets() {
        BusUtils.setPackageName(RuntimeEnvironment.getApplication().getPackageName());

        assertEquals(Arrays.asList("A", "B", "C"), BusUtils.retrieveBusNames());
        assertEquals("Blue Loop", BusUtils.retrieveFullRouteNameFromShortRouteName("B"));
        // The look-up only goes from short key to full name: a full name used as a key gives null,
        // and so does the unknown key Z in the icon check below.
        assertNull(BusUtils.retrieveFullRouteNameFromShortRouteName("Blue Loop"));
        assertEquals("bus_crimson", BusUtils.retrieveIconNameFromKey("C"));
        assertNull(BusUtils.retrieveIconNameFromKey("Z"));
        Map<String, Integer> icons = new HashMap<String, Integer>();
        icons.put("Aqua Line", R.drawable.bus_aqua);
        icons.put("Blue Loop", R.drawable.bus_blue);
        icons.put("Crimson Express", R.drawable.bus_crimson);
        // Each full name maps to a drawable id, for example Crimson Express to bus_crimson.
        assertEquals(icons, BusUtils.retrieveBusFullNamesAndIconResourceIds());

        // The TreeSet sorts the URLs, so the expected string does not depend on the order of the
        // ads.
        TreeSet<String> adUrls = new TreeSet<String>();
        for (BannerAd ad : BusUtils.retrieveBannerAds()) {
            assertNotNull(ad.getmAdImage());
            adUrls.add(ad.getmAdURL().toString());
        }
        assertEquals("[http://www.example.com/night-owl, http://www.example.com/ride-free]", adUrls.toString());
    }

    @Test
    public void buildingLookupsParseCoordinatesAndRanges() {
        Map<String, String> buildings = new TreeMap<String, String>();
        for (Building building : BuildingUtils.retrieveBuildings()) {
            buildings.put(building.getName(), building.getLatitude() + "," + building.getLongitude());
        }
        // The TreeMap orders entries by building name, and each value is latitude and longitude
        // joined by a comma.
        assertEquals("{Chase Tower=42.3316,-83.0466, Main Street Garage=42.3349,-83.0497, Riverfront Center=42.3293,-83.0398}", buildings.toString());

        Map<String, Float> ranges = new TreeMap<String, Float>();
        for (NotificationRange range : BuildingUtils.retrieveNotificationRanges()) {
            ranges.put(range.getmRange(), range.getmMileMultiplier());
        }
        // Each range name maps to its mile multiplier, for example Quarter Mile to 0.25.
        assertEquals("{Half Mile=0.5, One Mile=1.0, Quarter Mile=0.25}", ranges.toString());
    }
}
