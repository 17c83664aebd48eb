/*
 * Draws the contents of a GPX stream on a mapsforge map. createPolyline parses the stream, turning
 * each track into a dashed polyline and each waypoint into a named WaypointSymbol, and draw paints
 * them on every frame. Tracks show at every zoom level, waypoints only above zoom 12 and their
 * names only above zoom 14. createPolyline reads this.displayModel, so the layer must have its
 * display model before it is called.
 */
package com.meldaro.android.maps.chilefree;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.alternativevision.gpx.GPXParser;
import org.alternativevision.gpx.beans.GPX;
import org.alternativevision.gpx.beans.Track;
import org.alternativevision.gpx.beans.Waypoint;
import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;

/**
 * A layer that draws the tracks and waypoints of a GPX file.
 */
public class RouteOverlay extends Layer {
	/**
	 * Filled only by createPolyline and never cleared, so parsing a second stream adds to the
	 * lines already drawn.
	 */
	private List<Polyline> routeLines;
	private List<WaypointSymbol> wayPoints;
	private Paint routePaint = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 170, 200),
			8, Style.STROKE);
	private Paint wayPointPaint;

	public RouteOverlay() {
		// The dash pattern draws 25 and skips 15. The waypoint paint below uses the same colour
		// but fills instead of stroking.
		routePaint.setDashPathEffect(new float[]{25, 15});
		wayPointPaint = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 170, 200),
				8, Style.FILL);
		routeLines = new ArrayList<Polyline>();
		wayPoints = new ArrayList<>();
	}

	private static Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}
	
	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
			Point topLeftPoint) {
		for (Polyline routeLine : routeLines) {
			routeLine.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
        if (zoomLevel > 12) {
            for (WaypointSymbol w : wayPoints) {
                w.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
                // A label needs a non-empty name. Its pixel position is the point's Mercator
                // position at this zoom minus topLeftPoint, and the text starts size pixels to the
                // right and size/2 below it.
                if (zoomLevel > 14 && w.info != null && !w.info.isEmpty()) {
                    int size = w.getSize(w.getPosition().latitude, zoomLevel);
                    long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());
                    int pointX = (int)(MercatorProjection.longitudeToPixelX(w.getPosition().longitude, mapSize) - topLeftPoint.x);
                    int pointY = (int)(MercatorProjection.latitudeToPixelY(w.getPosition().latitude, mapSize) - topLeftPoint.y);
                    canvas.drawText(w.info, pointX + size, pointY + (int) (size / 2f), wayPointPaint);
                }
            }
        }
	}

	void createPolyline(InputStream in) {
        // Text size scales with the display: a scale factor of 1.5 gives 30. This line runs before
        // the try, so the catch below does not cover it.
        wayPointPaint.setTextSize(this.displayModel.getScaleFactor() * 20f);
		GPX gpx;
		// Any exception during parsing or conversion is swallowed. Tracks and waypoints added
		// before the failure stay in the lists.
		try {
			GPXParser parser = new GPXParser();
			gpx = parser.parseGPX(in);
			Set<Track> trackList = gpx.getTracks();
			if (trackList != null) {
				for (Track track : trackList) {
					Polyline routeLine = new Polyline(routePaint, AndroidGraphicFactory.INSTANCE);
					routeLine.setDisplayModel(this.displayModel);
					List<LatLong> coordinates = routeLine.getLatLongs();
					// Track points are appended in file order, which sets the order in which the
					// line is drawn.
					for (Waypoint pt : track.getTrackPoints()) {
						coordinates.add(new LatLong(pt.getLatitude().doubleValue(),
								pt.getLongitude().doubleValue()));
					}
					routeLines.add(routeLine);
				}
			}
			Set<Waypoint> wpList = gpx.getWaypoints();
			if (wpList != null) {
				for (Waypoint wp : wpList) {
                    WaypointSymbol symbol = new WaypointSymbol(new LatLong(wp.getLatitude().doubleValue(),
                            wp.getLongitude().doubleValue()), wayPointPaint, wp.getName());
                    symbol.setDisplayModel(this.displayModel);
                    wayPoints.add(symbol);
				}
			}

		} catch (Exception e) {

		}
	}
}
