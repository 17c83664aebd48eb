package com.meldaro.android.maps.chilefree;

import android.support.v4.app.Fragment;

/**
 * Shows, edits and creates one saved map view: extras MVID (-1 or none for a new one), mvlat,
 * mvlon and the byte mvzoom.
 */
public class MapViewDetailActivity extends DetailActivity {

    @Override
    String idKey() {
        return "MVID";
    }

    @Override
    Fragment createFragment() {
        return new MapViewDetailFragment();
    }
}
