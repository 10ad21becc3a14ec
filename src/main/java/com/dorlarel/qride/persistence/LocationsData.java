/*
 * Mirrors a company's Parse locations into the local SQLite locations table and reads them back as
 * SpecialLocation objects with icons scaled to the screen. initializeLocationsTable queries Parse
 * in the background, keeps only locations whose routeIds name one of the given routes, and hands
 * them to insertRecords. insertRecords clears the table, downloads each icon into app-private
 * storage and stores the file name. The reading methods query the table, load each row's icon
 * through getBitmapForLocation and scale it by screen density. Every database access holds
 * BuildingsDatabase.sDataLock, and outcomes reach the caller as DataService status codes through
 * the ResultReceiver.
 */
package com.dorlarel.qride.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.model.LatLng;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.dorlarel.qride.data.Route;
import com.dorlarel.qride.data.SpecialLocation;
import com.dorlarel.qride.services.DataService;
import com.dorlarel.qride.util.HydraLogger;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class LocationsData extends DataLoaded {
    /**
     * COMMON_NAME, LATITUDE, LONGITUDE, ROUTE_IDS, ICON, ACTIVE, BUILDING and FLOOR are read from
     * ParseObjects and reused unchanged as SQLite column names; ICON_AVAILABLE, COMPANY_ID and
     * UPDATED_AT are written only as columns.
     */
    public static final String COMMON_NAME = "CommonName";
    public static final String LATITUDE = "locationLat";
    public static final String LONGITUDE = "locationLon";
    public static final String ROUTE_IDS = "routeIds";
    public static final String ICON = "icon";
    public static final String ICON_AVAILABLE = "iconAvailable";
    public static final String FLOOR = "floor";
    /**
     * TABLE_NAME is the local SQLite table, while PARSE_LOCATIONS_TABLE is the Parse class that is
     * queried.
     */
    public static final String TABLE_NAME = "locations";
    public static final String PARSE_LOCATIONS_TABLE = "Locations";
    public static final String ACTIVE = "active";
    public static final String BUILDING = "building";
    public static final String SQLITE_ID = "sqliteId";
    public static final String OBJECT_ID = "objectId";
    public static final String COMPANY_ID = "companyId";
    public static final String UPDATED_AT = "updatedAt";
    /**
     * Static, so every instance shares it; dataLoaded sets it true after a finished insert or
     * update, and nothing in this class sets it back to false.
     */
    public static boolean dataLoaded = false;
    private static final String TAG = "LocationsData";
    private Context context;
    /**
     * Set by initializeLocationsTable before the Parse query starts, and written into each row's
     * COMPANY_ID by insertRecords, so insertRecords must run after it has been set.
     */
    String mCompanyId;

    public LocationsData(Context context) {
        this.context = context;
    }

    @Override
    public void onDataLoaded() {

    }

    @Override
    public void onDataFailed() {

    }

    /**
     * Returns at once; the Parse callback later either passes the matching locations to
     * insertRecords or sends STATUS_DATA_INIT_ERROR.
     */
    public void initializeLocationsTable(final ResultReceiver receiver,
                                         final ArrayList<Route> routesFound,
                                         final String companyId) {
        // Save for later
        mCompanyId = companyId;

        // Get our current company
        ParseQuery<ParseObject> companyQuery = new ParseQuery<>("Company");
        companyQuery.whereEqualTo("objectId", companyId);
        // The inner Company query restricts the results to locations whose company pointer has the
        // given objectId.
        ParseQuery<ParseObject> query = new ParseQuery<>(
                PARSE_LOCATIONS_TABLE);
        query.whereMatchesQuery("company", companyQuery);

        // Only locations with associated routes are needed
        query.whereExists(ROUTE_IDS);

    //  Pull down from Parse
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    List<ParseObject> toInsert = new ArrayList<ParseObject>();
                    // Every route is compared with every routeIds element of every result, so the
                    // work grows as routes × results × ids. toInsert keeps the order of first
                    // match: with routes [A, B] and a location listing [B, A], it is added while r
                    // is A.
                    for (Route r : routesFound) {
                        for (ParseObject o : results) {
                            if (o.has(ROUTE_IDS)) {
                                JSONArray arr = o.getJSONArray(ROUTE_IDS);
                                if (arr != null) {
                                    for (int i = 0; i < arr.length(); i++) {
                                        try {
                                            // Each route id is compared with each element using
                                            // equals. An element only matches if it is a string
                                            // equal to the id. A location on several of the
                                            // routes is still inserted once.
                                            if (r.getRouteId().equals(arr.get(i)) && !toInsert.contains(o)) {
                                                toInsert.add(o);
                                            }

                                        } catch (JSONException exception) {
                                            // A bad element is only logged, and matching goes on
                                            // with the next element.
                                            exception.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs even when nothing matched, and an empty list still deletes every
                    // existing row in insertRecords.
                    insertRecords(toInsert, receiver);
                    return;
                }
                else{
                    // This means there was an error
                HydraLogger.d(TAG, "Error initializing database: "
                        + e.getMessage());
                // On a query error the table is not touched, so the rows from the previous load
                // remain.
                receiver.send(DataService.STATUS_DATA_INIT_ERROR, Bundle.EMPTY);
        }
        }
        });
    }

    /**
     * Returns null when no row or no icon file is stored for the location's objectId, or when the
     * bytes cannot be decoded as an image.
     */
    public Bitmap getBitmapForLocation(
            SpecialLocation location) {
        Bitmap b = null;

        byte[] blob = getImageForLocation(location);
        if (blob != null) {
            b = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        } else {
            System.out.println(location);
        }
        return b;
    }

    private byte[] getImageForLocation(
            SpecialLocation location) {
        byte[] icon = null;
        BuildingsDatabase database = BuildingsDatabase.getInstance(context);

        // Java monitors are reentrant, so getAllLocations can reach this block while it already
        // holds the same lock.
        synchronized (BuildingsDatabase.sDataLock) {
            SQLiteDatabase db = database.getReadableDatabase();
            // Selection columns
            String[] projection = {ICON};
            // Selection criteria
            String selection = OBJECT_ID + " = ?";
            String[] selectionArgs = {String.valueOf(location.getObjectId())};

            Cursor c = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null,
                    null);
            // If several rows share the objectId, the last one read wins. ICON holds the name of
            // the icon file that insertRecords saved.
            while (c.moveToNext()) {
                icon = readIconFile(context, c.getString(c.getColumnIndex(ICON)));
            }
            // The database stays open: getAllLocations calls this while its own cursor reads it.
            c.close();
        }
        return icon;
    }

    /**
     * Replaces the table instead of merging. Every row is deleted first, then each location is
     * inserted, with its icon downloaded before the row is written.
     */
    private void insertRecords(List<ParseObject> locations, ResultReceiver receiver) {
        HydraLogger.d(TAG, "Retrieved " + locations.size()
                + " routes");
        // Store in db
        BuildingsDatabase database = BuildingsDatabase
                .getInstance(context);

        synchronized (BuildingsDatabase.sDataLock) {
            SQLiteDatabase db = database.getWritableDatabase();

            // For now, just delete all records and reinsert.
            db.delete(TABLE_NAME, null, null);

            // Insert all Parse locations into SQLite table
            for (ParseObject location : locations) {
                String objectId = location.getObjectId();
                String commonName = location.getString(COMMON_NAME);
                double latitude = location.getDouble(LATITUDE);
                double longitude = location.getDouble(LONGITUDE);
                JSONArray routeIds = location.getJSONArray(ROUTE_IDS);
                // String.valueOf gives the Date's toString text, or the string "null" when the
                // object has no updatedAt.
                String updatedAt = String.valueOf(location.getUpdatedAt());
                // Only the presence of a ParseFile under ICON decides iconAvailable; whether the
                // download later succeeds does not change it.
                ParseFile iconFile = (ParseFile) location.get(ICON);
                int iconAvailable = 0;

                if (iconFile != null) {
                    iconAvailable = 1;
                }
                            // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();

                values.put(OBJECT_ID, objectId);
                values.put(UPDATED_AT, updatedAt);
                values.put(COMMON_NAME, commonName);
                values.put(LATITUDE, latitude);
                values.put(LONGITUDE, longitude);
                if (routeIds != null) {
                    // Stored as the array's JSON text, e.g. ["r1","r2"], which getAllLocations
                    // parses back into a list of strings. When routeIds is missing the column is
                    // left out of the insert.
                    values.put(ROUTE_IDS, routeIds.toString());
                }
                values.put(ICON_AVAILABLE, iconAvailable);
                values.put(COMPANY_ID, mCompanyId);

                // Insert the new row
                try {
                    HydraLogger.i(TAG, "Inserted location: " + objectId);
                    // iconAvailable stays 1 even when getImageFromParse comes back with null.
                    if (iconAvailable == 1) {
                        // ICON stores the file name returned here, not the image bytes. It is null
                        // when the download or the write fails.
                        String iconPath = getImageFromParse(objectId,
                                iconFile, context);
                        values.put(ICON, iconPath);
                    }
                    // insertOrThrow throws SQLException on a failed insert instead of returning
                    // -1, which lets the catch below end the whole load.
                    db.insertOrThrow(TABLE_NAME, null, values);

                } catch (SQLException e) {
                    // The load stops at the first failed row: earlier rows stay, the old contents
                    // are already deleted, and neither the preference flag nor dataLoaded is set.
                    db.close();
                    HydraLogger.d(TAG, "Error initializing database: "
                            + e.getMessage());
                    receiver.send(DataService.STATUS_DATA_INIT_ERROR, Bundle.EMPTY);
                    return;
                }

            }
            db.close();
        }
        // The flag is set only after every row has been inserted.
        SharedPreferences sp = context.getSharedPreferences(
                "sharedPrefs", Context.MODE_PRIVATE);
        // routesInitKey is set true in the private "sharedPrefs" file; apply writes it
        // asynchronously.
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("routesInitKey", true);
        editor.apply();
        dataLoaded();
        // Success is sent, and setLastUpdatedDate run, only when BuildingsDatabase reports every
        // table updated; otherwise this method sends nothing on success.
        if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
            receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
            database.setLastUpdatedDate();
        }
    }

    /**
     * Upserts by objectId instead of clearing the table: a location is updated when a row with its
     * objectId exists and inserted otherwise. It writes ACTIVE, BUILDING and FLOOR rather than the
     * name, coordinate and route columns that insertRecords fills.
     */
    private void updateRecords(List<ParseObject> locations, ResultReceiver receiver) {
        int count = locations.size();

        HydraLogger.d(TAG, "Retrieved " + count
                + " updated floors");
        // An empty result still counts as a finished load and can report success.
        if (count == 0) {
            // No new records retrieved from Parse
            dataLoaded();
            BuildingsDatabase database = BuildingsDatabase
                    .getInstance(context);
            if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
                receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
                database.setLastUpdatedDate();
            }
            return;
        }
        // Store in db
        BuildingsDatabase database = BuildingsDatabase
                .getInstance(context);

        synchronized (BuildingsDatabase.sDataLock) {
            SQLiteDatabase db = database.getWritableDatabase();

            // Insert all Parse locations into SQLite table
            for (ParseObject location : locations) {
                String objectId = location.getObjectId();
                boolean active = location.getBoolean(ACTIVE);
                int activeInt;
                // The boolean is stored as 1 or 0 because SQLite has no boolean column type.
                if (active) {
                    activeInt = 1;
                } else {
                    activeInt = 0;
                }
                String building = location.getString(BUILDING);
                String floor = location.getString(FLOOR);
                ParseFile iconFile = (ParseFile) location.get(ICON);
                int iconAvailable = 0;
                if (iconFile != null) {
                    iconAvailable = 1;
                }
                byte[] iconImage = null;

                // Create a new map of values, where column names are the keys
                ContentValues values = new ContentValues();
                values.put(OBJECT_ID, objectId);
                values.put(ACTIVE, activeInt);
                values.put(BUILDING, building);
                values.put(FLOOR, floor);
                // iconImage is always null here, so both an update and an insert write null
                // into ICON.
                values.put(ICON, iconImage);
                values.put(ICON_AVAILABLE, iconAvailable);

                String selection = "objectId" + " = ?";
                String[] selectionArgs = {String.valueOf(objectId)};

                // The cursor only tests whether a row with this objectId exists; none of its
                // columns are read.
                Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null,
                        null);

                if (c.moveToNext()) {
                    // update matches every row carrying this objectId, so all of them are
                    // overwritten with the same values.
                    db.update(TABLE_NAME, values, selection, selectionArgs);
                } else {
                    try {
                        db.insertOrThrow(TABLE_NAME, null, values);
                    } catch (SQLException e) {
                        db.close();
                        HydraLogger.d(TAG, "Error updating database: "
                                + e.getMessage());
                        // An insert failure ends the loop with STATUS_DATA_UPDATE_ERROR; rows
                        // already updated or inserted in this call stay changed.
                        receiver.send(DataService.STATUS_DATA_UPDATE_ERROR, Bundle.EMPTY);
                        return;
                    }
                }
            }

            db.close();
        }
        dataLoaded();
        if (BuildingsDatabase.allTablesHaveBeenUpdated()) {
            receiver.send(DataService.RETRIEVED_BUILDING_DATA_SUCCESSFULLY, Bundle.EMPTY);
            database.setLastUpdatedDate();
        }
    }

    /**
     * Sets the shared static flag first, then calls the onDataLoaded hook, which is empty in this
     * class.
     */
    private void dataLoaded() {
        dataLoaded = true;
        onDataLoaded();
    }

    /**
     * Stores the file in app-private storage under the ParseFile's name. locationObjectId is used
     * only in the log message.
     */
    private String getImageFromParse(String locationObjectId,
                                     ParseFile parseFile, Context ctx) {
        String imagePath = null;
        // fileList returns the names in the app's private files directory. A match on the
        // ParseFile name reuses that file with no download, so two icons with the same name share
        // one file.
        String[] files = ctx.fileList();
        boolean contains = false;
        for (int i = 0; i < files.length; i++) {
            if (files[i].equals(parseFile.getName()))
                contains = true;
        }
        // If file doesn't exist, pull from Parse
        if (contains) {
            imagePath = parseFile.getName();
        } else {
            try {
                // getData is the synchronous download, so this call blocks until the bytes arrive
                // or a ParseException is thrown.
                byte[] data = parseFile.getData();

                // Null or empty data is only logged, and imagePath stays null.
                if (data != null && data.length > 0) {
                    String filename = parseFile.getName();
                    try (FileOutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE)) {

                        out.write(data);
                        // The name is returned only once the file is written whole.
                        imagePath = parseFile.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file would be taken for the icon on the next load.
                        ctx.deleteFile(filename);
                        imagePath = null;
                    }
                } else {
                    HydraLogger.i(TAG,
                            "Error retrieving route image: companyId = " + locationObjectId
                                    + ", image size = " + (data == null ? 0 : data.length));
                }
            } catch (ParseException e1) {
                // A ParseException or a failed write leaves imagePath null, and that null is what
                // gets stored in ICON.
                e1.printStackTrace();
            }

        }
        return imagePath;
    }

    /**
     * Reads every row regardless of company. For each row it builds a SpecialLocation and then
     * queries the table again through getBitmapForLocation, so n rows cost n+1 queries while the
     * outer cursor stays open under the same lock.
     */
    public ArrayList<SpecialLocation> getAllLocations(Context context) {

        ArrayList<SpecialLocation> locations = new ArrayList<SpecialLocation>();
        BuildingsDatabase database = BuildingsDatabase.getInstance(context);
        synchronized (BuildingsDatabase.sDataLock) {
            SQLiteDatabase db = database.getReadableDatabase();
            String[] projection = {OBJECT_ID, LATITUDE, LONGITUDE, COMMON_NAME, ROUTE_IDS, ICON};
            Cursor c = db.query(TABLE_NAME, projection, null, null, null, null, null);
            double latitude;
            double longitude;
            String commonName;
            String image = "";
            String routeIDs = null;
            String objectID = "";
            while (c.moveToNext()) {
                objectID = c.getString(c.getColumnIndex(OBJECT_ID));
                latitude = c.getDouble(c.getColumnIndex(LATITUDE));
                longitude = c.getDouble(c.getColumnIndex(LONGITUDE));
                commonName = c.getString(c.getColumnIndex(COMMON_NAME));
                image = c.getString(c.getColumnIndex(ICON));
                routeIDs = c.getString(c.getColumnIndex(ROUTE_IDS));

                ArrayList<String> ids = new ArrayList<String>();
                if (routeIDs != null) {
                    try {
                        // A malformed string fails in the JSONArray constructor and leaves ids
                        // empty; numeric elements are kept as text, e.g. 5 becomes "5".
                        JSONArray arr = new JSONArray(routeIDs);
                        for (int i = 0; i < arr.length(); i++) {
                            ids.add(arr.get(i).toString());
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                // image is the stored ICON file name, or null when no icon was saved for the row.
                SpecialLocation location = new SpecialLocation(new LatLng(latitude, longitude), commonName, objectID, ids, image, context);
                // Scale the bitmap based on screen density
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Bitmap tempBit = getBitmapForLocation(location);
                if ( tempBit != null ){
                    int iwidth = tempBit.getWidth();
                    int iheight = tempBit.getHeight();

                    // calculate our scale factor
                    float scaleWidth = metrics.scaledDensity;
                    // Both axes use the same factor, so the aspect ratio is kept: with
                    // scaledDensity 2.0 a 48×48 icon becomes 96×96. scaledDensity also changes
                    // with the user's font size setting.
                    float scaleHeight = metrics.scaledDensity;

                    // create a matrix for resizing
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);

                    // resize the bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(tempBit, 0, 0, iwidth, iheight, matrix, true);
                    location.setLocationBitmap(resizedBitmap);
                }
                locations.add(location);
            }
            c.close();
            db.close();
        }
        return locations;

    }

    /**
     * Same as the one-argument form, but limited to rows whose COMPANY_ID appears in
     * commaSeparated.
     */
    public ArrayList<SpecialLocation> getAllLocations(Context context, String commaSeparated) {

        ArrayList<SpecialLocation> locations = new ArrayList<SpecialLocation>();
        BuildingsDatabase database = BuildingsDatabase.getInstance(context);
        synchronized (BuildingsDatabase.sDataLock) {
            SQLiteDatabase db = database.getReadableDatabase();

            String[] projection = {OBJECT_ID, LATITUDE, LONGITUDE, COMMON_NAME, ROUTE_IDS, ICON};
            // commaSeparated is pasted into the SQL as written, so it must already be a list of
            // SQL literals such as 'c1','c2'; bare words would be read as column names.
            String mSelectionClause = COMPANY_ID + " IN (" + commaSeparated + ")";
            Cursor c = db.query(TABLE_NAME, projection, mSelectionClause, null, null, null, null);

            double latitude;
            double longitude;
            String commonName;
            String image = "";
            String routeIDs = null;
            String objectId = "";
            // Row mapping and icon scaling repeat the one-argument getAllLocations, so a change to
            // one needs the same change here.
            while (c.moveToNext()) {
                objectId = c.getString(c.getColumnIndex(OBJECT_ID));
                latitude = c.getDouble(c.getColumnIndex(LATITUDE));
                longitude = c.getDouble(c.getColumnIndex(LONGITUDE));
                commonName = c.getString(c.getColumnIndex(COMMON_NAME));
                image = c.getString(c.getColumnIndex(ICON));
                routeIDs = c.getString(c.getColumnIndex(ROUTE_IDS));

                ArrayList<String> ids = new ArrayList<String>();
                if (routeIDs != null) {
                    try {
                        JSONArray arr = new JSONArray(routeIDs);
                        for (int i = 0; i < arr.length(); i++) {
                            ids.add(arr.get(i).toString());
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }

                SpecialLocation location = new SpecialLocation(new LatLng(latitude, longitude), commonName, objectId, ids, image, context);
                // Scale the bitmap based on screen density
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                Bitmap tempBit = getBitmapForLocation(location);
                if ( tempBit != null ){
                    int iwidth = tempBit.getWidth();
                    int iheight = tempBit.getHeight();

                    // calculate our scale factor
                    float scaleWidth = metrics.scaledDensity;
                    float scaleHeight = metrics.scaledDensity;

                    // create a matrix for resizing
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleHeight);

                    // resize the bitmap
                    Bitmap resizedBitmap = Bitmap.createBitmap(tempBit, 0, 0, iwidth, iheight, matrix, true);
                    location.setLocationBitmap(resizedBitmap);
                }
                locations.add(location);
            }
            c.close();
            db.close();
        }

        return locations;
    }
}
