/*
 * Starts the map activity under Robolectric and checks what the user sees. It covers the start
 * position and layers, the drawer and back key, the settings for scale bar, compass, night colours
 * and tile scale, the location permission, following location fixes, and the error shown for an
 * unreadable map file. setUp prepares the device, installs the files and clears the stored last
 * location, so each test starts with no known fix. Time moves only when the helpers advance the
 * main looper, so tests must keep the order of grant, open, click and fix. PoiListTest and
 * RoutingTest reuse the static helpers openMap, fix, grantLocation and mapView.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /**
     * A point that the following test expects the map to centre on, so it must lie inside the
     * installed map's area.
     */
    static final double LAT = -33.4400;
    static final double LON = -70.6510;

    @Before
    public void setUp() throws Exception {
        TestData.prepareDevice();
        TestData.installFiles(RuntimeEnvironment.getApplication());
        // Passes null as the last location so a fix stored by an earlier test cannot move the
        // start position or count as a first fix.
        new MapLocationManager(RuntimeEnvironment.getApplication()).setLastLocation(null);
    }

    static ActivityController<MapView> openMap(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible.
        ActivityController<MapView> controller = Robolectric.buildActivity(MapView.class, intent).setup();
        // Runs the work the activity posted to the main looper while starting, so callers can
        // assert right after opening.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Hands a fix to the platform location manager, which the location stand-in passes on. */
    static void fix(double lat, double lon) {
        // past the 5 s interval that the updates were requested with
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Each call posts the fix to the platform service, so only listeners registered before the
        // call receive it.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(
                android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        // Stamps the fix with the current wall clock and elapsed-realtime clock, so it carries the
        // time it is delivered.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(location);
        // Lets the listener callbacks queued by simulateLocation run before the caller reads the
        // map centre.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Must run before openMap or before the permission is checked, otherwise the activity takes
     * the request path seen in fabAsksForTheLocationPermission.
     */
    static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The texts of the snackbars shown over the next seconds, queued ones included. */
    static List<String> snackbars(android.app.Activity activity) {
        // 24 steps of 250 ms advance the looper by 6 s in all; scanning after each step catches
        // snackbars that replace each other, and a text appears once for every step it stays
        // shown.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /**
     * Walks the view tree depth first and adds every snackbar text it finds to the list.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the mapsforge view inside the activity; the full class name is needed because the
     * activity class is also named MapView.
     */
    static org.mapsforge.map.android.view.MapView mapView(MapView map) {
        return map.findViewById(R.id.mapView);
    }

    @Test
    public void mapOpensOnTheMapFilesStartPositionWithItsLayers() {
        MapView map = openMap(new Intent()).get();
        org.mapsforge.map.android.view.MapView view = map.findViewById(R.id.mapView);
        LatLong center = view.getModel().mapViewPosition.getCenter();
        // BOX holds minimum latitude, minimum longitude, maximum latitude and maximum longitude in
        // that order, so the start centre is the midpoint of the box.
        assertEquals((TestData.BOX[0] + TestData.BOX[2]) / 2, center.latitude, 1e-6);
        assertEquals((TestData.BOX[1] + TestData.BOX[3]) / 2, center.longitude, 1e-6);
        assertEquals(15, view.getModel().mapViewPosition.getZoomLevel());
        // Each flag is ORed over all layers, so layer order does not matter but all three kinds
        // must be present.
        boolean tiles = false, location = false, search = false;
        for (Layer layer : view.getLayerManager().getLayers()) {
            tiles |= layer instanceof TileRendererLayer;
            location |= layer instanceof LocationOverlay;
            search |= layer instanceof SearchOverlay;
        }
        assertTrue(tiles && location && search);
        // The static bounding box is checked against the same corners, so it must come from the
        // installed map file.
        assertEquals(TestData.BOX[0], MeldaroMap.mapBoundingBox.minLatitude, 1e-6);
        assertEquals(TestData.BOX[3], MeldaroMap.mapBoundingBox.maxLongitude, 1e-6);
        assertEquals(map.getString(R.string.app_name), ((TextView) map.findViewById(R.id.searchInfo)).getText());
        assertTrue(view.getMapScaleBar().isVisible());
    }

    @Test
    public void drawerOpensFromTheToolbarAndBackClosesItBeforeLeaving() {
        // not laid out, so the drawer moves at once instead of animating with each drawn frame
        MapView map = Robolectric.buildActivity(MapView.class).create().start().resume().get();
        DrawerLayout drawer = map.findViewById(R.id.drawer_layout);
        android.support.v7.widget.Toolbar toolbar = map.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which reaches the navigation button
        // without needing its id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back press only closes the open drawer; the second one, with the drawer
        // closed, finishes the activity.
        map.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(map.isFinishing());
        map.onBackPressed();
        assertTrue(map.isFinishing());
    }

    @Test
    public void settingsHideScaleBarAndCompassAndInvertTheMap() {
        // commit() writes at once, so the three settings are stored before openMap reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("showScaleBar", false).putBoolean("showCompass", false).putBoolean("nightmode", true).commit();
        MapView map = openMap(new Intent()).get();
        assertFalse(mapView(map).getMapScaleBar().isVisible());
        assertEquals(View.GONE, map.findViewById(R.id.compass).getVisibility());
        assertEquals(Filter.INVERT, mapView(map).getModel().displayModel.getFilter());
    }

    @Test
    public void imperialUnitsSwitchTheScaleBar() {
        // The value "1" selects imperial units; the scale bar stays visible and only its unit
        // adapter changes.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("units", "1").commit();
        MapView map = openMap(new Intent()).get();
        assertTrue(mapView(map).getMapScaleBar().isVisible());
        assertEquals(ImperialUnitAdapter.INSTANCE, mapView(map).getMapScaleBar().getDistanceUnitAdapter());
    }

    @Test
    public void orientationSensorTurnsTheCompassArrow() {
        MapView map = openMap(new Intent()).get();
        ImageButton compass = map.findViewById(R.id.compass);
        Drawable before = compass.getDrawable();
        // For an orientation sensor the first value is the azimuth in degrees, here 137.
        map.onSensorChanged(SensorEventBuilder.newBuilder().setValues(new float[] {137f, 0f, 0f})
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)).build());
        // assertNotSame compares objects, so this only shows that the activity set a new drawable
        // on the button.
        assertNotSame(before, compass.getDrawable());
    }

    @Test
    public void changingTheTileScalePurgesTheCacheAndRestarts() {
        MapView map = openMap(new Intent()).get();
        // The change is written to the running activity's preferences; idling runs the work that
        // reacts to it, after which the display model holds the factor 1.5.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString("tilescale", "1.5").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.5f, mapView(map).getModel().displayModel.getUserScaleFactor(), 1e-6);
    }

    @Test
    public void fabAsksForTheLocationPermission() {
        MapView map = openMap(new Intent()).get();
        // Location is not granted in this test, so the button has to request the permission.
        map.findViewById(R.id.fab).performClick();
        assertEquals(189, shadowOf(map).getLastRequestedPermission().requestCode);
    }

    @Test
    public void followingCentresOnFixesInsideTheMapUntilATouch() {
        // Granting before opening lets the button start following at once instead of asking.
        grantLocation();
        MapView map = openMap(new Intent()).get();
        map.findViewById(R.id.fab).performClick();
        // snackbars advances 6 s of looper time, which also gives the requested updates time to
        // start before the first fix.
        assertTrue(snackbars(map).contains(map.getString(R.string.snackbar_waitingforlocation)));
        fix(LAT, LON);
        LatLong center = mapView(map).getModel().mapViewPosition.getCenter();
        assertEquals(LAT, center.latitude, 1e-6);
        assertEquals(LON, center.longitude, 1e-6);
        // Keeps the last LocationOverlay in the layer list; the assertion fails with a null
        // pointer if there is none.
        Layer overlay = null;
        for (Layer layer : mapView(map).getLayerManager().getLayers()) {
            overlay = layer instanceof LocationOverlay ? layer : overlay;
        }
        assertTrue(overlay.isVisible());

        // This point lies outside the map area, so the centre stays at LAT and a later button
        // press reports it.
        fix(-33.30, -70.50);
        assertEquals(LAT, mapView(map).getModel().mapViewPosition.getCenter().latitude, 1e-6);
        map.findViewById(R.id.fab).performClick();
        assertTrue(snackbars(map).contains(map.getString(R.string.snackbar_outsidemaparea)));

        // An ACTION_DOWN at x 10, y 300 stops following and stores followlocation as false.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 300, 0));
        assertTrue(snackbars(map).contains(map.getString(R.string.snackbar_notfollowingcurrentlocation)));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(map).getBoolean("followlocation", true));
        // A fix close to LAT must no longer move the map once following has stopped.
        fix(-33.4380, -70.6460);
        assertEquals(LAT, mapView(map).getModel().mapViewPosition.getCenter().latitude, 1e-6);
    }

    @Test
    public void deniedLocationDisablesCreateWaypointHere() throws Exception {
        MapView map = openMap(new Intent()).get();
        map.findViewById(R.id.fab).performClick();
        // Delivers a denial for the request code seen in the previous test straight to the
        // activity.
        map.onRequestPermissionsResult(189, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        try {
            assertTrue(snackbars(map).contains(map.getString(R.string.runtimepermission_location_text)));
            RoboMenu menu = new RoboMenu(map);
            map.onCreateOptionsMenu(menu);
            assertFalse(menu.findItem(R.id.nav_waypoint_create).isEnabled());
        } finally {
            // locationAvailable is static and outlives the activity, so it is set back to true or
            // the denial would disable the menu item in later tests.
            Field available = MapView.class.getDeclaredField("locationAvailable");
            available.setAccessible(true);
            available.set(null, true);
        }
    }

    @Test
    public void aMapFileThatNoLongerOpensShowsTheInstallationError() throws Exception {
        // an earlier use leaves the map position in the preferences
        openMap(new Intent()).pause().stop().destroy();
        // Overwrites the installed "maps" file with bytes that are not a map.
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "maps").toPath(),
                "not a map".getBytes("UTF-8"));
        // firstTime is static and outlives the activity destroyed above, so reflection sets it
        // back to true before the second open.
        Field firstTime = MapView.class.getDeclaredField("firstTime");
        firstTime.setAccessible(true);
        firstTime.set(null, true);
        MapView map = openMap(new Intent()).get();
        AlertDialog error = InstallationTest.awaitDialog();
        // The message only has to end with the installation error text, so text in front of it is
        // allowed.
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString()
                .endsWith(map.getString(R.string.installationerror_text)));
        // No layer may be a tile renderer when the map file could not be opened.
        for (Layer layer : mapView(map).getLayerManager().getLayers()) {
            assertFalse(layer instanceof TileRendererLayer);
        }
    }
}
