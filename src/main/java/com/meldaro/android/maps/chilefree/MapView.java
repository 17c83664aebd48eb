/*
 * Shows an offline vector map drawn from a local map file with a bundled render theme, and layers
 * over it the device position, stored favourites and waypoints, an optional track read from a
 * file, and a search overlay for a destination handed in by intent or saved state. onCreate checks
 * the map file once per process, wires the floating button and the navigation drawer, and restores
 * search state; createLayers builds the tile layer and overlays; onResume rebuilds markers from
 * the content provider, starts location and compass updates and shows the search controls; onPause
 * stops both kinds of update. Location results flow through onNewLocation into the location
 * overlay, the follow-position logic and the search overlay. Preference changes made elsewhere
 * purge the tile cache and restart the activity, except for the keys this activity writes itself.
 */
package com.meldaro.android.maps.chilefree;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Filter;
import org.mapsforge.core.graphics.FontFamily;
import org.mapsforge.core.graphics.FontStyle;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.rendertheme.AssetsRenderTheme;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.IMapViewPosition;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;
import org.mapsforge.map.scalebar.ImperialUnitAdapter;
import org.mapsforge.map.scalebar.MetricUnitAdapter;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Besides the map screen itself, the class listens to the orientation sensor for the compass, to
 * shared preference changes, to EasyPermissions results for the location permission, to drawer
 * item selection, and acts as the render theme menu callback so that getCategories decides which
 * theme categories are drawn.
 */
public class MapView extends MeldaroMapViewerTemplate implements SensorEventListener, SharedPreferences.OnSharedPreferenceChangeListener, EasyPermissions.PermissionCallbacks, NavigationView.OnNavigationItemSelectedListener, XmlRenderThemeMenuCallback {
    private static final String LOG = "APPL Map";
    // map file checks are done only once per process
    private static boolean firstTime = true;
    /**
     * Static, so once the location permission is denied it stays false for the rest of the
     * process; nothing here sets it back to true. It disables waypoint creation in the menu and
     * stops requestLocationUpdates from asking for fixes.
     */
    private static boolean locationAvailable = true;
    /**
     * Returned by getDoubleExtra when a latitude or longitude extra is missing; -1000 lies outside
     * both the latitude and the longitude range.
     */
    private static final double SEARCH_INVALID = -1000;
    /**
     * Its string form "1.0" is the fallback for the "tilescale" preference in createLayers.
     */
    private final Float textScaleDefault = 1f;
    /**
     * Markers currently in the layer manager, kept so displayFavourites can remove exactly these
     * before adding fresh ones.
     */
    private final List<Marker> favourites = new ArrayList<>();
    /**
     * Same role as favourites, for waypoint markers; onLongPress also walks this list to find a
     * waypoint under a tap.
     */
    private final List<WaypointMarker> waypoints = new ArrayList<>();
    /**
     * Unrotated compass arrow decoded in createMapViews; every bearing change draws a rotated copy
     * of it, never the original.
     */
    private android.graphics.Bitmap mArrow;
    /**
     * True while a search destination is shown; set by restoreState from the saved bundle or the
     * launching intent and cleared by the search cancel button.
     */
    private boolean searchMode;
    /**
     * Box handed to the search overlay and saved under "sbox"; restoreState replaces it with the
     * array from the bundle or intent.
     */
    private double[] corners = new double[4];
    /**
     * Shared bitmap for every waypoint marker; each marker built in displayWaypoints raises its
     * reference count.
     */
    private Bitmap waypointMarker;
    /**
     * Shared bitmap for every favourite marker, built from the same drawable as waypointMarker but
     * as a separate bitmap.
     */
    private Bitmap favouritesMarker;
    private SensorManager mSensorManager;
    private ImageButton mCompass;
    private SearchOverlay searchOverlay;
    private TextView searchInfo;
    private ImageButton searchCancel;
    private ImageButton routingType;
    private Toolbar toolbar;
    private LocationOverlay locationOverlay;
    private LocationCallback locationCallback;
    private MapLocationManager mapLocationManager;
    /**
     * Destination of the current search; the map is centred on it in onResume and it is saved in
     * onSaveInstanceState.
     */
    private LatLong searchDestinationLatLong;
    private String searchDestinationName;
    /**
     * In-memory copy of the "followlocation" preference, read on every location fix and every
     * touch so those paths avoid a preference lookup.
     */
    private boolean followingLocation;
    private FloatingActionButton fab;
    /**
     * Last whole-degree bearing drawn on the compass; -1 never equals a rounded azimuth, so the
     * first sensor event always draws. Static, so it persists across activity instances in the
     * process.
     */
    private static int previousBearing = -1;


    /**
     * Updates the field and persists the flag so the choice survives a restart;
     * onSharedPreferenceChanged ignores "followlocation", so this write does not trigger a cache
     * purge or restart.
     */
    private void setFollowCurrentLocation(boolean follow) {
        followingLocation = follow;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("followlocation", follow).apply();
    }

