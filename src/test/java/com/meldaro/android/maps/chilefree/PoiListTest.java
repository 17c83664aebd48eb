/*
 * Opens POIListActivity with different "poiclass" extras and checks the rows it shows. It covers
 * category menus, POIs of one class, favourites, street, place and POI search, and the sort order
 * button. Rows are only read after rows() lays the RecyclerView out at a fixed size. Preferences
 * written by one activity, such as "so" and "streetsearchmatch", are read by the next one opened
 * in the same test. setUp does not install map files, so the test that opens the map installs them
 * itself.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PoiListTest {

    @Before
    public void setUp() {
        TestData.prepareDevice();
        // Clears the last location so distance sorting is only offered when a test stores a fix
        // itself.
        new MapLocationManager(RuntimeEnvironment.getApplication()).setLastLocation(null);
    }

    static POIListActivity list(String poiclass) {
        // Uses an empty "ss" and puts "mvlat"/"mvlon" at the same point as MapViewTest.LAT and
        // LON, which is the centre the "center" order measures from.
        Intent intent = new Intent().putExtra("poiclass", poiclass).putExtra("ss", "")
                .putExtra("mvlat", -33.4400).putExtra("mvlon", -70.6510);
        return Robolectric.buildActivity(POIListActivity.class, intent).setup().get();
    }

    /** Lays the list out and returns its rows' views. */
    static List<View> rows(POIListActivity activity) {
        // Runs the queued work that fills the adapter before laying it out.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.poi_list);
        // A RecyclerView only creates views for rows that fit, so an exact 480 by 20000 pixel size
        // makes every row of the test data a child.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null while the empty view is hidden, so comparing it with a message fails whenever
     * rows are shown.
     */
    static String empty(POIListActivity activity) {
        TextView empty = activity.findViewById(R.id.empty_view);
        return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : null;
    }

    @Test
    public void categoriesOpenTheirSubcategoriesAndPoisAndAPoiOpensTheMap() {
        POIListActivity top = list("poitop");
        List<View> rows = rows(top);
        List<POIMenuEntry> entries = POIMenuEntry.get("").getNextLevel();
        // The top level lists the entries of POIMenuEntry.get("") one per row, in the same order.
        assertEquals(entries.size(), rows.size());
        assertEquals(top.getString(entries.get(0).getResName()), text(rows.get(0), R.id.poi));
        rows.get(0).performClick();
        // Clicking a category row starts another list with that entry's id as "poiclass".
        assertEquals(entries.get(0).getId(), shadowOf(top).getNextStartedActivity().getStringExtra("poiclass"));

        POIListActivity emergency = list("emergency");
        assertEquals(POIMenuEntry.get("emergency").getNextLevel().size(), rows(emergency).size());

        // Gives "poslat"/"poslon" instead of the map centre; each row's distance text must then
        // end in " km".
        POIListActivity pharmacies = Robolectric.buildActivity(POIListActivity.class, new Intent()
                .putExtra("poiclass", "emergency/pharmacy").putExtra("poslat", -33.4400).putExtra("poslon", -70.6510))
                .setup().get();
        rows = rows(pharmacies);
        assertEquals(2, rows.size());
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            names.add(text(row, R.id.poi));
            assertTrue(text(row, R.id.distance).endsWith(" km"));
        }
        assertTrue(names.contains("Farmacia Ahumada"));
        // One of the two pharmacies has no name and shows the default string for its class.
        assertTrue(names.contains(pharmacies.getString(R.string.poimapper_default_emergency_pharmacy)));
        rows.get(names.indexOf("Farmacia Ahumada")).performClick();
        Intent map = shadowOf(pharmacies).getNextStartedActivity();
        // Picking a POI opens the map with the same "sm" and "sn" extras that RoutingTest.search()
        // builds.
        assertTrue(map.getBooleanExtra("sm", false));
        assertEquals("Farmacia Ahumada", map.getStringExtra("sn"));
    }

    @Test
    public void theStarMakesAFavouriteShownInTheFavouritesAndOnTheMap() throws Exception {
        // Two separate activities are opened here, one for the expected string and one for the
        // empty view.
        assertEquals(list("poifavourites").getString(R.string.nofavourites), empty(list("poifavourites")));
        POIListActivity cafes = list("food/cafe");
        View star = rows(cafes).get(0).findViewById(R.id.fav);
        star.performClick();
        // The star click must store exactly one row with FAV not equal to 0 in the provider.
        try (Cursor c = cafes.getContentResolver().query(POIProvider.POI_URI, null, "FAV != 0", null, null)) {
            assertEquals(1, c.getCount());
        }
        // Drawables are compared by the resource id they were made from, since each getDrawable
        // call can return a new object.
        assertEquals(shadowOf(cafes.getDrawable(R.drawable.rate_star_med_on)).getCreatedFromResId(),
                shadowOf(((android.widget.ImageView) star).getDrawable()).getCreatedFromResId());
        List<View> favourites = rows(list("poifavourites"));
        assertEquals(1, favourites.size());
        assertEquals("Café Haití", text(favourites.get(0), R.id.poi));

        TestData.installFiles(RuntimeEnvironment.getApplication());
        MapView map = MapViewTest.openMap(new Intent()).get();
        // Counts only layers of exactly the Marker class, so one favourite must add exactly one
        // marker to the map.
        int markers = 0;
        for (org.mapsforge.map.layer.Layer layer : MapViewTest.mapView(map).getLayerManager().getLayers()) {
            markers += layer.getClass() == org.mapsforge.map.layer.overlay.Marker.class ? 1 : 0;
        }
        assertEquals(1, markers);
    }

    @Test
    public void streetSearchNeedsTheMinimumAndTransliterates() {
        POIListActivity streets = list("searchstreets");
        EditText box = streets.findViewById(R.id.searchbox);
        // Two letters are below the minimum, so the list shows the street search instructions
        // instead of rows.
        box.setText("nu");
        assertEquals(streets.getString(R.string.instructions_streetsearch_body), empty(streets));
        // The query has no tilde, yet it finds the name spelled with Ñ, so letters are
        // transliterated before matching.
        box.setText("nunoa");
        List<View> rows = rows(streets);
        assertEquals(1, rows.size());
        assertEquals("Calle Ñuñoa Vieja", text(rows.get(0), R.id.poi));
        box.setText("xyzzy");
        assertEquals(streets.getString(R.string.list_empty), empty(streets));
        box.setText("ahumada");
        rows(streets).get(0).performClick();
        Intent map = shadowOf(streets).getNextStartedActivity();
        // Opening a street passes a four-value "sbox" to the map as well as its name.
        assertEquals(4, map.getDoubleArrayExtra("sbox").length);
        assertEquals("Paseo Ahumada", map.getStringExtra("sn"));

        // With "streetsearchmatch" on, the same query finds nothing, since the name "Calle Ñuñoa
        // Vieja" does not begin with it.
        PreferenceManager.getDefaultSharedPreferences(streets).edit().putBoolean("streetsearchmatch", true).commit();
        POIListActivity fromStart = list("searchstreets");
        ((EditText) fromStart.findViewById(R.id.searchbox)).setText("nunoa");
        assertEquals(fromStart.getString(R.string.list_empty), empty(fromStart));
    }

    @Test
    public void placeSearchFindsOnlyPlacesAndPoiSearchAllPois() {
        // "placesearch" must return the single place called Santiago and no other rows.
        POIListActivity places = list("placesearch");
        ((EditText) places.findViewById(R.id.searchbox)).setText("santiago");
        List<View> rows = rows(places);
        assertEquals(1, rows.size());
        assertEquals("Santiago", text(rows.get(0), R.id.poi));
        POIListActivity pois = list("search");
        ((EditText) pois.findViewById(R.id.searchbox)).setText("haiti");
        assertEquals("Café Haití", text(rows(pois).get(0), R.id.poi));
    }

    @Test
    public void theOrderButtonCyclesAndSortsByDistance() {
        POIListActivity places = list("places");
        Button order = places.findViewById(R.id.button_order);
        // The order button starts on the alphabetical label when no "so" is stored.
        assertEquals(places.getString(R.string.search_alpha), order.getText().toString());
        order.performClick();
        assertEquals("center", PreferenceManager.getDefaultSharedPreferences(places).getString("so", null));
        // The stored "center" order is read by the new activity; measured from the map centre,
        // Santiago comes first and Ñuñoa third.
        POIListActivity byCentre = list("places");
        List<View> rows = rows(byCentre);
        assertEquals("Santiago", text(rows.get(0), R.id.poi));
        assertEquals("Ñuñoa", text(rows.get(2), R.id.poi));
        ((Button) byCentre.findViewById(R.id.button_order)).performClick();
        assertEquals("alpha", PreferenceManager.getDefaultSharedPreferences(places).getString("so", null));

        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(-33.4569);
        fix.setLongitude(-70.5975);
        // Stores a fix near Ñuñoa, which makes the "dist" order available after "center".
        new MapLocationManager(places).setLastLocation(fix);
        PreferenceManager.getDefaultSharedPreferences(places).edit().putString("so", "center").commit();
        POIListActivity centre = list("places");
        ((Button) centre.findViewById(R.id.button_order)).performClick();
        assertEquals("dist", PreferenceManager.getDefaultSharedPreferences(places).getString("so", null));
        // Sorted by distance from that fix, Ñuñoa comes first.
        assertEquals("Ñuñoa", text(rows(list("places")).get(0), R.id.poi));
    }
}
