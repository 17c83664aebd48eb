/*
 * Robolectric tests of waypoints and saved map views across the map screen, the detail screens and
 * the POI list. The helpers type() fills a text field, count() counts a provider's rows, and
 * started() returns the next started activity's class while handing its intent back through a
 * one-element array. The tests create points from the drawer, the toolbar and a long press, check
 * stored coordinates, and check the messages for coordinates that are invalid or outside the map.
 * They also save, show, restore and delete map views. setUp() clears the last known location, so a
 * test only sees a fix it sets itself.
 */
package com.meldaro.android.maps.chilefree;

import static com.meldaro.android.maps.chilefree.MapViewTest.LAT;
import static com.meldaro.android.maps.chilefree.MapViewTest.LON;
import static com.meldaro.android.maps.chilefree.MapViewTest.openMap;
import static com.meldaro.android.maps.chilefree.MapViewTest.snackbars;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Several tests open the map first. The map's bounding box, TestData.BOX, decides which points
 * count as outside the map area.
 */
@RunWith(RobolectricTestRunner.class)
public class WaypointTest {

    @Before
    public void setUp() throws Exception {
        TestData.prepareDevice();
        TestData.installFiles(RuntimeEnvironment.getApplication());
        // Clears the stored last location, so that no fix from an earlier test fills in the detail
        // screens.
        new MapLocationManager(RuntimeEnvironment.getApplication()).setLastLocation(null);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Counts every row the provider returns for the URI. The cursor is closed by
     * try-with-resources.
     */
    static int count(android.net.Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * The class name is returned for the assertion, and the intent is placed in holder[0] so the
     * test can start that activity next.
     */
    static String started(Activity activity, Intent[] holder) {
        holder[0] = shadowOf(activity).getNextStartedActivity();
        return holder[0].getComponent().getClassName();
    }

    @Test
    public void waypointFromTheDrawerIsSavedOnceAndMarkedOnTheMap() {
        MapViewTest.grantLocation();
        MapView map = openMap(new Intent()).get();
        MapViewTest.fix(LAT, LON);
        map.onNavigationItemSelected(new RoboMenuItem(R.id.nav_waypoint_create));
        Intent[] next = new Intent[1];
        assertEquals(WaypointDetailActivity.class.getName(), started(map, next));
        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class, next[0]).setup().get();
        // The fix set just before comes back as the default latitude of the new waypoint.
        assertEquals(Double.toString(LAT), ((EditText) detail.findViewById(R.id.latitude)).getText().toString());
        type(detail, R.id.name, "Casa");
        detail.findViewById(R.id.save).performClick();
        // The second click must not add a second row: exactly one waypoint is stored, and the
        // screen is finishing.
        detail.findViewById(R.id.save).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(1, count(POIProvider.WAYPOINT_URI));

        MapView again = openMap(new Intent()).get();
        MapView.WaypointMarker marker = null;
        for (Layer layer : MapViewTest.mapView(again).getLayerManager().getLayers()) {
            // Keeps the last WaypointMarker found among the layers. It stays null if the map shows
            // none.
            marker = layer instanceof MapView.WaypointMarker ? (MapView.WaypointMarker) layer : marker;
        }
        assertEquals("Casa", marker.text);
        Point at = new Point(100, 100);
        // Tapping the marker should open the waypoint's detail screen with its id as "WPID".
        assertTrue(marker.onTap(marker.getLatLong(), at, at));
        assertEquals(marker.id, shadowOf(again).getNextStartedActivity().getLongExtra("WPID", -1));
    }

    @Test
    public void theToolbarItemCreatesAWaypointLikeTheDrawers() {
        MapViewTest.grantLocation();
        MapView map = openMap(new Intent()).get();
        MapViewTest.fix(LAT, LON);
        shadowOf(map).clickMenuItem(R.id.nav_waypoint_create);
        Intent[] next = new Intent[1];
        assertEquals(WaypointDetailActivity.class.getName(), started(map, next));
        // The toolbar item passes the fix's latitude as "wplat", as the drawer item does.
        assertEquals(LAT, next[0].getDoubleExtra("wplat", 0), 1e-9);
    }

    @Test
    public void savedCoordinatesComeBackWhole() {
        // Five decimal places should come back unchanged in both the waypoint and the map-view
        // detail screens.
        Uri waypoint = WaypointManager.update(RuntimeEnvironment.getApplication(), WaypointManager.NO_ID, "a", "",
                -33.44297, -70.65306);
        Uri view = MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "b", "",
                -33.44297, -70.65306, 15);
        Activity detail = Robolectric.buildActivity(WaypointDetailActivity.class,
                new Intent().putExtra("WPID", ContentUris.parseId(waypoint))).setup().get();
        assertEquals("-33.44297", ((EditText) detail.findViewById(R.id.latitude)).getText().toString());
        detail = Robolectric.buildActivity(MapViewDetailActivity.class,
                new Intent().putExtra("MVID", ContentUris.parseId(view))).setup().get();
        assertEquals("-70.65306", ((EditText) detail.findViewById(R.id.longitude)).getText().toString());
    }

