package com.meldaro.android.maps.chilefree;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, as a new user would: the expansion file in the OBB
 * folder, the launcher screen, the EULA, the install, the map. Prints each screen reached and
 * writes the map screen to target/mapview.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi") // a 1080x1920 px phone: mapsforge sizes its tile cache from it
public class StartApp {

    @Test
    public void start() throws Exception {
        TestData.prepareDevice();
        File expansion = TestData.putExpansionFile(RuntimeEnvironment.getApplication());
        System.out.println("Expansion file: " + expansion + " (" + expansion.length() + " bytes)");
        Installation installation = Robolectric.buildActivity(Installation.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Screen: Installation, dialog \"" + installation.getString(R.string.eula_title) + "\"");
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        System.out.println("EULA accepted, installing");
        Intent next = InstallationTest.awaitStarted(installation, MapView.class);
        System.out.println("Installed into " + installation.getFilesDir() + ": "
                + String.join(", ", installation.getFilesDir().list()));

        MapView map = Robolectric.buildActivity(MapView.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        org.mapsforge.map.android.view.MapView view = map.findViewById(R.id.mapView);
        System.out.println("Screen: MapView, centre " + view.getModel().mapViewPosition.getCenter()
                + ", zoom " + view.getModel().mapViewPosition.getZoomLevel() + ", map area " + MeldaroMap.mapBoundingBox);
        for (Layer layer : view.getLayerManager().getLayers()) {
            System.out.println("  layer " + layer.getClass().getSimpleName());
        }

        View decor = map.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // let the tile renderer's threads draw the visible tiles; draw the window at each step as a
        // display would, so that the map view's frame buffer swaps and the next frame is rendered
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            bitmap.eraseColor(0);
            decor.draw(new Canvas(bitmap));
        }
        File png = new File("target/mapview.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Map screen written to " + png.getAbsolutePath());
    }
}