    /**
     * Defaults to false when never written; only onCreate reads it, to seed followingLocation.
     */
    private boolean getFollowCurrentLocation() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("followlocation", false);
    }

    /**
     * A null location, as when no fix has arrived yet, leaves the map where it is.
     */
    private void centerOnPosition(Location location) {
        if (location == null) return;
        LatLong latLong = new LatLong(location.getLatitude(), location.getLongitude());
        mapView.getModel().mapViewPosition.setCenter(latLong);
    }

    /**
     * No map-area check happens here; the fab caller checks the bounding box before calling.
     */
    private void centerOnCurrentPosition() {
        centerOnPosition(mapLocationManager.lastKnownLocation());
    }

    // snackbar convenience functions
    private void makeSnackbar(int resource, int duration) {
        // Resolves the string resource and shows it through the String overload, anchored on the
        // floating button.
        makeSnackbar(getString(resource), duration);
    }

    private void makeSnackbar(String s, int duration) {
        // Uses fab as the anchor view, so fab must be assigned before any snackbar is shown;
        // onCreate assigns it before calling restoreState.
        Snackbar.make(fab, s, duration).show();
    }

    /**
     * Any touch anywhere in the activity, including the drawer and buttons, ends follow mode
     * before normal dispatch. The snackbar appears only on the first such touch because the flag
     * is cleared. Tapping the fab first clears the flag on the touch and then sets it again in the
     * fab's click handler.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (followingLocation) {
            makeSnackbar(R.string.snackbar_notfollowingcurrentlocation, Snackbar.LENGTH_SHORT);
            setFollowCurrentLocation(false);
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Rebuilds favourite markers: removes the previous ones, queries the POI provider for rows
     * with FAV != 0 and reads latitude from column 3 and longitude from column 4 by index, so the
     * provider's full column order matters here. Called from onResume, so favourites changed in
     * other activities appear on return.
     */
    private void displayFavourites() {

        // first delete all
        for (Marker m : favourites) {
            mapView.getLayerManager().getLayers().remove(m);
        }
        favourites.clear();

        Cursor c = getContentResolver().query(POIProvider.POI_URI, null, "FAV != 0", null, null);
        if (c != null) {
            // For an empty cursor moveToFirst finds no row and isAfterLast is true, so the loop
            // body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                double lat = c.getDouble(3);
                double lon = c.getDouble(4);
                Marker m = new Marker(new LatLong(lat, lon), favouritesMarker, 0, 0);
                // Every marker holds the one shared bitmap, so the count is raised once per marker
                // to match the number of users.
                favouritesMarker.incrementRefCount();
                mapView.getLayerManager().getLayers().add(m);
                favourites.add(m);
                c.moveToNext();
            }
            c.close();
        }
    }

    /**
     * values[0] of the orientation sensor is the azimuth in degrees. Rounding to whole degrees and
     * comparing with the last drawn value skips redraws for changes under half a degree, e.g. 42.3
     * and 41.6 both give 42.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        final int bearing = Math.round(event.values[0]);
        if (previousBearing != bearing) {
            Matrix matrix = new Matrix();
            // Rotating by the negative heading keeps the arrow pointing north: at a heading of 90
            // degrees (facing east) the arrow turns 90 degrees counter-clockwise, to the left of
            // the screen.
            matrix.setRotate(-bearing, mCompass.getWidth() / 2, mCompass.getHeight() / 2);
            // Each change allocates a new rotated bitmap from mArrow; with a rotation the result
            // is the bounding box of the turned image, so it can be larger than the source.
            android.graphics.Bitmap rotatedCompass = android.graphics.Bitmap.createBitmap(mArrow, 0, 0,
                                                                                          mArrow.getWidth(),
                                                                                          mArrow.getHeight(), matrix,
                                                                                          false);
            mCompass.setImageBitmap(rotatedCompass);
            mCompass.postInvalidate();
            previousBearing = bearing;
        }
    }

    // interface for SharedPreferenceChangeListener
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys not listed below fall to the default branch, which purges the tile cache and
        // restarts the activity so createLayers, getCategories and onResume read the new values.
        switch (key) {
            // These keys are written by this activity itself (follow toggle, routing cycle
            // button), so they must not trigger the purge and restart below, or every toggle would
            // restart the activity. The picked import file changes nothing on the map either.
            case "followlocation":
            case "so":
            case "routing":
            case "importfile":
                // ignore preference changes during runtime
                break;
            // The new value arrives as a string; the current scale factor is the fallback. The
            // purge must run before the first cache is removed because purgeCache reads
            // tileCaches.get(0); createTileCaches then adds a cache sized for the new scale before
            // the restart.
            case "tilescale":
                float scaleFactor = Float.valueOf(
                        prefs.getString(key, Float.toString(mapView.getModel().displayModel.getUserScaleFactor())));
                mapView.getModel().displayModel.setUserScaleFactor(scaleFactor);
                purgeCache();
                tileCaches.remove(0);
                createTileCaches();
                AndroidUtil.restartActivity(this);
                break;
            // INVERT inverts the colours of rendered tiles; tiles already cached with the old
            // filter are purged so they are not shown again.
            case "nightmode":
                boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nightmode", false);
                mapView.getModel().displayModel.setFilter(nightMode ? Filter.INVERT : Filter.NONE);
                purgeCache();
                AndroidUtil.restartActivity(this);
                break;
            default:
                purgeCache();
                AndroidUtil.restartActivity(this);

        }
    }

    /**
     * Only the first cache is purged; createTileCaches adds one cache, at index 0.
     */
    private void purgeCache() {
        // if parameters change we need to purge the tile cache
        Log.i(LOG, "purging cache");
        tileCaches.get(0).purge();
    }


    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        // The permission flag is read only when the menu is built.
        if (!locationAvailable) {
            menu.findItem(R.id.nav_waypoint_create).setEnabled(false);
        }
        return true;
    }

    /**
     * Each list entry opens POIListActivity with "poiclass" selecting the list, the map centre as
     * mvlat/mvlon and, only when a fix exists, the device position as poslat/poslon. Every branch
     * ends by closing the drawer, and returning true marks the item handled; onOptionsItemSelected
     * also routes waypoint creation here.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        IMapViewPosition mvp = mapView.getModel().mapViewPosition;
        Location loc = mapLocationManager.lastKnownLocation();

        if (id == R.id.nav_pointsofinterest) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("poiclass", "poitop");
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_favourites) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            intent.putExtra("poiclass", "poifavourites");
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_emergency) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("poiclass", "emergency");
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_waypoints) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            intent.putExtra("poiclass", "waypoints");
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_waypoint_create) {
            // Four outcomes: permission denied, a fix inside the map area opens a new waypoint at
            // the device position, a fix outside the area, or no fix yet. The area is the bounding
            // box stored by sanityCheck.
            if (!locationAvailable) {
                makeSnackbar(R.string.runtimepermission_location_text, Snackbar.LENGTH_LONG);
            } else if (loc != null) {
                if (MeldaroMap.mapBoundingBox.contains(loc.getLatitude(), loc.getLongitude())) {
                    Intent intent = new Intent(this, WaypointDetailActivity.class);
                    // -1L marks a new waypoint; edits pass the row id, also as a long.
                    intent.putExtra("WPID", -1L);
                    intent.putExtra("wplat", loc.getLatitude());
                    intent.putExtra("wplon", loc.getLongitude());
                    startActivity(intent);
                } else {
                    makeSnackbar(R.string.snackbar_outsidemaparea, Snackbar.LENGTH_LONG);
                }
            } else {
                makeSnackbar(R.string.snackbar_waitingforlocation, Snackbar.LENGTH_LONG);
            }
        } else if (id == R.id.nav_search_streets) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("poiclass", "searchstreets");
            intent.putExtra("ss", "");
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_search_pois) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            intent.putExtra("poiclass", "search");
            intent.putExtra("ss", "");
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_search_places) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            intent.putExtra("poiclass", "placesearch");
            intent.putExtra("ss", "");
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_mapview_create) {
            Intent intent = new Intent(this, MapViewDetailActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            intent.putExtra("mvzoom", mvp.getZoomLevel());
            if (loc != null) {
                intent.putExtra("poslat", loc.getLatitude());
                intent.putExtra("poslon", loc.getLongitude());
            }
            startActivity(intent);
        } else if (id == R.id.nav_mapview_search) {
            Intent intent = new Intent(this, POIListActivity.class);
            intent.putExtra("mvlat", mvp.getCenter().latitude);
            intent.putExtra("mvlon", mvp.getCenter().longitude);
            if (loc != null) {
                intent.putExtra("poslon", loc.getLongitude());
                intent.putExtra("poslat", loc.getLatitude());
            }
            intent.putExtra("poiclass", "mvsearch");
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            startSettingsActivity();
        } else if (id == R.id.nav_info) {
            Utils.startActivity(LOG, this, InfoList.class);
        } else if (id == R.id.nav_advanced) {
            Utils.startActivity(LOG, this, AdvancedOptions.class);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The style menu is captured by getCategories while the theme is parsed, so it is null until
     * that has happened and the extra is then left out.
     */
    private void startSettingsActivity() {
        Intent i = new Intent(this, SettingsActivity.class);
        // we need to call back to allow the preference gui to render the resource styles !
        if (renderThemeStyleMenu != null) {
            i.putExtra("mapappearance", renderThemeStyleMenu);
        }
        startActivity(i);
    }

    /**
     * The toolbar's waypoint item reuses the drawer handler, which also closes the drawer;
     * settings falls through to super after starting the settings screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            startSettingsActivity();
        } else if (id == R.id.nav_waypoint_create) {
            return onNavigationItemSelected(item);
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * EasyPermissions turns the raw result into calls to onPermissionsGranted or
     * onPermissionsDenied below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Called while the render theme is parsed. The preference keyed by the style id picks the base
     * layer, defaulting to MapConfiguration.defaultTheme; its categories are joined by those of
     * each overlay whose own preference, defaulting to the overlay's isEnabled, is true. An
     * unknown layer id returns null.
     */
    @Override
    public Set<String> getCategories(XmlRenderThemeStyleMenu style) {
        renderThemeStyleMenu = style;
        String menuStyle = PreferenceManager.getDefaultSharedPreferences(this).getString(style.getId(), MapConfiguration.defaultTheme);
        Log.d(LOG, "rendertheme style " + menuStyle);
        XmlRenderThemeStyleLayer baseLayer = style.getLayer(menuStyle);
        if (baseLayer == null) {
            return null;
        }

        Set<String> result = baseLayer.getCategories();

        for (XmlRenderThemeStyleLayer overlay : baseLayer.getOverlays()) {
            Log.d(LOG, "adding overlay " + overlay.getId());
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(overlay.getId(), overlay.isEnabled())) {
                result.addAll(overlay.getCategories());
            }
        }
        return result;
    }

    @Override
    protected File getMapFileDirectory() {
        // getMapFile joins this directory with getMapFileName.
        return MeldaroMap.getMapFileDir(this);
    }

    /**
     * May be called off the main thread, so the dialog is posted to the main looper. It cannot be
     * cancelled and its only button finishes the activity.
     */
    private void showInstallationError(final String title, final String msg) {
        Log.e(LOG, msg);
        // we need an ui thread to display the message box
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MapView.this);
                builder.setTitle(title);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.exitapp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.setMessage(msg);
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

    }

    /**
     * Opens a new MapFile on every call, so each caller owns the result and closes it. When the
     * file cannot be read, the file returned by ExpansionDownloaderActivity.getExpansionFile is
     * deleted, the error dialog is scheduled and null is returned.
     */
    @Override
    protected MapDataStore getMapFile() {
        try {
            return new MapFile(new File(getMapFileDirectory(), getMapFileName()));
        } catch (MapFileException ex) {
            File mapFile = ExpansionDownloaderActivity.getExpansionFile(this);
            // delete erroneous file
            mapFile.delete();
            showInstallationError(getString(R.string.installationerror),
                                  ex.getLocalizedMessage() + '\n' + getString(R.string.installationerror_text));
        }
        return null;
    }

    /**
     * Passing this as the menu callback makes the theme parser call getCategories. A missing asset
     * becomes an unchecked MeldaroRuntimeException.
     */
    @Override
    protected XmlRenderTheme getRenderTheme() {
        try {
            return new AssetsRenderTheme(this, "", "themes/r4.xml", this);
        } catch (IOException e) {
            throw new MeldaroRuntimeException("Could not find rendertheme");
        }
    }


    /**
     * Runs after the base class has built the map view; finds the compass and search controls and
     * prepares the bitmaps later used by markers and the compass.
     */
    @Override
    protected void createMapViews() {
        super.createMapViews();
        Drawable mapDrawable;

        // Context.getDrawable(int) needs API 21, so older devices go through the Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapDrawable = getDrawable(R.drawable.rate_star_med_on);
        } else {
            mapDrawable = getResources().getDrawable(R.drawable.rate_star_med_on);
        }
        if (mapDrawable != null) {
            waypointMarker = AndroidGraphicFactory.convertToBitmap(mapDrawable);
            // The extra reference is the activity's own hold on the bitmap, separate from the one
            // added per marker in displayWaypoints.
            waypointMarker.incrementRefCount();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mapDrawable = getDrawable(R.drawable.rate_star_med_on);
        } else {
            mapDrawable = getResources().getDrawable(R.drawable.rate_star_med_on);
        }
        if (mapDrawable != null) {
            favouritesMarker = AndroidGraphicFactory.convertToBitmap(mapDrawable);
            // Same drawable, converted again so favourites get their own bitmap and reference
            // count.
            favouritesMarker.incrementRefCount();
        }

        mCompass = findViewById(R.id.compass);
        searchInfo = findViewById(R.id.searchInfo);
        searchCancel = findViewById(R.id.searchCancel);
        routingType = findViewById(R.id.routingType);

        mArrow = BitmapFactory.decodeResource(getResources(), R.drawable.compass_arrow);
    }

    /**
     * Opens the map file only to read its start position, shown at zoom 15, and closes it again.
     */
    @Override
    protected MapPosition getDefaultInitialPosition() {
        MapDataStore mapFile = getMapFile();
        Log.i(LOG, "returning default position" + mapFile.startPosition());
        MapPosition position = new MapPosition(mapFile.startPosition(), (byte) 15);
        mapFile.close();
        return position;
    }

    /**
     * Builds the layer stack: tiles from the map file, the location overlay, the search overlay
     * and an optional track, each added in that order so later layers draw above earlier ones.
     */
    @Override
    protected void createLayers() {
        // tile renderer layer using internal render theme
        boolean isTransparent = false;
        boolean renderLabels = true;
        boolean cacheLabels = true;
        MapDataStore mapFile = getMapFile();
        // noinspection ConstantConditions
        TileRendererLayer tileRendererLayer = new TileRendererLayer(tileCaches.get(0), mapFile,
                                                                    mapView.getModel().mapViewPosition, isTransparent,
                                                                    renderLabels, cacheLabels,
                                                                    AndroidGraphicFactory.INSTANCE) {
            // The anonymous subclass forwards long presses to the activity; returning true
            // consumes the event so no other layer sees it.
            @Override
            public boolean onLongPress(LatLong tapLatLong, Point layerXY,
                                       Point tapXY) {
                MapView.this.onLongPress(tapLatLong, tapXY);
                return true;
            }

        };

        // The theme is set even when the map file is null, so getCategories still runs and the
        // style menu is still captured for settings.
        tileRendererLayer.setXmlRenderTheme(getRenderTheme());
        // Without a map file there is nothing to render; getMapFile has scheduled the error.
        if (mapFile != null) {
            mapView.getLayerManager().getLayers().add(tileRendererLayer);
        }

        // The scale is stored as a string preference and parsed here; without a stored value it is
        // 1.0.
        Float scale = Float.valueOf(
                PreferenceManager.getDefaultSharedPreferences(this).getString("tilescale", textScaleDefault.toString()));
        mapView.getModel().displayModel.setUserScaleFactor(scale);
        // always show current position, independent from state of location manager
        locationOverlay = new LocationOverlay();
        mapView.getLayerManager().getLayers().add(locationOverlay);
        // The same callback instance is used to request updates in onResume and to remove them in
        // onPause; a new instance would not match the registered one.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult lr) {
                onNewLocation(lr);
            }
        };

        // "0" selects metric, as the scale bar check in onResume shows; the same value is handed
        // to the search overlay.
        String units = PreferenceManager.getDefaultSharedPreferences(this).getString("units", "0");
        // always create, it is only shown in search mode
        searchOverlay = new SearchOverlay(this, units);
        mapView.getLayerManager().getLayers().add(searchOverlay);

        // The track is drawn only when "trackonoff" is true and "trackfile" names a readable
        // regular file. The overlay is added before the polyline is built, so a read error is only
        // logged and the overlay stays in the layer list without a polyline.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("trackonoff", false)) {
            String trackfile = PreferenceManager.getDefaultSharedPreferences(this).getString("trackfile", null);
            if (trackfile != null && !trackfile.isEmpty()) {
                File f = new File(trackfile);
                if (f.canRead() && f.isFile()) {
                    try {
                        RouteOverlay ro = new RouteOverlay();
                        mapView.getLayerManager().getLayers().add(ro);
                        ro.createPolyline(new FileInputStream(f));
                    } catch (IOException ex) {
                        Log.w("TRACK", ex.toString());
                    }
                }
            }
        }

    }

    /**
     * Storing the new intent makes restoreState read its extras; the null bundle forces the intent
     * path. Android calls onResume after this, which then shows any search state.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        restoreState(null);
    }


    /**
     * The capacity factor is 1/(scale*scale): a "tilescale" of "2.0" gives 0.25, a scale of 0.5
     * gives 4. The display model's current factor is only the fallback when the preference is
     * missing.
     */
    @Override
    protected void createTileCaches() {
        // cache size scales inversely with the square of the user scale factor
        float scale = mapView.getModel().displayModel.getUserScaleFactor();
        scale = Float.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("tilescale",
                                                                                            Float.toString(scale)));
        tileCaches.add(AndroidUtil.createTileCache(this, getPersistableId(),
                                                   mapView.getModel().displayModel.getTileSize(), 1f / (scale * scale),
                                                   mapView.getModel().frameBufferModel.getOverdrawFactor(), false));
    }

    /**
     * "NONE" and any unknown value show the straight-line icon.
     */
    private void setRoutingIcon() {
        String routing = PreferenceManager.getDefaultSharedPreferences(this).getString("routing", "NONE");
        switch (routing) {
            case "BIKE":
                routingType.setImageDrawable(getDrawable(R.drawable.ic_directions_bike_black_24dp));
                break;
            case "CAR":
                routingType.setImageDrawable(getDrawable(R.drawable.ic_directions_car_black_24dp));
                break;
            case "FOOT":
                routingType.setImageDrawable(getDrawable(R.drawable.ic_directions_walk_black_24dp));
                break;
            case "MOTORCYCLE":
                routingType.setImageDrawable(getDrawable(R.drawable.ic_motorcycle_black_24dp));
                break;
            default:
                routingType.setImageDrawable(getDrawable(R.drawable.ic_straight_line_24dp));
        }
    }


    /**
     * Compass updates are requested only when "showCompass" is true. Markers are rebuilt and
     * location updates requested on every resume, because onPause stopped them and data may have
     * changed in other activities.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showCompass", true)) {
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                                            SensorManager.SENSOR_DELAY_UI);
        }
        displayWaypoints();
        displayFavourites();
        requestLocationUpdates();

        if (searchMode) {
            searchOverlay.showSearch(searchDestinationName, searchDestinationLatLong, corners,
                                     PreferenceManager.getDefaultSharedPreferences(this).getString("routing", "NONE"));
            searchInfo.setText(searchDestinationName);
            searchInfo.setVisibility(View.VISIBLE);
            searchCancel.setImageDrawable(getDrawable(R.drawable.ic_clear_black_24dp));
            searchCancel.setVisibility(View.VISIBLE);
            setRoutingIcon();
            // Each tap moves to the next type: NONE to FOOT to BIKE to MOTORCYCLE to CAR and back
            // to NONE; an unknown value restarts at FOOT. The "routing" key is ignored by
            // onSharedPreferenceChanged, so the write does not restart the activity.
            routingType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cycle through the routing types
                    String routing = PreferenceManager.getDefaultSharedPreferences(MapView.this)
                                                      .getString("routing", "NONE");
                    switch (routing) {
                        case "BIKE":
                            routing = "MOTORCYCLE";
                            break;
                        case "CAR":
                            routing = "NONE";
                            break;
                        case "FOOT":
                            routing = "BIKE";
                            break;
                        case "MOTORCYCLE":
                            routing = "CAR";
                            break;
                        case "NONE":
                        default:
                            routing = "FOOT";
                    }
                    // commit writes synchronously; the icon and the overlay are then updated with
                    // the new value.
                    PreferenceManager.getDefaultSharedPreferences(MapView.this).edit().putString("routing", routing)
                                     .commit();
                    setRoutingIcon();
                    searchOverlay.changeRouting(routing);
                }
            });
            routingType.setVisibility(View.VISIBLE);
            // Hides the overlay and controls and clears searchMode, so onSaveInstanceState stops
            // saving the search and later resumes skip this block.
            searchCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeSnackbar("Cancelling search", Snackbar.LENGTH_LONG);
                    searchMode = false;
                    searchOverlay.setVisible(false);
                    searchInfo.setVisibility(View.GONE);
                    searchCancel.setVisibility(View.GONE);
                    routingType.setVisibility(View.GONE);
                }
            });

            // Runs on every resume while a search is active, so coming back from another activity
            // recentres on the destination at zoom 16.
            IMapViewPosition mvp = mapView.getModel().mapViewPosition;
            mvp.setCenter(searchDestinationLatLong);
            mvp.setZoomLevel((byte) 16, true);
        } else {
            // Outside search mode the info line shows the app name; gpsCallback may later replace
            // it.
            searchInfo.setVisibility(View.VISIBLE);
            searchInfo.setText(R.string.app_name);
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showCompass", true)) {
            mCompass.setVisibility(View.VISIBLE);
        } else {
            mCompass.setVisibility(View.GONE);
        }
        // The scale bar is set up again on each resume so a change of units applies; "0" is
        // metric, anything else imperial.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showScaleBar", true)) {
            if ("0".contentEquals(PreferenceManager.getDefaultSharedPreferences(this).getString("units", "0"))) {
                AndroidUtil.setMapScaleBar(mapView, MetricUnitAdapter.INSTANCE, null);
            } else {
                AndroidUtil.setMapScaleBar(mapView, ImperialUnitAdapter.INSTANCE, null);
            }
            mapView.getMapScaleBar().setVisible(true);
        } else {
            mapView.getMapScaleBar().setVisible(false);
        }
    }

    /**
     * Order matters: the location manager exists before followingLocation and fixes are used;
     * sanityCheck stores the map bounding box before any bounds check reads it; fab is assigned
     * before restoreState because restoreState can show a snackbar anchored on fab. The preference
     * listener is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SearchOverlay.loadGraphStorage(getApplication());
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        mapLocationManager = new MapLocationManager(this);
        followingLocation = getFollowCurrentLocation();
        sanityCheck();

        toolbar = findViewById(R.id.toolbar);

        // provide floating button
        fab = findViewById(R.id.fab);
        // Without the location permission the button only asks for it, with request code 189.
        // Otherwise follow mode is switched on even when the fix is outside the map or missing, so
        // a later fix inside the area recentres the map through onNewLocation.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!Utils.hasLocationPermission(MapView.this)) {
                    Log.i(LOG, "LOC requesting location permission");
                    EasyPermissions.requestPermissions(MapView.this, getString(R.string.runtimepermission_location_text),
                                                       189, Manifest.permission.ACCESS_FINE_LOCATION);
                    return;
                }
                Location loc = mapLocationManager.lastKnownLocation();
                setFollowCurrentLocation(true);

                Snackbar.make(view, getString(R.string.snackbar_followingcurrentlocation), Snackbar.LENGTH_SHORT).show();
                // are we in map region ?
                if (loc != null) {
                    if (MeldaroMap.mapBoundingBox.contains(loc.getLatitude(), loc.getLongitude())) {
                        centerOnCurrentPosition();
                    } else {
                        Snackbar.make(view, getString(R.string.snackbar_outsidemaparea), Snackbar.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Snackbar.make(view, getString(R.string.snackbar_waitingforlocation), Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        });

        restoreState(savedInstanceState);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open,
                                                                 R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Applied at creation; a later change restarts the activity through
        // onSharedPreferenceChanged, which reaches this again.
        boolean nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("nightmode", false);
        mapView.getModel().displayModel.setFilter(nightMode ? Filter.INVERT : Filter.NONE);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Search state is saved only while a search is active; restoreState reads the same keys,
        // and the name is optional.
        if (searchMode) {
            outState.putBoolean("sm", true);
            outState.putDouble("slat", searchDestinationLatLong.getLatitude());
            outState.putDouble("slon", searchDestinationLatLong.getLongitude());
            outState.putDoubleArray("sbox", corners);
            if (searchDestinationName != null) {
                outState.putString("sn", searchDestinationName);
            }
        }
    }

    /**
     * A saved bundle takes precedence over the intent for search state, and the "searching"
     * snackbar is shown only for the intent path. The stored map view extra "mvm" is read from the
     * intent in both cases.
     */
    private void restoreState(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (savedInstanceState != null) {
            searchMode = savedInstanceState.getBoolean("sm", false);
            if (searchMode) {
                double lat = savedInstanceState.getDouble("slat");
                double lon = savedInstanceState.getDouble("slon");
                searchDestinationLatLong = new LatLong(lat, lon);
                searchDestinationName = savedInstanceState.getString("sn", null);
                corners = savedInstanceState.getDoubleArray("sbox");
            }

        } else {
            searchMode = intent.getBooleanExtra("sm", false);
            // check if we have come back from map search
            if (searchMode) {
                double lat = intent.getDoubleExtra("slat", SEARCH_INVALID);
                double lon = intent.getDoubleExtra("slon", SEARCH_INVALID);
                searchDestinationLatLong = new LatLong(lat, lon);
                searchDestinationName = intent.getStringExtra("sn");
                corners = intent.getDoubleArrayExtra("sbox");
                makeSnackbar(R.string.snackbar_searching, Snackbar.LENGTH_LONG);
            }
        }

        // The zoom is applied at once, then the map pans with an animation to the stored centre.
        if (intent.getBooleanExtra("mvm", false)) {
            // restore a stored map view
            double lat = intent.getDoubleExtra("mvlat", SEARCH_INVALID);
            double lon = intent.getDoubleExtra("mvlon", SEARCH_INVALID);
            int zoomLevel = intent.getIntExtra("mvzoom", 0);
            mapView.getModel().mapViewPosition.setZoomLevel((byte) zoomLevel, true);
            mapView.getModel().mapViewPosition.animateTo(new LatLong(lat, lon));
            makeSnackbar("Restoring Map View " + intent.getStringExtra("mvn"), Snackbar.LENGTH_LONG);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Uses the same callback instance that requestLocationUpdates registered.
        mapLocationManager.removeLocationUpdates(this, locationCallback);
        mSensorManager.unregisterListener(this);
    }

    // store map centre and boundary on first start
    private void sanityCheck() {
        // Runs once per process because firstTime is static; MeldaroMap.mapBoundingBox is set
        // here and the bounds checks in onNewLocation, the fab and the waypoint menu read it.
        if (firstTime) {
            MapDataStore mds = getMapFile();
            // getMapFile has scheduled the installation error; checked again on the next start.
            if (mds == null) {
                return;
            }
            firstTime = false;
            // best guess for initial startup
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                             .putFloat("mapcenterlat", (float) mds.boundingBox().getCenterPoint().getLatitude())
                             .apply();
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                             .putFloat("mapcenterlon", (float) mds.boundingBox().getCenterPoint().getLongitude())
                             .apply();
            // Read from the open file before it is closed below; later bounds checks in
            // onNewLocation, the fab and the waypoint menu use this box.
            MeldaroMap.mapBoundingBox = mds.boundingBox();
            Log.d(LOG, "Map boundary " + mds.boundingBox().toString());
            mds.close();
        }
    }

    /**
     * Finds a waypoint under a long press by converting every marker to screen pixels. The view's
     * top-left pixel is the centre's pixel minus half the view size: with the centre at x 50000
     * and a 1080-px-wide view it is 49460, so a marker at x 49600 lies 140 px from the left edge.
     * The first hit is opened for editing by id; with no hit a new waypoint is created at the
     * pressed coordinates, without WPID.
     */
    private void onLongPress(LatLong tapLatLong, Point tapXY) {
        Intent intent = new Intent(this, WaypointDetailActivity.class);
        int tileSize = mapView.getModel().displayModel.getTileSize();
        byte zoomlevel = mapView.getModel().mapViewPosition.getZoomLevel();
        LatLong c = mapView.getModel().mapViewPosition.getMapPosition().latLong;
        long mapSize = MercatorProjection.getMapSize(zoomlevel, tileSize);
        double leftUpperX = MercatorProjection.longitudeToPixelX(c.longitude, mapSize)
                - mapView.getModel().mapViewDimension.getDimension().width / 2f;
        double leftUpperY = MercatorProjection.latitudeToPixelY(c.latitude, mapSize)
                - mapView.getModel().mapViewDimension.getDimension().height / 2f;
        // The list is in cursor order, so where markers overlap the first one in that order wins.
        for (WaypointMarker m : waypoints) {
            double mX = MercatorProjection.longitudeToPixelX(m.getLatLong().longitude, mapSize);
            double mY = MercatorProjection.latitudeToPixelY(m.getLatLong().latitude, mapSize);
            Point markerUpperLeft = new Point(mX - leftUpperX, mY - leftUpperY);
            if (m.contains(markerUpperLeft, tapXY)) {
                // edit waypoint
                intent.putExtra("WPID", m.id);
                startActivity(intent);
                return;
            }
        }
        // create new waypoint
        intent.putExtra("wplat", tapLatLong.latitude);
        intent.putExtra("wplon", tapLatLong.longitude);
        startActivity(intent);
    }

    /**
     * Same rebuild pattern as displayFavourites, over every waypoint row: column 0 is read as the
     * id, 1 as the label, 3 as latitude and 4 as longitude.
     */
    private void displayWaypoints() {

        // first delete all
        for (Marker m : waypoints) {
            mapView.getLayerManager().getLayers().remove(m);
        }
        waypoints.clear();

        Cursor c = getContentResolver().query(POIProvider.WAYPOINT_URI, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                double lat = c.getDouble(3);
                double lon = c.getDouble(4);
                WaypointMarker m = new WaypointMarker(new LatLong(lat, lon), waypointMarker, c.getLong(0),
                                                      c.getString(1));
                waypointMarker.incrementRefCount();
                mapView.getLayerManager().getLayers().add(m);
                waypoints.add(m);
                c.moveToNext();
            }
            c.close();
        }
    }


    /**
     * Ignores results without a location. The fix is stored in the location manager so
     * lastKnownLocation returns it to the fab and the menu; the map follows only while the fix
     * lies inside the map area, and the search overlay gets it only in search mode.
     */
    private void onNewLocation(LocationResult lr) {
        Log.w(LOG, lr.toString());
        Location location = lr.getLastLocation();
        if (location != null) {
            mapLocationManager.setLastLocation(location);
            locationOverlay.setCurrentPosition(location);

            if (followingLocation) {
                if (MeldaroMap.mapBoundingBox.contains(location.getLatitude(), location.getLongitude())) {
                    centerOnPosition(location);
                }
            }
            if (searchMode && searchOverlay != null) {
                searchOverlay.setCurrentPosition(location);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration at the end of onCreate.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Called from onResume and after the permission is granted; after a denial it does nothing.
     */
    private void requestLocationUpdates() {
        if (locationAvailable) {
            mapLocationManager.requestLocationUpdates(this, locationCallback);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // The grant can arrive while the activity is resumed, so updates are requested at once
        // rather than waiting for the next onResume.
        requestLocationUpdates();
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> list) {
        makeSnackbar(R.string.runtimepermission_location_text, Snackbar.LENGTH_LONG);
        // Cleared after the snackbar; see the field for its effects.
        locationAvailable = false;
    }

    /**
     * Overwrites the info line with any message; TextView must be changed on the UI thread, so
     * callers must be on it.
     */
    void gpsCallback(String msg) {
        searchInfo.setText(msg);
    }

    /**
     * A marker that also writes its label centred over its position and opens the waypoint's
     * details when tapped; as an inner class it can start activities for the enclosing screen.
     */
    class WaypointMarker extends Marker {
        /**
         * The text paints are created on first draw rather than in the constructor, because they
         * read displayModel's scale factor.
         */
        Paint front;
        Paint back;
        final long id;
        final String text;

        /**
         * Black bold text at 12 times the scale factor, e.g. 24 px at a factor of 2.
         */
        private Paint createPaintFront() {
            Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
            p.setColor(Color.BLACK);
            p.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
            p.setTextSize(displayModel.getScaleFactor() * 12f);
            return p;
        }

        /**
         * White outline drawn first under the black text to form a halo; with a factor of 2 it is
         * 24 px text with a 4 px stroke.
         */
        private Paint createPaintBack() {
            Paint p = AndroidGraphicFactory.INSTANCE.createPaint();
            p.setColor(Color.WHITE);
            p.setTypeface(FontFamily.DEFAULT, FontStyle.BOLD);
            p.setTextSize(displayModel.getScaleFactor() * 12f);
            p.setStrokeWidth(displayModel.getScaleFactor() * 2f);
            p.setStyle(Style.STROKE);
            return p;
        }

        WaypointMarker(LatLong l, Bitmap b, long id, String txt) {
            super(l, b, 0, 0);
            this.id = id;
            this.text = txt;
        }

        // needed to add text
        @Override
        public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
            // The bitmap is drawn first so the label lies over it.
            super.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
            if (front == null) {
                // late init
                front = createPaintFront();
                back = createPaintBack();
            }
            // The label is centred on the marker's pixel relative to the tile area's top-left: a
            // text 40 px wide starts 20 px to the left, and half the text height moves the
            // baseline down so the text sits around the point.
            long mapSize = MercatorProjection.getMapSize(zoomLevel, displayModel.getTileSize());
            int pixelX = (int) (MercatorProjection.longitudeToPixelX(getLatLong().longitude, mapSize) - topLeftPoint.x);
            int pixelY = (int) (MercatorProjection.latitudeToPixelY(getLatLong().latitude, mapSize) - topLeftPoint.y);
            canvas.drawText(text, pixelX - back.getTextWidth(text) / 2, pixelY + back.getTextHeight(text) / 2, back);
            canvas.drawText(text, pixelX - front.getTextWidth(text) / 2, pixelY + front.getTextHeight(text) / 2, front);
        }

        // open the waypoint details when tapped
        @Override
        public boolean onTap(LatLong geoPoint, Point viewPosition,
                             Point tapPoint) {
            // Returning false for taps outside the marker lets other layers handle them.
            if (contains(viewPosition, tapPoint)) {
                Intent intent = new Intent(MapView.this, WaypointDetailActivity.class);
                intent.putExtra("WPID", id);
                startActivity(intent);
                return true;
            }
            return false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_map;
    }

    @Override
    protected String getMapFileName() {
        // Joined with getMapFileDirectory in getMapFile to form the map file path.
        return "maps";
    }

    @Override
    protected int getMapViewId() {
        return R.id.mapView;
    }

    /**
     * Required by SensorEventListener; accuracy changes are not used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
