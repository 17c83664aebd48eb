/*
 * Robolectric tests of the first-run flow in Installation. They cover the EULA dialog, copying
 * map, routing graph, POI and street data out of the expansion file, opening MapView, and the
 * handling of too little space, a bad map file, a missing expansion file and geo links. Results
 * appear only after later work completes, so awaitStarted and awaitDialog keep running the main
 * looper and sleeping until the expected activity or dialog shows up. install is also used by
 * other test classes and leaves the sample data installed.
 */
package com.meldaro.android.maps.chilefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class InstallationTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestData.prepareDevice();
    }

    /** Runs the main looper until the activity has started one of the given class. */
    static Intent awaitStarted(android.app.Activity activity, Class<?> target) throws InterruptedException {
        // 600 steps of at least 50 ms each, so a little over 30 seconds before it gives up and
        // returns null.
        return awaitStarted(activity, target, 600);
    }

    private static Intent awaitStarted(android.app.Activity activity, Class<?> target, int steps)
            throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            // Drains every intent started so far; intents for other classes are consumed here, so
            // a later call will not see them.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent().getClassName().equals(target.getName())) {
                    return next;
                }
            }
            // Gives background work time to run between looper passes.
            Thread.sleep(50);
        }
        return null;
    }

    static AlertDialog awaitDialog() throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only an AlertDialog that is still showing counts, so a dismissed dialog left as the
            // latest one is passed over.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Installs the sample data through the real launcher screen and returns MapView's intent. */
    static Intent install(Intent launch) throws Exception {
        // Without the expansion file, Installation would start the downloader instead of
        // installing.
        TestData.putExpansionFile(RuntimeEnvironment.getApplication());
        Installation installation = Robolectric.buildActivity(Installation.class, launch).setup().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the EULA starts the installation; on a first run the EULA is the latest
        // dialog.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitStarted(installation, MapView.class);
    }

    @Test
    public void acceptingTheEulaInstallsTheDataAndOpensTheMap() throws Exception {
        // A plain launch must not ask for search mode.
        Intent map = install(new Intent(Intent.ACTION_MAIN));
        assertNotNull(map);
        assertFalse(map.hasExtra("sm"));
        for (String name : TestData.GRAPH_FILES) {
            // Each installed file must have the same length as its entry in the expansion file.
            assertEquals(TestData.entries().get(name).length, new File(app.getFilesDir(), name).length());
        }
        assertEquals(TestData.entries().get("maps").length, new File(app.getFilesDir(), "maps").length());
        try (Cursor pois = app.getContentResolver().query(POIProvider.POI_URI, null, "CAT = ?",
                new String[] {"places"}, null)) {
            // The sample data holds three POIs in the places category and five streets.
            assertEquals(3, pois.getCount());
        }
        try (Cursor streets = app.getContentResolver().query(StreetProvider.STREETS_URI, null, null, null, null)) {
            assertEquals(5, streets.getCount());
        }
        // the EULA is not asked again
        ShadowDialog.reset();
        Installation again = Robolectric.buildActivity(Installation.class).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(awaitStarted(again, MapView.class));
    }

    @Test
    public void refusingTheEulaFinishesWithoutInstalling() throws Exception {
        TestData.putExpansionFile(app);
        ActivityController<Installation> controller = Robolectric.buildActivity(Installation.class).setup();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.eula_text), message(eula));
        // On refusal the activity finishes, no map file is written and nothing is started.
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertFalse(new File(app.getFilesDir(), "maps").exists());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void missingExpansionFileStartsTheDownloaderInsteadOfInstalling() throws Exception {
        // No expansion file was put in place, so after the EULA the installer finishes and starts
        // the downloader.
        Installation installation = Robolectric.buildActivity(Installation.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(installation.isFinishing());
        assertNotNull(awaitStarted(installation, ExpansionDownloaderActivity.class));
    }

    @Test
    public void installedDataOpensTheMapWithoutTheExpansionFile() throws Exception {
        assertNotNull(install(new Intent(Intent.ACTION_MAIN)));
        // Deleting the expansion file after installation must not matter; the installed files are
        // enough to open the map.
        assertTrue(ExpansionDownloaderActivity.getExpansionFile(app).delete());
        Installation again = Robolectric.buildActivity(Installation.class).setup().get();
        assertNotNull(awaitStarted(again, MapView.class));
    }

    @Test
    public void resumingOrTurningTheScreenWhileInstallingOpensTheMapOnce() throws Exception {
        TestData.putExpansionFile(app);
        ActivityController<Installation> controller = Robolectric.buildActivity(Installation.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pausing, resuming and recreating while installing must still lead to exactly one MapView
        // start.
        controller.pause().resume();
        controller.recreate();
        assertNotNull(awaitStarted(controller.get(), MapView.class));
        // Leaves time for a duplicate start to happen; the single-step awaitStarted that follows
        // then drains whatever was started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(awaitStarted(controller.get(), MapView.class, 1));
    }

    @Test
    public void tooLittleSpaceShowsTheNoSpaceError() throws Exception {
        // Registers the data directory as 100 blocks with 1 free and 1 available, far too little
        // for the map data.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 1, 1);
        TestData.putExpansionFile(app);
        Robolectric.buildActivity(Installation.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clears the EULA dialog so awaitDialog waits for the new error dialog instead of
        // returning the EULA.
        ShadowDialog.reset();
        AlertDialog error = awaitDialog();
        assertTrue(message(error), message(error).startsWith("The map data needs "));
    }

    @Test
    public void aBadMapFileShowsTheInstallationErrorAndDeletesTheExpansionFile() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>(TestData.entries());
        // Replaces only the map entry with text that is not a map file; the other entries stay as
        // they were.
        entries.put("maps", "not a map".getBytes("UTF-8"));
        File expansion = ExpansionDownloaderActivity.getExpansionFile(app);
        expansion.getParentFile().mkdirs();
        // Written at the expected expansion size, so expansionFileAvailable passes and the
        // installation goes on to reach the bad map.
        TestData.writeStoredZip(expansion, entries, MapConfiguration.expansionFileSize);
        Robolectric.buildActivity(Installation.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();
        AlertDialog error = awaitDialog();
        assertTrue(message(error), message(error).endsWith(app.getString(R.string.installationerror_text)));
        // After the failed installation the expansion file is gone.
        assertFalse(expansion.exists());
    }

    @Test
    public void geoLinkOpensTheMapInSearchModeAtThePoint() throws Exception {
        // The geo URI's latitude and longitude reach MapView as slat and slon, with sm set.
        Intent map = install(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-33.44,-70.65")));
        assertTrue(map.getBooleanExtra("sm", false));
        assertEquals(-33.44, map.getDoubleExtra("slat", 0), 1e-9);
        assertEquals(-70.65, map.getDoubleExtra("slon", 0), 1e-9);
        // Latitude 100 and longitude 200 are out of range, and this launch must open the map
        // without search mode; the data is already installed, so no EULA click is needed.
        Installation plain = Robolectric.buildActivity(Installation.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:100,200"))).setup().get();
        assertFalse(awaitStarted(plain, MapView.class).hasExtra("sm"));
    }

    @Test
    public void geoLinkWithAQueryOrParametersOpensTheMapAtThePoint() throws Exception {
        // A query after the coordinates still leads to search mode at the point.
        Intent map = install(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-33.44,-70.65?z=16")));
        assertNotNull(map);
        assertTrue(map.getBooleanExtra("sm", false));
        assertEquals(-70.65, map.getDoubleExtra("slon", 0), 1e-9);
        Installation withParameter = Robolectric.buildActivity(Installation.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:-33.44,-70.65;u=35"))).setup().get();
        assertTrue(awaitStarted(withParameter, MapView.class).getBooleanExtra("sm", false));
        // Words instead of numbers give a plain map launch.
        Installation noNumber = Robolectric.buildActivity(Installation.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("geo:south,west"))).setup().get();
        assertFalse(awaitStarted(noNumber, MapView.class).hasExtra("sm"));
    }

    @Test
    public void expansionDownloaderShowsTheLicenceRefusal() throws Exception {
        assertFalse(ExpansionDownloaderActivity.expansionFileAvailable(app));
        File wrongSize = ExpansionDownloaderActivity.getExpansionFile(app);
        wrongSize.getParentFile().mkdirs();
        // 1 << 24 is 16777216 bytes; a file whose length is not expansionFileSize counts as
        // unavailable.
        TestData.writeStoredZip(wrongSize, TestData.entries(), 1 << 24);
        assertFalse(ExpansionDownloaderActivity.expansionFileAvailable(app));
        TestData.putExpansionFile(app);
        assertTrue(ExpansionDownloaderActivity.expansionFileAvailable(app));

        ExpansionDownloaderActivity downloader = Robolectric.buildActivity(ExpansionDownloaderActivity.class).setup().get();
        // Lets the licence check report back; the test expects the refusal text that dontAllow
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.expansionfilemissing_text),
                ((TextView) downloader.findViewById(R.id.statusText)).getText().toString());
        // The exit button finishes the screen.
        downloader.findViewById(R.id.exitButton).performClick();
        assertTrue(downloader.isFinishing());
    }
}
