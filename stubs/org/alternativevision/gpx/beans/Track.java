/*
 * Stand-in for the gpx-parser library's Track bean: the points of a track, in file order.
 */
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {

    private final ArrayList<Waypoint> trackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() {
        return trackPoints;
    }
}
