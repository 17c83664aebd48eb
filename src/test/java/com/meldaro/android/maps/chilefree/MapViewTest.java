package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    static final double LAT = -33.4400;
    static final double LON = -70.6510;

    @Before
    public void setUp() throws Exception {
        TestData.prepareDevice();
        TestData.installFiles(RuntimeEnvironment.getApplication());
        new MapLocationManager(RuntimeEnvironment.getApplication()).setLastLocation(null);
    }

    static ActivityController<MapView> openMap(Intent intent) {
        ActivityController<MapView> controller = Robolectric.buildActivity(MapView.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands a fix to the platform location manager, which the location stand-in passes on. */
    static void fix(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static String snackbarText(MapView map) {
        View text = map.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    @Test
    public void mapOpensOnTheMapFilesStartPositionWithItsLayers() {
        MapView map = openMap(new Intent()).get();
        org.mapsforge.map.android.view.MapView view = map.findViewById(R.id.mapView);
        LatLong center = view.getModel().mapViewPosition.getCenter();
        assertEquals((TestData.BOX[0] + TestData.BOX[2]) / 2, center.latitude, 1e-6);
        assertEquals((TestData.BOX[1] + TestData.BOX[3]) / 2, center.longitude, 1e-6);
        assertEquals(15, view.getModel().mapViewPosition.getZoomLevel());
        boolean tiles = false, location = false, search = false;
        for (Layer layer : view.getLayerManager().getLayers()) {
            tiles |= layer instanceof TileRendererLayer;
            location |= layer instanceof LocationOverlay;
            search |= layer instanceof SearchOverlay;
        }
        assertTrue(tiles && location && search);
        assertEquals(TestData.BOX[0], MeldaroMap.mapBoundingBox.minLatitude, 1e-6);
        assertEquals(TestData.BOX[3], MeldaroMap.mapBoundingBox.maxLongitude, 1e-6);
        assertEquals(map.getString(R.string.app_name), ((TextView) map.findViewById(R.id.searchInfo)).getText());
        assertTrue(view.getMapScaleBar().isVisible());
    }
}
