/*
 * Drives the app the way a rider would inside Robolectric, and reports what each screen shows.
 * launch() gets the launcher activity from the package manager, types a ride code and clicks
 * through. It then waits for the map activity and keeps it polling for a set time. show() prints
 * the action bar and walks the content view through print(), then renders the decor view to a PNG.
 * print() recurses depth first over the visible views. It describes marker views and route-menu
 * rows from their tag or list item instead of descending into them.
 */
package com.dorlarel.qride;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlarel.qride.data.Route;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app in its host as a rider does: the launcher activity, the ride code typed in
 * (system property qride.rideCode, default "bedrock"), then the map for some seconds of live
 * shuttles. Prints what each screen shows and saves its picture under target/. Not a test: run
 * it with `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @After
    public void reset() {
        Host.reset();
    }

    @Test
    public void launch() throws Exception {
        // The launcher class is read from the launch intent's component rather than named in code,
        // so the run starts wherever the manifest says the app starts. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity spotlight = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        ((EditText) spotlight.findViewById(R.id.rideCode)).setText(System.getProperty("qride.rideCode", "bedrock"));
        // The screen is shown after the code is typed and before the click, so the picture has the
        // filled-in field.
        show("ride-code", spotlight);
        spotlight.findViewById(R.id.rideCodeButton).performClick();

        // Waits up to 30 s of wall-clock time, not host time. Each pass runs the started services,
        // advances the host 50 ms and takes the next started activity. The ride code screen starts
        // the map only after its data refresh service has run, so services must be run inside the
        // loop.
        Intent next = null;
        long end = System.currentTimeMillis() + 30000;
        while (next == null && System.currentTimeMillis() < end) {
            Host.runStartedServices();
            Host.idleFor(50);
            next = shadowOf(spotlight).getNextStartedActivity();
        }
        // A missing activity after 30 s means the code was refused or the load failed, and the
        // latest toast gives the message; the map part is then skipped.
        if (next == null) {
            System.out.println("Ride code screen stayed; last message: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        // The map is built from the intent the ride code screen started, so it gets that screen's
        // company extras. The 500 ms idle lets its posted work run before the check box is read.
        BusMapActivity map = Robolectric.buildActivity(BusMapActivity.class, next).setup().get();
        Host.idleFor(500);
        CheckBox selectAll = map.findViewById(R.id.checkBoxSelectAll);
        // An unchecked Select All stands for a first visit. The menu is shown before ticking so
        // that state is recorded, and clicking the home item closes the menu.
        if (!selectAll.isChecked()) {
            System.out.println("First visit: the route menu is open with every route off; ticking Select All and closing the menu.");
            show("route-menu", map);
            selectAll.performClick();
            shadowOf(map).clickMenuItem(android.R.id.home);
        }
        // The run length comes from the long property qride.mapSeconds, default 15; for example,
        // -Dqride.mapSeconds=5 gives 5000 ms. Each pass runs started services so that the bus
        // polling gets its turn, then advances the host 100 ms.
        end = System.currentTimeMillis() + Long.getLong("qride.mapSeconds", 15) * 1000;
        while (System.currentTimeMillis() < end) {
            Host.runStartedServices();
            Host.idleFor(100);
        }
        show("map", map);
    }

    private static void show(String name, Activity activity) throws IOException {
        System.out.println("== " + name + " screen (" + activity.getClass().getSimpleName() + ") ==");
        // The title is printed only when the action bar's display options include it.
        if ((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0) {
            System.out.println("action bar title: " + activity.getTitle());
        }
        // The options menu may still be null, and the loop guard then prints no items.
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("action bar: " + menu.getItem(i).getTitle());
        }
        // Only the content frame is walked, so the action bar's own views are not printed a second
        // time.
        print(activity.findViewById(android.R.id.content));
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap throws on a zero width or
        // height, so the activity must have been set up first.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The host draws no frames by itself: a first frame, at the frame clock's time, starts
        // the view animations, and the picture is the frame a second later.
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(picture));
        Host.idleFor(1000);
        // The second draw, one host second later, overwrites the first in the same bitmap, so only
        // the later frame is saved.
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and target/ must exist. Each screen name
        // gives its own file, such as target/map.png, and a rerun overwrites it.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // A view that is not visible ends its branch, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getTag() instanceof Marker) {
            Marker marker = (Marker) view.getTag();
            System.out.println("marker: " + marker.getTitle().replace('\n', ' ') + " at " + marker.getPosition());
            return;
        }
        // Every direct child of a ListView is read as a route-menu row. Its adapter item is cast
        // to Route, so this relies on every visible list holding Route items.
        if (view.getParent() instanceof ListView) {
            ListView list = (ListView) view.getParent();
            Route route = (Route) list.getItemAtPosition(list.getPositionForView(view));
            System.out.println("route menu: " + route.getRouteName() + (route.getEnabled() ? " (on)" : " (off)"));
            return;
        }
        // A text view with neither text nor hint prints nothing. An empty one that has a hint
        // prints the hint, marked "(hint)".
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0 || text.getHint() != null) {
                System.out.println(view.getClass().getSimpleName() + ": " + (text.getText().length() > 0 ? text.getText() : "(hint) " + text.getHint()));
            }
        }
        // Children are visited in index order, so the output follows the layout, depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
