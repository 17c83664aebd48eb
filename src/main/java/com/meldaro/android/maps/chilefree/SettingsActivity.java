/*
 * Hosts the app's preference screens: headers loaded from a resource, a general page whose
 * summaries follow their values, and a map layer page built at run time from a render theme style
 * menu passed in the "mapappearance" intent extra. That extra is copied onto every intent that
 * starts settings or a fragment page, so the map layer page can read it from whatever activity
 * hosts it. Tapping the track file preference runs pickFile, which opens FilePicker for .gpx files
 * when storage read permission is held and otherwise asks for it. On a grant, EasyPermissions
 * calls onPermissionsGranted, which runs pickFile again. All summaries are kept current through
 * one shared change listener.
 */
package com.meldaro.android.maps.chilefree;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileFilter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.mapsforge.map.rendertheme.XmlRenderThemeStyleLayer;
import org.mapsforge.map.rendertheme.XmlRenderThemeStyleMenu;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * <p>
 * Default settings menu with preference selection menu and selected value for
 * each preference.
 * 
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Request code for the track file picker. The picker is started from this activity, so
     * MapLayerPreferenceFragment refreshes the track file summary when it resumes.
     */
    private static final int SELECT_TRACK_FILE = 22;

    /**
     * A denial leaves the picker closed and shows nothing further.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // NOP
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The request code is not checked, so any grant reported to this activity opens the
        // picker.
        pickFile(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result to EasyPermissions is what makes it call onPermissionsGranted or
        // onPermissionsDenied; without this line the picker would never open after the user grants
        // permission.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
    
    /**
     * Shared filter handed to FilePicker before it starts.
     */
    static final FileFilter FILE_FILTER_EXTENSION = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            // Readable directories pass so the user can browse into them. Readable files pass only
            // if the name ends in ".gpx", and the check is case sensitive: "route.gpx" is shown,
            // "route.GPX" is not.
            if (pathname.canRead()) {
                if (pathname.isDirectory()) {
                    return true;
                } else if (pathname.isFile() && pathname.getName().endsWith(".gpx")) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Keeps only the size bits of screenLayout and accepts any size class at or above XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must not be null. bindPreferenceSummaryToValue guarantees this by passing
            // "" when nothing is stored.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Example: with entry values {"0","1"} and entries {"km","miles"}, the value "1"
                // gives index 1 and the summary "miles". An unknown value gives -1 and clears the
                // summary.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the new value be saved; false would reject the change.
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     * 
     * @see #sBindPreferenceSummaryToValueListener
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference
                .setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getString(preference.getKey(),
                        ""));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Each header in this resource names a fragment class, and isValidFragment must accept
        // that class or the page cannot be opened.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three class names are accepted. A new fragment page must be added here as
        // well as to the headers resource.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(
                        fragmentName)
                || MapLayerPreferenceFragment.class.getName().equals(
                        fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enables the Up button. It is handled in onMenuItemSelected.
        setupActionBar();
    }

    @Override
    public Intent onBuildStartFragmentIntent(String fragmentName,
            Bundle args, int titleRes, int shortTitleRes) {
        // In single-pane mode a page runs in a new activity instance. Copying the extra lets
        // MapLayerPreferenceFragment still find the render theme menu there.
        Intent intent = super.onBuildStartFragmentIntent(fragmentName, args,
                titleRes, shortTitleRes);
        // If the current intent has no such extra, null is stored and the map appearance category
        // is not built.
        intent.putExtra("mapappearance",
                getIntent().getSerializableExtra(
                        "mapappearance"));
        return intent;
    }
    
    /**
     * Used by the fragments' Home handling to reopen the header list. It forwards "mapappearance"
     * for the same reason onBuildStartFragmentIntent does.
     */
    static void startSettingsActivity(Activity activity) {
        Intent settingsIntent = new Intent(activity, SettingsActivity.class);
        settingsIntent.putExtra("mapappearance",
                activity.getIntent().getSerializableExtra(
                        "mapappearance"));
        activity.startActivity(settingsIntent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two panes, headers beside a page, are shown only on extra-large screens.
        return isXLargeTablet(this);
    }

    /**
     * Set up the action bar, if available.
     */
    private void setupActionBar() {
        // May be null when the theme provides no action bar. In that case no Up button is shown.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home always returns true. If the superclass does not handle it, NavUtils goes to the
        // parent activity declared for this one.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (!super.onMenuItemSelected(featureId, item)) {
                NavUtils.navigateUpFromSameTask(this);
            }
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * This fragment shows general preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * Shows the general page. Every key bound below must exist in pref_general, because a
         * missing key makes findPreference return null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            // Needed so onOptionsItemSelected receives the Home item.
            setHasOptionsMenu(true);

            // Bind the summaries of these preferences to their values. When
            // their values change, their summaries are updated to reflect the
            // new value.
            bindPreferenceSummaryToValue(findPreference("tilescale"));
            // These preferences must store String values, since the binding reads them with
            // getString.
            bindPreferenceSummaryToValue(findPreference("routing"));
            bindPreferenceSummaryToValue(findPreference("units"));
            bindPreferenceSummaryToValue(findPreference("streetsearchchars"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // Home reopens the settings activity instead of navigating out of settings.
            if (id == android.R.id.home) {
                startSettingsActivity(getActivity());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Must be called with the activity that will receive the permission result and the picker
     * result. Both are routed through that activity.
     */
    static void pickFile(Activity activity) {
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // The filters are static on FilePicker, so they are set just before each launch. A
            // null select filter places no extra limit on selection.
            FilePicker.setFileDisplayFilter(FILE_FILTER_EXTENSION);
            FilePicker.setFileSelectFilter(null);
            Intent intent = new Intent(activity, FilePicker.class);
            // Passes the string "trackfile" under the extra "fpr".
            intent.putExtra("fpr", "trackfile");
            activity.startActivityForResult(intent, SELECT_TRACK_FILE);
        } else {
            // Asks for permission with the request code 190. The explanation text comes from
            // resources.
            EasyPermissions.requestPermissions(activity,
                    activity.getString(R.string.runtimepermission_storageread_text),
                    190, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * This fragment shows map layer preferences only.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MapLayerPreferenceFragment extends PreferenceFragment {

        /**
         * Category that holds the generated base layer list and its overlay checkboxes. It is set
         * only when the extra is present.
         */
        PreferenceCategory renderthemeMenu;
        XmlRenderThemeStyleMenu renderthemeOptions;
        ListPreference baseLayerPreference;

        /**
         * Without the extra, the map appearance category keeps whatever pref_map_layers defines.
         * The track file click handler is installed in both cases.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_map_layers);
            setHasOptionsMenu(true);

            // Reads the render theme menu from the hosting activity's intent. The copying of this
            // extra in the outer class is what keeps this working in single-pane mode.
            renderthemeOptions = (XmlRenderThemeStyleMenu) getActivity()
                    .getIntent().getSerializableExtra("mapappearance");

            if (renderthemeOptions != null) {
                renderthemeMenu = (PreferenceCategory) findPreference("mapappearance");
                createRenderthemeMenu();
            }
            findPreference("trackfile")
                    .setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {

                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    pickFile(getActivity());
                                    return true;
                                }
                            });
        }

        /**
         * Rebuilds the category from scratch. It adds one list for choosing a visible base layer,
         * then one checkbox for each overlay of the chosen layer.
         */
        private void createRenderthemeMenu() {
            renderthemeMenu.removeAll();

            baseLayerPreference = new ListPreference(getActivity());
            baseLayerPreference.setKey(renderthemeOptions.getId());
            baseLayerPreference.setTitle(R.string.preferences_appearance);
            String language = Locale.getDefault().getLanguage();
            Map<String, XmlRenderThemeStyleLayer> baseLayers = renderthemeOptions
                    .getLayers();
            // Two passes over the same map: the first counts the visible layers so the arrays can
            // be sized exactly. For example, 3 layers with 2 visible give arrays of length 2. The
            // second pass fills those arrays in the same order.
            int layerCount = 0;
            for (XmlRenderThemeStyleLayer xmlRenderThemeStyleLayer : baseLayers
                    .values()) {
                if (xmlRenderThemeStyleLayer.isVisible()) {
                    ++layerCount;
                }
            }
            CharSequence[] entries = new CharSequence[layerCount];
            CharSequence[] entryValues = new CharSequence[entries.length];
            int i = 0;
            for (XmlRenderThemeStyleLayer xmlRenderThemeStyleLayer : baseLayers
                    .values()) {
                if (xmlRenderThemeStyleLayer.isVisible()) {
                    // Titles are taken in the device language, while the values are layer ids.
                    entries[i] = xmlRenderThemeStyleLayer.getTitle(language);
                    entryValues[i] = xmlRenderThemeStyleLayer.getId();
                    ++i;
                }
            }

            baseLayerPreference.setEntries(entries);
            baseLayerPreference.setEntryValues(entryValues);

            baseLayerPreference.setEnabled(true);

            baseLayerPreference.setPersistent(true);
            // The list is stored under the menu's id. It is ordered first in a category whose
            // order follows setOrder rather than insertion.
            baseLayerPreference.setDefaultValue(MapConfiguration.defaultTheme);
            baseLayerPreference.setOrder(1);
            renderthemeMenu.setOrderingAsAdded(false);
            renderthemeMenu.addPreference(baseLayerPreference);

            // Falls back to the theme's default layer when nothing is stored or the stored id is
            // no longer among the layers.
            String baseLayerId = baseLayerPreference.getValue();
            if (baseLayerId == null
                    || !renderthemeOptions.getLayers()
                            .containsKey(baseLayerId)) {
                XmlRenderThemeStyleLayer baseLayer = renderthemeOptions
                        .getLayer(renderthemeOptions.getDefaultValue());
                baseLayerId = baseLayer.getId();
            }
            baseLayerPreference.setSummary(renderthemeOptions.getLayer(baseLayerId)
                    .getTitle(language));
            // Looks the list up by key after adding it, so later selections update its summary.
            bindPreferenceSummaryToValue(findPreference(baseLayerPreference
                    .getKey()));

            // Overlays are listed for the base layer chosen at build time. The listener bound
            // above only changes the summary and does not rebuild this list.
            for (XmlRenderThemeStyleLayer overlay : renderthemeOptions
                    .getLayer(baseLayerId).getOverlays()) {
                CheckBoxPreference p = new CheckBoxPreference(getActivity());
                p.setKey(overlay.getId());
                p.setPersistent(true);
                p.setTitle(overlay.getTitle(language));
                // The checked state comes from the overlay's default only when no preference with
                // this key is already in the screen.
                if (findPreference(overlay.getId()) == null) {
                    p.setChecked(overlay.isEnabled());
                }
                renderthemeMenu.addPreference(p);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Same Home handling as the general page.
                startSettingsActivity(getActivity());
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes the track file summary whenever the page returns, which also covers coming
            // back from FilePicker.
            bindPreferenceSummaryToValue(findPreference("trackfile"));
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
            case SELECT_TRACK_FILE:
                // Only a successful pick for the track file request updates the summary. Other
                // codes and cancellations are ignored.
                if(resultCode==RESULT_OK) {
                    bindPreferenceSummaryToValue(findPreference("trackfile"));
                }
                break;
            }
        }
    }
}
