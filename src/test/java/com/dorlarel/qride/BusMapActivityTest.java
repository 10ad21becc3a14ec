package com.dorlarel.qride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import com.parse.ParseTestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BusMapActivityTest {
    @After
    public void resetParse() {
        ParseTestHelper.reset();
    }

    @Test
    public void comesUpWithRouteMenuLegendAndMap() {
        BusMapActivity activity = Robolectric.buildActivity(BusMapActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = activity.findViewById(R.id.listView1);
        assertEquals(0, list.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.legend));
        assertNotNull(activity.getFragmentManager().findFragmentById(R.id.map).getView());
        activity.finish();
    }
}
