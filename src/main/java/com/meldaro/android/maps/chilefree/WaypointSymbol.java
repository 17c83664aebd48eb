package com.meldaro.android.maps.chilefree;

import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.overlay.Circle;

/**
 * A waypoint of a GPX track file: a filled dot on the map with its name as info text.
 */
class WaypointSymbol extends Circle {
    /**
     * Radius of the dot in metres.
     */
    private static final float RADIUS = 20;
    final String info;

    WaypointSymbol(LatLong position, Paint paint, String info) {
        super(position, RADIUS, paint, null);
        this.info = info;
    }

    /**
     * The dot's radius in pixels at this latitude and zoom level.
     */
    int getSize(double latitude, byte zoomLevel) {
        return getRadiusInPixels(latitude, zoomLevel);
    }
}
