/*
 * Robolectric tests of the settings screens and the track file picker. The helper open() starts
 * SettingsActivity on one preference fragment and returns it, and gpxFile() lays down a track file
 * and a decoy text file on external storage. The tests check preference summaries, the map layer
 * categories taken from the render theme's style menu, the pick of a track through FilePicker down
 * to the route layer on the map, and the storage permission asked before the picker opens. setUp()
 * readies the device and installs the map and graph files before each test.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Two waypoints, one of them with a comment, and a one-segment track of two points. Its
     * latitudes run from -33.4445 to -33.4370, so every point falls inside TestData.BOX.
     */
    static final String GPX = "<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\">"
            + "<wpt lat=\"-33.4390\" lon=\"-70.6500\"><name>Café</name><cmt>good coffee</cmt></wpt>"
            + "<wpt lat=\"-33.4410\" lon=\"-70.6520\"><name>Banco</name></wpt>"
            + "<trk><trkseg><trkpt lat=\"-33.4370\" lon=\"-70.6560\"/><trkpt lat=\"-33.4445\" lon=\"-70.6460\"/>"
            + "</trkseg></trk></gpx>";

    /**
     * The map and graph files go into the app's files folder before each test, because the map
     * screens opened here load them.
     */
    @Before
    public void setUp() throws Exception {
        TestData.prepareDevice();
        TestData.installFiles(RuntimeEnvironment.getApplication());
    }

    /**
     * Names the fragment through EXTRA_SHOW_FRAGMENT so that the activity shows it directly, then
     * finds it by type among the attached fragments. It returns null if no fragment of that class
     * is attached.
     */
    static PreferenceFragment open(Class<?> fragment, Intent intent) {
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Runs the main looper's pending work, so fragment transactions posted during setup are
        // done before the fragment list is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (fragment.isInstance(f)) {
                return (PreferenceFragment) f;
            }
        }
        return null;
    }

    /**
     * Writes walk.gpx next to a one-byte notes.txt in a "tracks" folder. The text file is there so
     * the picker tests can check that files which are not tracks stay hidden.
     */
    static File gpxFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "tracks");
        dir.mkdirs();
        File gpx = new File(dir, "walk.gpx");
        Files.write(gpx.toPath(), GPX.getBytes("UTF-8"));
        Files.write(new File(dir, "notes.txt").toPath(), new byte[] {1});
        return gpx;
    }

    @Test
    public void generalSettingsShowTheirChoiceAsSummary() {
        // Stored before the fragment opens, so the summaries must come from the saved values: "1"
        // should show as "Miles" and "BIKE" as "Bike".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("units", "1").putString("routing", "BIKE").commit();
        PreferenceFragment general = open(SettingsActivity.GeneralPreferenceFragment.class, new Intent());
        assertEquals("Miles", general.findPreference("units").getSummary());
        assertEquals("Bike", general.findPreference("routing").getSummary());
        ListPreference chars = (ListPreference) general.findPreference("streetsearchchars");
        // Calls the change listener directly, as a user's choice would, and expects the summary to
        // follow the new value "5".
        chars.getOnPreferenceChangeListener().onPreferenceChange(chars, "5");
        assertEquals("5", chars.getSummary());
    }

    @Test
    public void mapLayersComeFromTheThemesStyleMenuAndChooseTheCategories() {
        MapView map = MapViewTest.openMap(new Intent()).get();
        map.onNavigationItemSelected(new RoboMenuItem(R.id.nav_settings));
        Intent intent = shadowOf(map).getNextStartedActivity();
        // The drawer's settings item passes the theme's style menu as a serializable extra. The
        // layer fragment builds its base-style list from that same extra.
        XmlRenderThemeStyleMenu style = (XmlRenderThemeStyleMenu) intent.getSerializableExtra("mapappearance");
        PreferenceFragment layers = open(SettingsActivity.MapLayerPreferenceFragment.class, intent);
        ListPreference base = (ListPreference) layers.findPreference(style.getId());
        assertEquals(Arrays.asList("detailed", "simple"), Arrays.asList(base.getEntryValues()));
        assertEquals("Detailed", base.getSummary());

        // No base style has been saved yet, so the categories are those of the default "detailed"
        // style, which leaves out "places".
        Set<String> detailed = map.getCategories(style);
        assertTrue(detailed.containsAll(Arrays.asList("areas", "roads", "minorroads", "streetnames")));
        assertFalse(detailed.contains("places"));
        // Choosing "simple" and turning on the "places" overlay should change the category set:
        // "places" is added and "minorroads" is dropped.
        PreferenceManager.getDefaultSharedPreferences(map).edit().putString(style.getId(), "simple")
                .putBoolean("places", true).commit();
        Set<String> simple = map.getCategories(style);
        assertTrue(simple.containsAll(Arrays.asList("areas", "roads", "places")));
        assertFalse(simple.contains("minorroads"));
    }

    @Test
    public void aPickedTrackFileIsDrawnOnTheMap() throws Exception {
        File gpx = gpxFile();
        FilePicker.setFileDisplayFilter(SettingsActivity.FILE_FILTER_EXTENSION);
        // A null select filter, paired with a display filter of track extensions, means that any
        // shown file can be picked.
        FilePicker.setFileSelectFilter(null);
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), FilePicker.class).putExtra("fpr", "trackfile");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
        // The picker's grid is the first child of the content frame.
        GridView grid = (GridView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // Entry 0 is always the parent folder "..", so the scan below starts at 1.
        assertEquals("..", ((TextView) grid.getAdapter().getView(0, null, grid)).getText().toString());
        int tracks = -1;
        for (int i = 1; i < grid.getAdapter().getCount(); i++) {
            String name = ((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString();
            assertFalse(name.endsWith(".txt"));
            // Remembers the row index of the "tracks" folder. It stays -1 if the folder is not
            // listed.
            tracks = "tracks".equals(name) ? i : tracks;
        }
        picker.onItemClick(grid, null, tracks, tracks);
        // Inside "tracks" only ".." and walk.gpx are left, because the display filter hides
        // notes.txt.
        assertEquals(2, grid.getAdapter().getCount());
        // Index 1 is walk.gpx. Picking it should end the picker with RESULT_OK and store its
        // absolute path under "trackfile".
        picker.onItemClick(grid, null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(gpx.getAbsolutePath(),
                PreferenceManager.getDefaultSharedPreferences(picker).getString("trackfile", null));

        // With the track switched on and a file saved, a newly opened map should hold a
        // RouteOverlay among its layers.
        PreferenceManager.getDefaultSharedPreferences(picker).edit().putBoolean("trackonoff", true).commit();
        MapView map = MapViewTest.openMap(new Intent()).get();
        boolean track = false;
        for (Layer layer : MapViewTest.mapView(map).getLayerManager().getLayers()) {
            track |= layer instanceof RouteOverlay;
        }
        assertTrue(track);
    }

    /** Picks walk.gpx in the tracks folder with the real picker, as a user would. */
    static FilePicker pickWalk(Intent pick) {
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, pick).setup().get();
        GridView grid = (GridView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // After the click on "tracks", the adapter lists that folder's entries. Index 1 is then
        // the first entry after "..".
        for (int i = 1; i < grid.getAdapter().getCount(); i++) {
            if ("tracks".equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString())) {
                picker.onItemClick(grid, null, i, i);
            }
        }
        picker.onItemClick(grid, null, 1, 1);
        return picker;
    }

    @Test
    public void theTrackSummaryShowsThePickedFileAtOnce() throws Exception {
        File gpx = gpxFile();
        // The permission is granted first, so clicking "trackfile" starts the picker for a result
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                        SettingsActivity.MapLayerPreferenceFragment.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment layers = (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
        layers.findPreference("trackfile").getOnPreferenceClickListener().onPreferenceClick(layers.findPreference("trackfile"));
        // Pausing and resuming the settings activity around the pick copies a return from the
        // picker. The summary must show the new path as soon as the activity is resumed.
        settings.pause();
        pickWalk(shadowOf(settings.get()).getNextStartedActivityForResult().intent);
        settings.resume();
        assertEquals(gpx.getAbsolutePath(), layers.findPreference("trackfile").getSummary());
    }

    @Test
    public void trackPickerAsksForTheStoragePermission() {
        PreferenceFragment layers = open(SettingsActivity.MapLayerPreferenceFragment.class, new Intent());
        layers.findPreference("trackfile").getOnPreferenceClickListener().onPreferenceClick(layers.findPreference("trackfile"));
        // Without the storage permission, the click only requests it, with request code 190, and
        // does not open the picker.
        assertEquals(190, shadowOf(layers.getActivity()).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the permission is granted, the same click starts FilePicker with "trackfile" as the
        // preference it writes.
        layers.findPreference("trackfile").getOnPreferenceClickListener().onPreferenceClick(layers.findPreference("trackfile"));
        assertEquals("trackfile", shadowOf(layers.getActivity()).getNextStartedActivityForResult().intent.getStringExtra("fpr"));
    }
}