    @Test
    public void deletingAMapViewOpensTheListWithoutIt() {
        Uri view = MapviewManager.update(RuntimeEnvironment.getApplication(), MapviewManager.NO_ID, "b", "",
                LAT, LON, 15);
        MapViewDetailActivity detail = Robolectric.buildActivity(MapViewDetailActivity.class,
                new Intent().putExtra("MVID", ContentUris.parseId(view))).setup().get();
        detail.findViewById(R.id.delete).performClick();
        Intent[] next = new Intent[1];
        assertEquals(POIListActivity.class.getName(), started(detail, next));
        POIListActivity list = Robolectric.buildActivity(POIListActivity.class, next[0]).setup().get();
        // Deleting the only map view should show the list's empty-state text for map views.
        assertEquals(detail.getString(R.string.nomapviews), PoiListTest.empty(list));
    }

    @Test
    public void longPressOnTheMapCreatesAWaypointThere() {
        MapView map = openMap(new Intent()).get();
        for (Layer layer : MapViewTest.mapView(map).getLayerManager().getLayers()) {
            if (layer instanceof TileRendererLayer) {
                // A long press on the tile layer at LAT/LON should open a detail screen for a new
                // waypoint.
                layer.onLongPress(new LatLong(LAT, LON), null, new Point(3, 3));
            }
        }
        Intent next = shadowOf(map).getNextStartedActivity();
        // No "WPID" means a new point, so delete is disabled and the longitude is prefilled from
        // the press.
        assertFalse(next.hasExtra("WPID"));
        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class, next).setup().get();
        assertEquals(Double.toString(LON), ((EditText) detail.findViewById(R.id.longitude)).getText().toString());
        assertFalse(detail.findViewById(R.id.delete).isEnabled());
    }

    @Test
    public void badCoordinatesAreRefusedWithTheirMessage() {
        openMap(new Intent());
        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class).setup().get();
        // 95 is outside the valid latitude range of -90 to 90, so the lat/lon error is expected.
        type(detail, R.id.latitude, "95");
        type(detail, R.id.longitude, "0");
        detail.findViewById(R.id.save).performClick();
        assertTrue(snackbars(detail).contains(detail.getString(R.string.error_lat_lon)));
        // A lone "-" does not parse as a number.
        type(detail, R.id.latitude, "-");
        detail.findViewById(R.id.showonmap).performClick();
        assertTrue(snackbars(detail).contains(detail.getString(R.string.error_lat_lon)));
        // -33.30 lies north of BOX's northern edge at -33.4355, and -70.50 east of -70.6440, so
        // the point is outside the map.
        type(detail, R.id.latitude, "-33.30");
        type(detail, R.id.longitude, "-70.50");
        detail.findViewById(R.id.save).performClick();
        type(detail, R.id.latitude, "");
        type(detail, R.id.longitude, "");
        detail.findViewById(R.id.showonmap).performClick();
        assertTrue(snackbars(detail).contains(detail.getString(R.string.snackbar_pointoutsidemaparea)));
        // None of the attempts stored a waypoint, and the screen stays open.
        assertEquals(0, count(POIProvider.WAYPOINT_URI));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void showOnMapStoresAndSearchesTheWaypointAndDeleteRemovesIt() {
        openMap(new Intent());
        WaypointDetailActivity detail = Robolectric.buildActivity(WaypointDetailActivity.class).setup().get();
        type(detail, R.id.latitude, Double.toString(LAT));
        type(detail, R.id.longitude, Double.toString(LON));
        // Clears any activity started during setup, so that the one found next comes from "show on
        // map".
        shadowOf(detail).clearNextStartedActivities();
        detail.findViewById(R.id.showonmap).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        // Exactly one activity is started, and with no name typed, the default waypoint name is
        // used as the search name.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertTrue(map.getBooleanExtra("sm", false));
        assertEquals(detail.getString(R.string.waypoint_noname), map.getStringExtra("sn"));
        assertEquals(1, count(POIProvider.WAYPOINT_URI));

        long id;
        try (Cursor c = detail.getContentResolver().query(POIProvider.WAYPOINT_URI, null, null, null, null)) {
            c.moveToFirst();
            // The first column is taken as the id passed back as "WPID".
            id = c.getLong(0);
        }
        WaypointDetailActivity edit = Robolectric.buildActivity(WaypointDetailActivity.class,
                new Intent().putExtra("WPID", id)).setup().get();
        edit.findViewById(R.id.delete).performClick();
        assertEquals(0, count(POIProvider.WAYPOINT_URI));
        // After the delete, the list of the "waypoints" class is opened.
        assertEquals("waypoints", shadowOf(edit).getNextStartedActivity().getStringExtra("poiclass"));
    }

    @Test
    public void mapViewIsPrefilledSavedShownAndDeleted() throws Exception {
        MapView map = openMap(new Intent()).get();
        map.onNavigationItemSelected(new RoboMenuItem(R.id.nav_mapview_create));
        Intent next = shadowOf(map).getNextStartedActivity();
        MapViewDetailActivity detail = Robolectric.buildActivity(MapViewDetailActivity.class, next).setup().get();
        // The seek bar counts from the minimum zoom, so zoom 15 shows as progress 15 - minZoom.
        assertEquals(15 - MapConfiguration.minZoom, ((SeekBar) detail.findViewById(R.id.zoomlevel)).getProgress());
        type(detail, R.id.name, "Centro");
        detail.findViewById(R.id.showonmap).performClick();
        Intent show = shadowOf(detail).getNextStartedActivity();
        assertEquals(15, show.getIntExtra("mvzoom", 0));
        assertEquals(1, count(POIProvider.MAPVIEW_URI));

        // Changing the extra to 17 checks that the restored map takes its zoom from the intent,
        // not from the stored row.
        show.putExtra("mvzoom", 17);
        ActivityController<MapView> shown = openMap(show);
        MapView restored = shown.get();
        assertEquals(17, MapViewTest.mapView(restored).getModel().mapViewPosition.getZoomLevel());
        assertTrue(snackbars(restored).contains("Restoring Map View Centro"));
        POIListActivity views = PoiListTest.list("mvsearch");
        List<View> rows = PoiListTest.rows(views);
        shadowOf(views).clearNextStartedActivities();
        rows.get(0).performClick();
        Intent tapped = shadowOf(views).getNextStartedActivity();
        assertEquals(15, tapped.getIntExtra("mvzoom", 0));
        assertNull(shadowOf(views).getNextStartedActivity());
        // the user has moved and zoomed out the map meanwhile; the tap brings it back to the saved centre
        IMapViewPosition position = MapViewTest.mapView(restored).getModel().mapViewPosition;
        position.setMapPosition(new MapPosition(new LatLong(LAT + 0.003, LON - 0.003), (byte) 13));
        // Delivers the tapped row's intent to the running map, which moves back to the saved
        // centre with an animation.
        shown.newIntent(tapped);
        // Waits for the animation to finish before the centre is read.
        while (position.animationInProgress()) {
            Thread.sleep(20);
        }
        assertEquals(show.getDoubleExtra("mvlat", 0), position.getCenter().latitude, 1e-6);
        assertEquals(show.getDoubleExtra("mvlon", 0), position.getCenter().longitude, 1e-6);

        // -33.30 is outside BOX, so the view is refused with the message for a view outside the
        // map area, and "." does not parse.
        type(detail, R.id.latitude, "-33.30");
        detail.findViewById(R.id.save).performClick();
        assertTrue(snackbars(detail).contains(detail.getString(R.string.snackbar_viewoutsidemaparea)));
        type(detail, R.id.latitude, ".");
        detail.findViewById(R.id.save).performClick();
        assertTrue(snackbars(detail).contains(detail.getString(R.string.error_lat_lon)));
        detail.findViewById(R.id.delete).performClick();
        assertEquals(0, count(POIProvider.MAPVIEW_URI));
        assertTrue(detail.isFinishing());
    }
}
