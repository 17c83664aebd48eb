/*
 * Stand-in for the gpx-parser library's Waypoint bean: a position with an optional name.
 */
package org.alternativevision.gpx.beans;

public class Waypoint {

    private final Double latitude;
    private final Double longitude;
    private String name;

    public Waypoint(Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
