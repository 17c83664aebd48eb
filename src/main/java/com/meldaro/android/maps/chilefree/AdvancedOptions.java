/*
 * Offers two actions: importing waypoints from a GPX file chosen in FilePicker, and deleting every
 * saved map view. Each action ends by opening POIListActivity on the list it changed, chosen
 * through the "poiclass" extra. The import takes two steps joined by SELECT_GPX_FILE: pickGpxFile
 * starts the picker, and onActivityResult parses the file at the path the picker returns.
 */
package com.meldaro.android.maps.chilefree;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Advanced options: import waypoints from a GPX file, delete all saved map views.
 */
public class AdvancedOptions extends AppCompatActivity {

    private static final String LOG = "AdvancedOptions";
    /**
     * Request code that ties the picker's result back to onActivityResult; a result with any other
     * code is ignored there.
     */
    private static final int SELECT_GPX_FILE = 23;
    /**
     * Key under which FilePicker both stores the chosen path in the default preferences and
     * returns it in the result intent.
     */
    private static final String IMPORT_FILE_KEY = "importfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced);
        setSupportActionBar(findViewById(R.id.toolbar));
        findViewById(R.id.import_waypoints).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickGpxFile();
            }
        });
        findViewById(R.id.delete_mapviews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The map views are deleted before the list opens, so the list shows the emptied
                // store.
                MapviewManager.deleteAll(AdvancedOptions.this);
                startActivity(new Intent(AdvancedOptions.this, POIListActivity.class).putExtra("poiclass", "mvsearch"));
            }
        });
    }

    private void pickGpxFile() {
        // Without read permission no picker is started in this call; the permission is requested
        // instead.
        if (Utils.hasReadExternalStoragePermission(this)) {
            // The picker's filters are static, so they are set just before each start; a null
            // select filter lets any listed file be picked.
            FilePicker.setFileDisplayFilter(SettingsActivity.FILE_FILTER_EXTENSION);
            FilePicker.setFileSelectFilter(null);
            startActivityForResult(new Intent(this, FilePicker.class).putExtra("fpr", IMPORT_FILE_KEY), SELECT_GPX_FILE);
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.runtimepermission_storageread_text), 191,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_GPX_FILE && resultCode == RESULT_OK && data != null) {
            // The path comes from the result extra; a missing extra or an unreadable file throws
            // inside the try, is only logged, and the waypoint list is not opened.
            try (InputStream in = new FileInputStream(data.getStringExtra(IMPORT_FILE_KEY))) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // With namespace awareness on, the GPX elements reach the handler with their
                // namespace URI and local name.
                factory.setNamespaceAware(true);
                // GPXParser receives the SAX events and stores the waypoints; the list opens only
                // after the whole file has parsed without an exception.
                factory.newSAXParser().parse(in, new GPXParser(this));
                startActivity(new Intent(this, POIListActivity.class).putExtra("poiclass", "waypoints"));
            } catch (Exception e) {
                Log.e(LOG, "GPX import failed", e);
            }
        }
    }
}
