package com.meldaro.android.maps.chilefree;

import android.support.v4.app.Fragment;

/**
 * Shows, edits and creates one waypoint: extras WPID (-1 or none for a new one), wplat and wplon.
 */
public class WaypointDetailActivity extends DetailActivity {

    @Override
    String idKey() {
        return "WPID";
    }

    @Override
    Fragment createFragment() {
        return new WaypointDetailFragment();
    }
}
