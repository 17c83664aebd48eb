/*
 * Edit form for one saved map view: name, comment, latitude, longitude and zoom level. On creation
 * it fills the fields from the stored row whose id arrives in the MVID argument. For id -1 it
 * fills them instead from the mvlat, mvlon and mvzoom extras of the hosting activity's intent.
 * Save and Show both parse and check the coordinates, store the view through MapviewManager and
 * remember the returned row id. Save then closes the activity, while Show opens MapView at that
 * position. Delete removes the row and returns to the map-view search list.
 */
package com.meldaro.android.maps.chilefree;

import android.app.Activity;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A mapview fragment 
 */
public class MapViewDetailFragment extends Fragment {

    ScrollView outer;
    
	/**
	 * Row id of the view being edited. It is -1 for a new view until a save returns a URI, and
	 * null if no MVID argument was given.
	 */
	Long mapviewId;
	EditText name;
	EditText comment;
	EditText latitude;
	EditText longitude;
	SeekBar zoomlevel;
	
	Button save;
	Button show;
	Button delete;
	
	Double lat;
	Double lon;
	byte zoom;
	
	void showSnackbar(int string) {
        // hide the soft keyboard before showing the snackbar
        InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden first so the soft input does not cover the snackbar at the bottom
        // of the screen.
        inputManager.hideSoftInputFromWindow(outer.getWindowToken(), 0);
        Snackbar.make(outer, string, Snackbar.LENGTH_LONG).show();
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Activity activity = this.getActivity();
        CollapsingToolbarLayout appBarLayout = activity.findViewById(R.id.toolbar_layout);
        if (appBarLayout != null) {
            appBarLayout.setTitle(getString(R.string.mapview));
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.mapview_detail, container, false);
		
		outer = rootView.findViewById(R.id.outer);
		
		name = rootView.findViewById(R.id.name);
		comment = rootView.findViewById(R.id.comment);
		latitude = rootView.findViewById(R.id.latitude);
		longitude = rootView.findViewById(R.id.longitude);

		//zoomlevel
		zoomlevel = rootView.findViewById(R.id.zoomlevel);
		// The seek bar holds zoom minus minZoom, so its range is 0 to 14 for zoom 6 to 20; for
		// example, zoom 15 is progress 9.
		zoomlevel.setMax(MapConfiguration.maxZoom - MapConfiguration.minZoom);
		
		final TextView textView = rootView.findViewById(R.id.zoomlevelValue);
		// The label shows the raw progress value, not the zoom level it stands for.
		textView.setText(String.valueOf(zoomlevel.getProgress()));
		zoomlevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
				textView.setText(String.valueOf(progressValue));
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		
		//SAVE
        save = rootView.findViewById(R.id.save);
        save.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
            	String vName = name.getText().toString();
            	String vComment = comment.getText().toString();
            	String vLatitude = latitude.getText().toString();
            	// An empty coordinate field is treated as 0 rather than left to fail parsing.
            	if (vLatitude.isEmpty()) vLatitude = "0";
            	String vLongitude = longitude.getText().toString();
            	if (vLongitude.isEmpty()) vLongitude = "0";
            	Double vLat = Utils.parseCoordinate(vLatitude);
            	Double vLon = Utils.parseCoordinate(vLongitude);
            	if (Utils.verifyLatLon(vLat, vLon)) {
	            	// Only views inside the map's bounding box are saved; otherwise the form stays
	            	// open and a snackbar is shown.
	            	if (MeldaroMap.mapBoundingBox.contains(vLat, vLon)) { 
	            		int vZoomlevel = zoomlevel.getProgress() + MapConfiguration.minZoom;
		            	Uri uri = MapviewManager.update(getActivity(), mapviewId, vName, vComment, vLat, vLon, vZoomlevel);
		            	if (null != uri) {
							String lastPathSegment = uri.getLastPathSegment();
							// Keeping the returned id means a later save from this screen passes
							// the stored row's id instead of the earlier value.
							mapviewId = Long.parseLong(lastPathSegment);
		            	}
		            	
		            	//close this Activity
		            	getActivity().finish();    
	            		
	            	} else {
	            		showSnackbar(R.string.snackbar_viewoutsidemaparea);
	            	}
            	} else {
            		showSnackbar( R.string.error_lat_lon);
            	}
            }
        });
        
		//SHOW ON MAP
        show = rootView.findViewById(R.id.showonmap);
        show.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
            	String vName = name.getText().toString();
            	String vComment = comment.getText().toString();
            	String vLatitude = latitude.getText().toString();
            	if (vLatitude.isEmpty()) vLatitude = "0";
            	String vLongitude = longitude.getText().toString();
            	if (vLongitude.isEmpty()) vLongitude = "0";
            	Double vLat = Utils.parseCoordinate(vLatitude);
            	Double vLon = Utils.parseCoordinate(vLongitude);
            	if (Utils.verifyLatLon(vLat, vLon)) {
	            		// Unlike Save, Show stores the view before the bounds check, so a view
	            		// outside the map area is still saved but not displayed.
	            		int vZoomlevel = zoomlevel.getProgress() + MapConfiguration.minZoom;
	            		//save the map view before showing
		            	Uri uri = MapviewManager.update(getActivity(), mapviewId, vName, vComment, vLat, vLon, vZoomlevel);
		            	if (null != uri) {
							String lastPathSegment = uri.getLastPathSegment();
							mapviewId = Long.parseLong(lastPathSegment);
		            	}
	            		//show the map view without closing this Activity
	            		if (MeldaroMap.mapBoundingBox.contains(vLat, vLon)) { 
							Intent i = new Intent(getActivity(), MapView.class);
		            		// The extras tell MapView what to show: the name, the flag mvm set to
		            		// true, the coordinates, and the zoom as minZoom plus progress.
		            		i.addFlags(Utils.MAPSTARTFLAGS);
		            		i.putExtra("mvn", vName);
		            		i.putExtra("mvm", true);
		            		i.putExtra("mvlat", vLat);
		            		i.putExtra("mvlon", vLon);
		            		i.putExtra("mvzoom", vZoomlevel);
						    startActivity(i);
	            		} else {
	            			showSnackbar(R.string.snackbar_viewoutsidemaparea);
	            		}
            	} else {
            		showSnackbar(R.string.error_lat_lon);
            	}
            }
        });
        
        //DELETE
        delete = rootView.findViewById(R.id.delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {

            	MapviewManager.delete(getActivity(), mapviewId);

            	// After the row is removed, the search list is started with poiclass mvsearch
            	// before this activity finishes, so the user lands back on the list of map views.
            	Intent returnIntent = new Intent(getActivity(), POIListActivity.class)
            	.putExtra("poiclass", "mvsearch");
            	startActivity(returnIntent);
            
            	//close this Activity
            	getActivity().finish();

            }
        });
        
        //setup initial values, if any
        if (getArguments().containsKey("MVID")) {
        	mapviewId = getArguments().getLong("MVID");
        	if (-1 != mapviewId) {
				Uri mapviewUri = POIProvider.MAPVIEW_URI;
				String selection = "_id = " + Long.toString(mapviewId);
				// The query selects the row by its _id. Columns 1 to 5 are then read as name,
				// comment, latitude, longitude and zoom.
				Cursor cursor = getActivity().getContentResolver().query(
						mapviewUri,  
						null, 
						selection, 
						null,  
						null
				);
				if (null != cursor) {
					cursor.moveToFirst();
		        	name.setText(cursor.getString(1));
		        	comment.setText(cursor.getString(2));
		        	latitude.setText(Double.toString(cursor.getDouble(3)));
		        	longitude.setText(Double.toString(cursor.getDouble(4)));
		        	// The stored zoom is turned back into seek bar progress by subtracting
		        	// minZoom.
		        	zoomlevel.setProgress(cursor.getInt(5) - MapConfiguration.minZoom);
		        	cursor.close();
				}
        	} else {
        		//new map view, take the values passed with the intent
        		lat = getActivity().getIntent().getDoubleExtra("mvlat", -1000);
                // Like lat above, a missing coordinate extra defaults to -1000, which is outside
                // any valid latitude or longitude, and a missing zoom defaults to 0.
                lon = getActivity().getIntent().getDoubleExtra("mvlon", -1000);
                zoom = getActivity().getIntent().getByteExtra("mvzoom", (byte) 0);
                latitude.setText(lat.toString());
                longitude.setText(lon.toString());
                zoomlevel.setProgress(zoom - MapConfiguration.minZoom);
                //nothing to delete yet
                delete.setEnabled(false);
        	}
        }
        	
		return rootView;
	}
}
