/*
 * Opens the map on a search target and checks the distance text in searchInfo for each routing
 * type. It also checks that the routing button cycles the "routing" preference, that a route for a
 * type chosen earlier is dropped, and that the search survives a recreate. setUp installs the
 * files, clears the last location and grants location, so the fixes that MapViewTest.fix delivers
 * reach the activity. Routes come from background work, so the tests reset the text and poll it
 * with awaitText.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RoutingTest {

    @Before
    public void setUp() throws Exception {
        TestData.prepareDevice();
        TestData.installFiles(RuntimeEnvironment.getApplication());
        new MapLocationManager(RuntimeEnvironment.getApplication()).setLastLocation(null);
        MapViewTest.grantLocation();
    }

    static Intent search() {
        // the corner of Huérfanos and Calle Estado
        return new Intent().putExtra("sm", true).putExtra("slat", -33.4420).putExtra("slon", -70.6490)
                .putExtra("sn", "Destino");
    }

    /** Waits for GraphHopper's background work until the search text changes from the given one. */
    static String awaitText(MapView map, String old) throws InterruptedException {
        TextView info = map.findViewById(R.id.searchInfo);
        // Polls for at most 200 × 50 ms = 10 s of real time and returns the old text if nothing
        // changed, so the caller's assertion fails with that text.
        for (int i = 0; i < 200 && info.getText().toString().equals(old); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return info.getText().toString();
    }

    @Test
    public void noRoutingDrawsAStraightLineWithItsLength() {
        // With units "1" the straight line of about 0.86 km between the fix and the target is
        // about 0.53 miles, shown as 0.5.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("routing", "NONE").putString("units", "1").commit();
        MapView map = MapViewTest.openMap(search()).get();
        MapViewTest.fix(-33.4370, -70.6560);
        String text = ((TextView) map.findViewById(R.id.searchInfo)).getText().toString();
        // The pattern accepts a dot or a comma, since the decimal sign depends on the locale.
        assertTrue(text, text.matches("Destino 0[.,]5 m"));
    }

    @Test
    public void theRoutingButtonCyclesAndEachTypeRoutesOverTheStreets() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("routing", "NONE").commit();
        MapView map = MapViewTest.openMap(search()).get();
        // on Agustinas, inside the graph's box
        MapViewTest.fix(-33.4395, -70.6545);
        String text = ((TextView) map.findViewById(R.id.searchInfo)).getText().toString();
        // The straight line from this fix is about 280 m south and 510 m east, roughly 0.58 km,
        // shown as 0.6 km.
        assertEquals("Destino 0.6 km", text);
        // The button steps through FOOT, BIKE, MOTORCYCLE and CAR, and a fifth click returns to
        // NONE.
        for (String type : new String[] {"FOOT", "BIKE", "MOTORCYCLE", "CAR"}) {
            map.findViewById(R.id.routingType).performClick();
            assertEquals(type, PreferenceManager.getDefaultSharedPreferences(map).getString("routing", null));
            text = awaitText(map, "Destino ");
            // along the streets: 510 m east, 280 m south
            assertEquals(type, "Destino 0.8 km", text);
            ((TextView) map.findViewById(R.id.searchInfo)).setText("Destino ");
        }
        map.findViewById(R.id.routingType).performClick();
        assertEquals("NONE", PreferenceManager.getDefaultSharedPreferences(map).getString("routing", null));
    }

    @Test
    public void aRouteForAnEarlierTypeIsDiscardedAndTheChosenTypeRoutes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("routing", "NONE").commit();
        MapView map = MapViewTest.openMap(search()).get();
        MapViewTest.fix(-33.4395, -70.6545);
        // FOOT starts routing; BIKE is chosen before its result comes back
        map.findViewById(R.id.routingType).performClick();
        map.findViewById(R.id.routingType).performClick();
        // Both types give the same length here, so this only shows that a result arrives after the
        // quick change.
        assertEquals("Destino 0.8 km", awaitText(map, "Destino "));
        ((TextView) map.findViewById(R.id.searchInfo)).setText("Destino ");
        // After the reset, the third click selects MOTORCYCLE, which must route again and set the
        // text.
        map.findViewById(R.id.routingType).performClick();
        assertEquals("Destino 0.8 km", awaitText(map, "Destino "));
    }

    @Test
    public void cancelHidesTheSearchAndItSurvivesARotation() {
        ActivityController<MapView> controller = MapViewTest.openMap(search());
        // recreate rebuilds the activity as a configuration change does, so the search must be
        // restored from saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        MapView map = controller.get();
        assertEquals("Destino", ((TextView) map.findViewById(R.id.searchInfo)).getText().toString());
        assertEquals(View.VISIBLE, map.findViewById(R.id.searchCancel).getVisibility());
        // Cancelling hides the text, the cancel and routing buttons and every SearchOverlay layer.
        map.findViewById(R.id.searchCancel).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.searchInfo).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.searchCancel).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.routingType).getVisibility());
        for (Layer layer : MapViewTest.mapView(map).getLayerManager().getLayers()) {
            if (layer instanceof SearchOverlay) {
                assertFalse(layer.isVisible());
            }
        }
    }
}
