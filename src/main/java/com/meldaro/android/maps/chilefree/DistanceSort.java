package com.meldaro.android.maps.chilefree;

import android.util.Pair;

import java.util.Comparator;

/**
 * Orders (distance, row position) pairs by ascending distance.
 */
@SuppressWarnings("rawtypes")
class DistanceSort implements Comparator<Pair> {

    @Override
    public int compare(Pair first, Pair second) {
        return Double.compare((Double) first.first, (Double) second.first);
    }
}
