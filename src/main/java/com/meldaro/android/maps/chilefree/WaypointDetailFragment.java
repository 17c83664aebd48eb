/*
 * Edits a single waypoint. onCreateView inflates the form, wires three buttons and fills the
 * fields, either from the stored row named by the WPID argument or, for id -1, from latitude and
 * longitude extras on the hosting intent. Save and show both parse and check the coordinates and
 * store the waypoint through WaypointManager. They keep the returned id in waypointId, so later
 * presses pass the same id. Save then closes the activity, while show opens the map at the point.
 * Delete removes the row and returns to the waypoint list.
 */
package com.meldaro.android.maps.chilefree;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

@SuppressWarnings("all")
public class WaypointDetailFragment extends Fragment  {
    ScrollView outer;
    EditText name;
    EditText comment;
    EditText latitude;
    EditText longitude;

    Button save;
    Button show;
    Button delete;

    /**
     * Stays null when the arguments carry no WPID. It is -1 for a waypoint not yet stored, until
     * an update returns a URI.
     */
    Long waypointId;

    /**
     * Must only be called after onCreateView, since outer is set there. It hides the soft keyboard
     * for outer's window before showing the long snackbar.
     */
    void showSnackbar(int resource_id) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(outer.getWindowToken(), 0);
        Snackbar.make(outer, resource_id, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is null when the hosting activity's layout has no toolbar_layout view, and then no
        // title is set.
        CollapsingToolbarLayout appBarLayout = getActivity().findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(getString(R.string.waypoint));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.waypoint_detail, container,false);
        outer = rootView.findViewById(R.id.outer);
        name = rootView.findViewById(R.id.name);
        comment = rootView.findViewById(R.id.comment);
        latitude = rootView.findViewById(R.id.latitude);
        longitude = rootView.findViewById(R.id.longitude);

        save = rootView.findViewById(R.id.save);
        save.setOnClickListener(new Button.OnClickListener() {
           @Override
            public void onClick(View v) {
                String name_s = name.getText().toString();
                String comment_s = comment.getText().toString();
                String latitude_s = latitude.getText().toString();
                // An empty field counts as 0. Any other text that is not a number is refused with
                // the lat/lon error.
                if (latitude_s.isEmpty()) {
                    latitude_s = "0";
                }
                String longitude_s = longitude.getText().toString();
                if (longitude_s.isEmpty()) {
                  longitude_s = "0";
                }
                // Example: latitude "-33.45" and an empty longitude give lat -33.45 and lon 0.
                // Text such as "abc" gives NaN and ends in the error_lat_lon snackbar.
                Double lat = Utils.parseCoordinate(latitude_s);
                Double lon = Utils.parseCoordinate(longitude_s);
                if (Utils.verifyLatLon(lat, lon)) {
                    // A coordinate inside the valid range but outside the map's bounding box is
                    // refused with a separate snackbar.
                    if (MeldaroMap.mapBoundingBox.contains(lat, lon)) {
                        Uri uri = WaypointManager.update(getActivity(), waypointId, name_s, comment_s, lat, lon);
                        // The last path segment of a non-null URI is parsed as the row id; a
                        // segment of "42" sets waypointId to 42 for the next call.
                        if (uri != null) {
                            String idstring = uri.getLastPathSegment();
                            waypointId = Long.parseLong(idstring);
                        }
                        // The activity closes after the update call whether or not it returned a
                        // URI.
                        getActivity().finish();
                    } else {
                        showSnackbar(R.string.snackbar_pointoutsidemaparea);
                    }
                } else {
                    showSnackbar(R.string.error_lat_lon);
                }
            }
        });

        //set an OnClickListener
        show = rootView.findViewById(R.id.showonmap);
        // This repeats the same checks and update as save, so the waypoint is stored before the
        // map opens.
        show.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View this_view) {
                String name_s = name.getText().toString();
                String comment_s = comment.getText().toString();
                String latitude_s = latitude.getText().toString();
                if (latitude_s.isEmpty()) {
                    latitude_s = "0";
                }
                String longitude_s = longitude.getText().toString();
                if (longitude_s.isEmpty()) {
                  longitude_s = "0";
                }
                Double lat = Utils.parseCoordinate(latitude_s);
                Double lon = Utils.parseCoordinate(longitude_s);
                if (Utils.verifyLatLon(lat, lon)) {
                    if (MeldaroMap.mapBoundingBox.contains(lat, lon)) {
                        Uri uri = WaypointManager.update(getActivity(), waypointId, name_s, comment_s, lat, lon);
                        if (uri != null) {
                            String idstring = uri.getLastPathSegment();
                            waypointId = Long.parseLong(idstring);
                        }

                        Intent inte = new Intent(getActivity(), MapView.class);
                        // The extra key names and the null double array for "sbox" must match what
                        // MapView reads.
                        inte.addFlags(Utils.MAPSTARTFLAGS);
                        inte.putExtra("sm", true);
                        inte.putExtra("slat", lat);
                        inte.putExtra("slon", lon);
                        inte.putExtra("sbox",(double[]) null);

                        // An empty name is replaced by the waypoint_noname string, so the "sn"
                        // extra is never empty.
                        if (name_s.isEmpty()) {
                            inte.putExtra("sn", getString(R.string.waypoint_noname));
                        } else {
                            inte.putExtra("sn", name_s);
                        }
                        startActivity(inte);
                    } else {
                        showSnackbar(R.string.snackbar_pointoutsidemaparea);
                    }
                } else {
                    showSnackbar(R.string.error_lat_lon);
                }
            }
        });

        delete = rootView.findViewById(R.id.delete);
        delete.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                WaypointManager.delete(getActivity(), waypointId);
                // The activity finishes after starting the list with "poiclass" set to
                // "waypoints", so going back does not return to the deleted waypoint.
                Intent inte = new Intent(getActivity(), POIListActivity.class);
                inte.putExtra("poiclass", "waypoints");
                startActivity(inte);
                getActivity().finish();
            }
        });

        // getArguments() is read without a null check, so whoever creates the fragment must set
        // the arguments.
        if (getArguments().containsKey("WPID")) {
            waypointId = getArguments().getLong("WPID");

            if (-1 != waypointId) {
                Uri uri = POIProvider.WAYPOINT_URI;
                // waypointId is a long, so the selection holds only digits, e.g. "_id = 42".
                String selection = "_id = " + Long.toString(waypointId);
                Cursor c = getActivity().getContentResolver().query(uri, null, selection, null, null);
                if (null != c) {
                    // Columns are read by position in the same order as WPItem.fromCursor: 1 name,
                    // 2 comment, 3 latitude, 4 longitude.
                    c.moveToFirst();
                    name.setText(c.getString(1));
                    comment.setText(c.getString(2));
                    latitude.setText(Double.toString(c.getDouble(3)));
                    longitude.setText(Double.toString(c.getDouble(4)));
                    c.close();
                }
            }  else  {
                // Missing extras fall back to -1000, which verifyLatLon refuses. Such a form
                // cannot be stored until other coordinates are typed in.
                Double lat = getActivity().getIntent().getDoubleExtra("wplat", -1000.0);
                Double lon = getActivity().getIntent().getDoubleExtra("wplon", -1000.0);
                latitude.setText(lat.toString());
                longitude.setText(lon.toString());
                // No row exists for id -1, so delete is turned off.
                delete.setEnabled(false);
            }
        }
        return rootView;
    }
}
