/*
 * Edits one stored mapview (name, comment, coordinates, zoom) and writes it through
 * MapviewManager. onCreateView inflates the layout, onStart looks up the widgets in the activity
 * and wires the seek bar and the three buttons, and onResume fills the widgets once. It fills them
 * either from the provider row named by the "MVID" argument or from the coordinates in the
 * starting intent. The mapviewId field is shared by all three button handlers: it is NO_ID until
 * the first insert, after which saves update that row and delete removes it.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 *
 * Fragment to show mapview detail
 *
 */
public class MapviewFragment extends Fragment {

    EditText name;
    EditText comment;
    EditText latitude;
    EditText longitude;
    SeekBar zoomlevel;
    /**
     * Null until the first onResume, then NO_ID for an unsaved entry or the provider row id; the
     * save and show handlers replace NO_ID with the id of the inserted row.
     */
    Long mapviewId;
    Button save;
    Button show;
    Button delete;
    /**
     * Filled only for a new entry, from the intent extras, with -1 and 0 as fallbacks when an
     * extra is missing.
     */
    Double lat;
    Double lon;
    byte zoom;

    public MapviewFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mapview_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Initialize UI
        name = getActivity().findViewById(R.id.name);
        comment = getActivity().findViewById(R.id.comment);
        latitude = getActivity().findViewById(R.id.latitude);
        longitude = getActivity().findViewById(R.id.longitude);
        zoomlevel = getActivity().findViewById(R.id.zoomlevel);
        // The seek bar runs from 0 to maxZoom - minZoom, so progress is the zoom offset above
        // minZoom; every read adds minZoom back and every write subtracts it.
        int zoomrange = MapConfiguration.maxZoom - MapConfiguration.minZoom;
        zoomlevel.setMax(zoomrange);

        final TextView textView = getActivity().findViewById(R.id.zoomlevelValue);
        textView.setText(String.valueOf(zoomlevel.getProgress()));

        zoomlevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows the raw progress, the offset above minZoom, not the zoom level
                // that will be saved.
                textView.setText(String.valueOf(progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        save = getActivity().findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from UI and update
                String mvName = name.getText().toString();
                String mvComment = comment.getText().toString();
                Double mvLatitude = Utils.parseCoordinate(latitude.getText().toString());
                Double mvLongitude = Utils.parseCoordinate(longitude.getText().toString());

                // Nothing is written when Utils.verifyLatLon rejects the pair; a snackbar reports
                // the error instead.
                if (Utils.verifyLatLon(mvLatitude, mvLongitude)) {
                    // For example, if minZoom is 3, progress 7 stores zoom 10.
                    int mvZoom = zoomlevel.getProgress() + MapConfiguration.minZoom;

                    // Update ContentProvider with mapview data
                    Uri ret = MapviewManager.update(getActivity(), mapviewId, mvName, mvComment, mvLatitude, mvLongitude, mvZoom);
                    if (ret != null) {
                        // returned for new id, this allows for multiple new saves:
                        String newid = ret.getLastPathSegment();
                        // The inserted row's id replaces NO_ID, so the next save takes
                        // MapviewManager's update branch for the same row instead of inserting
                        // another.
                        mapviewId = Long.parseLong(newid);
                    }
                    // A saved row now exists, so the button that onResume disabled for new entries
                    // is turned back on.
                    delete.setEnabled(true);
                }
                else {
                    Snackbar.make(view, R.string.error_lat_lon, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        show = getActivity().findViewById(R.id.showonmap);
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from UI and update
                String mvName = name.getText().toString();
                String mvComment = comment.getText().toString();
                String mvLatitudeString = latitude.getText().toString();
                // An empty field is read as 0 so that Double.parseDouble gets a number.
                if (mvLatitudeString.isEmpty()) mvLatitudeString = "0";
                String mvLongitudeString = longitude.getText().toString();
                if (mvLongitudeString.isEmpty()) mvLongitudeString = "0";
                Double mvLatitude = Double.parseDouble(mvLatitudeString);
                Double mvLongitude = Double.parseDouble(mvLongitudeString);

                if (Utils.verifyLatLon(mvLatitude, mvLongitude)) {
                    int mvZoom = zoomlevel.getProgress() + MapConfiguration.minZoom;

                    // Update ContentProvider with mapview data
                    Uri ret = MapviewManager.update(getActivity(), mapviewId, mvName, mvComment, mvLatitude, mvLongitude, mvZoom);
                    if (ret != null) {
                        // returned for new id, this allows for multiple new saves:
                        String newid = ret.getLastPathSegment();
                        mapviewId = Long.parseLong(newid);
                    }

                    // Show on Map
                    Intent intent = new Intent(getActivity(), MapView.class);
                    intent.addFlags(Utils.MAPSTARTFLAGS);
                    intent.putExtra("mvn", mvName);
                    intent.putExtra("mvm", true);
                    intent.putExtra("mvlat", mvLatitude);
                    intent.putExtra("mvlon", mvLongitude);
                    intent.putExtra("mvzoom", mvZoom);

                    startActivity(intent);
                }
                else {
                    Snackbar.make(view, R.string.error_lat_lon, Snackbar.LENGTH_LONG).show();
                }
            }
        });

        delete = getActivity().findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MapviewManager.delete ignores NO_ID, and the activity is finished either way,
                // which discards the form.
                MapviewManager.delete(getActivity(), mapviewId);
                // close activity
                getActivity().finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filled on the first resume only; later ones keep the id of a save and the edits shown.
        if (this.mapviewId != null) {
            return;
        }

        Bundle args = this.getArguments();

        // Without a "MVID" argument the fragment treats the entry as new.
        if (args.containsKey("MVID")) {
            this.mapviewId = args.getLong("MVID");
        } else {
            this.mapviewId = MapviewManager.NO_ID;
        }

        if (this.mapviewId != MapviewManager.NO_ID) {
            // Query ContentProvider for mapview data
            Uri mvInfo = POIProvider.MAPVIEW_URI;
            // The id is built into the where clause, so the query targets the single row with that
            // _id.
            String whereclause =  "_id = " + Long.toString(mapviewId);
            Cursor cursor = this.getActivity().getContentResolver().query(
                    mvInfo,
                    null,
                    whereclause,
                    null,
                    null
            );
            // Set data to UI
            if (cursor != null) {
                // Columns are read by position: 1 to 5 are taken as name, comment, latitude,
                // longitude and zoom, and the stored zoom is shifted back into seek bar progress
                // by subtracting minZoom.
                cursor.moveToFirst();
                this.name.setText(cursor.getString(1));
                this.comment.setText(cursor.getString(2));
                this.latitude.setText(cursor.getString(3));
                this.longitude.setText(cursor.getString(4));
                this.zoomlevel.setProgress(cursor.getInt(5) - MapConfiguration.minZoom);
                cursor.close();
            }
        }
        else {
            // New entry, set coordinates passed in intent
            lat = this.getActivity().getIntent().getDoubleExtra("mvlat", -1);
            lon = this.getActivity().getIntent().getDoubleExtra("mvlon", -1);
            zoom = this.getActivity().getIntent().getByteExtra("mvzoom", (byte) 0);

            // The incoming coordinates are shown as text so that a later save parses them like
            // typed input.
            this.latitude.setText(lat.toString());
            this.longitude.setText(lon.toString());
            this.zoomlevel.setProgress(zoom - MapConfiguration.minZoom);
            this.delete.setEnabled(false); // obviously need a saved entry...
        }
    }

}
