/*
 * Stand-in for the gpx-parser library's GPX bean: the tracks and waypoints of one GPX file, in
 * file order.
 */
package org.alternativevision.gpx.beans;

import java.util.LinkedHashSet;
import java.util.Set;

public class GPX {

    private final Set<Track> tracks = new LinkedHashSet<>();
    private final Set<Waypoint> waypoints = new LinkedHashSet<>();

    public Set<Track> getTracks() {
        return tracks;
    }

    public Set<Waypoint> getWaypoints() {
        return waypoints;
    }
}
