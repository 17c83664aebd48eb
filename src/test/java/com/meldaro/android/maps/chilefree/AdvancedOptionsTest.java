package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdvancedOptionsTest {

    @Before
    public void setUp() {
        TestData.prepareDevice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void importingAGpxFileAddsItsWaypoints() throws Exception {
        File gpx = SettingsTest.gpxFile();
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.import_waypoints).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(options).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(options).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("importfile", gpx.getAbsolutePath()));
        try (Cursor c = options.getContentResolver().query(POIProvider.WAYPOINT_URI, null, null, null, "NAME")) {
            assertEquals(2, c.getCount());
            c.moveToLast();
            assertEquals("Café", c.getString(1));
            assertEquals("good coffee", c.getString(2));
        }
        assertEquals("waypoints", shadowOf(options).getNextStartedActivity().getStringExtra("poiclass"));
    }

    @Test
    public void deletingAllMapViewsEmptiesTheirList() {
        MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "a", "", -33.44, -70.65, 15);
        MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "b", "", -33.44, -70.65, 16);
        AdvancedOptions options = Robolectric.buildActivity(AdvancedOptions.class).setup().get();
        options.findViewById(R.id.delete_mapviews).performClick();
        Intent list = shadowOf(options).getNextStartedActivity();
        POIListActivity mapViews = Robolectric.buildActivity(POIListActivity.class, list).setup().get();
        assertEquals(options.getString(R.string.nomapviews), PoiListTest.empty(mapViews));
    }
}
