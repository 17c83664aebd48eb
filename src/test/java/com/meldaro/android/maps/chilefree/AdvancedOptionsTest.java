/*
 * Robolectric tests that drive AdvancedOptions through its buttons. They cover importing a GPX
 * file through the picker result, how waypoints with a missing name or comment are stored, that
 * picking a file leaves an open map activity untouched, and that deleting map views empties their
 * list. Each test prepares the device and grants read-storage permission first, so the import
 * button starts the picker instead of asking for permission.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {

    @Before
    public void setUp() {
        TestData.prepareDevice();
        // Without this grant the click would request permission and no picker intent would be
        // started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void importingAGpxFileAddsItsWaypoints() throws Exception {
        File gpx = SettingsTest.gpxFile();
        // setup takes the activity through create, start and resume, so the button listeners are
        // in place.
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.import_waypoints).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), pick.intent.getComponent().getClassName());
        // Feeds a picker result straight back without showing the picker; only the importfile
        // extra is read.
        shadowOf(options).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("importfile", gpx.getAbsolutePath()));
        // Sorting by NAME gives the two waypoints a fixed order so the last row can be checked.
        try (Cursor c = options.getContentResolver().query(POIProvider.WAYPOINT_URI, null, null, null, "NAME")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            // Column 1 holds the name and column 2 the comment; the accented name checks that the
            // file's text arrives intact.
            assertEquals("Café", c.getString(1));
            assertEquals("good coffee", c.getString(2));
        }
        // The import ends by opening the waypoint list.
        assertEquals("waypoints", shadowOf(options).getNextStartedActivity().getStringExtra("poiclass"));
    }

    @Test
    public void aWaypointWithoutNameOrCommentTakesNoneFromTheOneBefore() throws Exception {
        File gpx = new File(RuntimeEnvironment.getApplication().getCacheDir(), "three.gpx");
        // Three waypoints: the first has only a comment, the second has both, the third has
        // neither. Each sits at a different latitude so that ordering by LAT tells them apart.
        Files.write(gpx.toPath(), ("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
                + "<wpt lat=\"-33.4390\" lon=\"-70.6500\"><cmt>first</cmt></wpt>"
                + "<wpt lat=\"-33.4400\" lon=\"-70.6510\"><name>Banco</name><cmt>money</cmt></wpt>"
                + "<wpt lat=\"-33.4410\" lon=\"-70.6520\"></wpt></gpx>").getBytes("UTF-8"));
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.import_waypoints).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(options).getNextStartedActivityForResult();
        shadowOf(options).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("importfile", gpx.getAbsolutePath()));
        // In ascending LAT order, -33.4410 (the third waypoint) comes first and -33.4390 (the
        // first) comes last.
        try (Cursor c = options.getContentResolver().query(POIProvider.WAYPOINT_URI, null, null, null, "LAT")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            // The third waypoint stores an empty name and comment rather than taking Banco and
            // money from the waypoint before it.
            assertEquals("", c.getString(1));
            assertEquals("", c.getString(2));
            c.moveToLast();
            // The first waypoint gets an empty name and keeps its own comment.
            assertEquals("", c.getString(1));
            assertEquals("first", c.getString(2));
        }
    }

    @Test
    public void pickingTheImportFileLeavesTheMapBehindAsItIs() throws Exception {
        TestData.installFiles(RuntimeEnvironment.getApplication());
        SettingsTest.gpxFile();
        ActivityController<MapView> map = MapViewTest.openMap(new Intent());
        MapView before = map.get();
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.import_waypoints).performClick();
        // pickWalk drives the picker that the click started and returns it; the picker has to
        // finish with RESULT_OK.
        FilePicker picker = SettingsTest.pickWalk(shadowOf(options).getNextStartedActivityForResult().intent);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // Runs pending main-thread work so that any effect of the result on other activities has
        // already happened.
        shadowOf(Looper.getMainLooper()).idle();
        // The same MapView instance is still current and alive, so the picker result did not
        // recreate or close the map.
        assertSame(before, map.get());
        assertFalse(before.isDestroyed());
    }

    @Test
    public void deletingAllMapViewsEmptiesTheirList() {
        // Two map views stored as new entries by passing NO_ID.
        MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "a", "", -33.44, -70.65, 15);
        MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "b", "", -33.44, -70.65, 16);
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.delete_mapviews).performClick();
        Intent list = shadowOf(options).getNextStartedActivity();
        POIListActivity mapViews = Robolectric.buildActivity(POIListActivity.class, list).setup().get();
        // After the deletion the list screen shows the nomapviews text, read by PoiListTest.empty.
        assertEquals(options.getString(R.string.nomapviews), PoiListTest.empty(mapViews));
    }
}
