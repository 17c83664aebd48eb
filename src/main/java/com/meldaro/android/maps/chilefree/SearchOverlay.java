/*
 * Draws a search result on the map, as a circle around a point or a rectangle for a bounding box,
 * plus a line from the current position to that destination. showSearch sets the destination and
 * marker, setCurrentPosition feeds GPS fixes, and changeRouting switches the routing type; all
 * three end in calcPath. calcPath draws a straight line for routing NONE or asks GraphHopper on a
 * background task. A successful route reports its distance text through viewer.gpsCallback and
 * triggers a redraw. loadGraphStorage loads the GraphHopper graph into static fields shared by all
 * instances.
 */
package com.meldaro.android.maps.chilefree;

import android.app.Application;
import android.graphics.Path;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.GraphHopperAPI;
import com.graphhopper.util.PointList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.Polyline;

// A map overlay to show the search results and routing
class SearchOverlay extends Layer {
	private final Paint redPaint;
	private final Paint routePaint;
	/**
	 * Static, so shared by every instance. It becomes true only after loadGraphStorage's
	 * background load reports no error, and calcPath refuses GraphHopper routing until then.
	 */
	private static boolean routingAvailable;
	private LatLong position;
	private LatLong destination;
	/**
	 * First point of the last drawn route line, which setCurrentPosition uses to skip re-routing.
	 * showSearch resets it to null, so a new search always routes.
	 */
	private LatLong lastRoutingStart;
	private Circle pointCircle;
	private Polyline streetBox;
	private Polyline routeLine;
	private String routing;
	private static GraphHopperAPI hopper;
	private final MapView viewer;
    private final String units;
    private final String unitString;
	private final int timeGap = 60;
	private long lastRoutingFinished;
	private static String TAG = "APPL Routing";
	private String searchDestination;
	/**
	 * Set while a GraphHopper request is in flight, so calcPath starts at most one at a time.
	 * onPostExecute clears it whether the result is used or discarded.
	 */
	private AtomicBoolean routingRunning = new AtomicBoolean(false);
	

	SearchOverlay(MapView aViewer, String units) {
		viewer = aViewer;
		routePaint = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255),
				8, Style.STROKE);
		routePaint.setDashPathEffect(new float[]{25, 15});
		redPaint = getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 255, 0, 0),
				4, Style.STROKE);
        this.units = units;
        // Units "0" means kilometres. Any other value converts distances with kmToMiles before
        // they are shown with the suffix m.
        if ("0".contentEquals(units)) {
            unitString = "km";
        }
        else {
            unitString = "m";
        }
    }
	
	private Paint getPaint(int color, int strokeWidth, Style style) {
		Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(style);
		return paint;
	}

	@Override
	public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas,
			Point topLeftPoint) {
		if (pointCircle != null) {
			pointCircle.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
		if (streetBox != null) {
			streetBox.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
		if (routeLine != null) {
			routeLine.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	void setCurrentPosition(Location location) {
		position = new LatLong(location.getLatitude(), location.getLongitude());
		// Both throttles apply only once a route line has been drawn for the current search.
		if (lastRoutingStart != null) {
			double distance = MapComputations.distance(position, lastRoutingStart);
			if (distance < 0.1) {			
				Log.i(TAG, "just routed a short distance ago " + distance);
				return;
			}
			// This local timeGap shadows the field and holds the nanoseconds since the last
			// accepted GraphHopper result. It is compared with 1000*1000*60 = 60,000,000 ns, so a
			// fix 40,000,000 ns after that result is skipped.
			double timeGap = System.nanoTime() - lastRoutingFinished;
			if (timeGap < 1000*1000*this.timeGap) {
				Log.i(TAG, "Just routed a short while ago " + timeGap);
				return;
			}
		}
		calcPath();
	}

	/**
	 * Reports only the destination name, which drops the old distance from the text, then
	 * re-routes. If a request is already running, calcPath only logs. The running task's
	 * onPostExecute then sees the changed routing, discards its result and calls calcPath again.
	 */
	synchronized void changeRouting(@NonNull String routing) {
		this.routing = routing;
		viewer.gpsCallback(searchDestination);
		calcPath();
	}
	
	synchronized void showSearch(String searchText, @NonNull LatLong aDestination,
								 double[] searchBox, @NonNull String aRouting) {
		// The name gets a trailing space because the route distance is appended to it in the
		// gpsCallback text; a null name leaves only the distance.
		if (searchText == null) {
			searchDestination = "";
		}
		else {
			searchDestination = searchText + " ";
		}
		lastRoutingStart = null;
		destination = aDestination;
		routing = aRouting;
		// A four-value box gets a rectangle and drops any old circle. Anything else, including
		// null, gets a circle at the destination and drops any old box.
		if (searchBox != null && searchBox.length == 4) {
			createStreetBox(searchBox);
			pointCircle = null;
		} else {
			createPointCircle(destination);
			streetBox = null;
		}
		calcPath();
	}
	
	/**
	 * Copies the best path's points, in order, into a new route line; createRouteLine ignores an
	 * empty path.
	 */
	private void createPolyline(GHResponse response) {
		int resultCount = response.getBest().getPoints().getSize();
		List<LatLong> geoPoints = new ArrayList<LatLong>(resultCount);
		PointList pl = response.getBest().getPoints();
		for (int p = 0; p < response.getBest().getPoints().getSize(); p++) {
			geoPoints.add(new LatLong(pl.getLatitude(p), pl.getLongitude(p)));
		}
		createRouteLine(geoPoints);
	}
	
	static void loadGraphStorage(final Application app) {
		if (!routingAvailable) {
			// Loads the graph from the app's files directory on a background thread and assigns
			// hopper there. routingAvailable becomes true only in onPostExecute, and only when no
			// error was reported.
			new GHAsyncTask<Void, Void, Path>() {
				@Override
				protected Path saveDoInBackground(Void... v) throws Exception {
					GraphHopper tmpHopp = new GraphHopper().forMobile();
					tmpHopp.load(app.getFilesDir().getAbsolutePath());
					hopper = tmpHopp;
					return null;
				}

				@Override
				protected void onPostExecute(Path o) {
					if (hasError()) {
						Log.w(TAG, "Loading error " + getErrorMessage());
					}
					else {
						routingAvailable = true;
					}
				}
			}.execute();
		}
	}
	
	private void calcPath() {
		// Once a position exists, routing must already be non-null, because contentEquals is
		// called on it; showSearch or changeRouting sets it.
		if (position == null) {
			log("Current location not yet available");
		} else if (routing.contentEquals("NONE")) {
			createSimpleRouteLine(position, destination);
		} else if (!routingAvailable) {
			Log.e(TAG, "Routing not available");
		} else {
			if (routingRunning.get()) {
				Log.i(TAG, "Routing still running");
			}
			else {
				routingRunning.set(true);
				new AsyncTask<Void, Void, GHResponse>() {
					// Records the routing type used for this request so that onPostExecute can
					// tell whether routing changed while the request ran.
					String currentRouting;
					@Override
					protected GHResponse doInBackground(Void... v) {
						// Uses bidirectional Dijkstra between the current position and the
						// destination, with turn instructions switched off.
						GHRequest req = new GHRequest(position.latitude, position.longitude,
								destination.latitude, destination.longitude)
								.setAlgorithm("dijkstrabi");
						req.getHints().put("instructions", Boolean.FALSE).
								put("douglas.minprecision", 1);
						req.setVehicle(routing);
						log("asking for routing type " + routing);
						currentRouting = routing;

						return hopper.route(req);
					}

					@Override
					protected void onPostExecute(GHResponse resp) {
						// Runs on the UI thread. The result is used only if routing is unchanged;
						// otherwise it is discarded and calcPath restarts with the new type.
						if (currentRouting.contentEquals(routing)) {
							if (resp != null && !resp.hasErrors()) {
								// GraphHopper reports metres, so 2500 becomes 2.5 km, which is
								// then passed through kmToMiles when units is not "0".
								double dist = resp.getBest().getDistance() / 1000;
                                createPolyline(resp);
								if (!"0".equals(units)) {
									dist = MapComputations.kmToMiles(dist);
								}
								viewer.gpsCallback(searchDestination + Utils.distformat.format(dist) + " " + unitString);
							} else {
								// A null or failed response removes the old route line and logs
								// its errors, and no distance is reported.
								routeLine = null;
								if (resp != null) {
									for (Throwable t : resp.getErrors()) {
										String message = t.getMessage();
										if (message.contains("Cannot find point 1") || message.contains("Cannot find point 2")) break;
									}
									log("Error:" + resp.getErrors());
								}
							}
							// The finish time feeds setCurrentPosition's throttle. Clearing the
							// flag lets the next call start a new request.
							lastRoutingFinished = System.nanoTime();
							routingRunning.set(false);
							viewer.redrawLayers();
						} else {
							log("Discarding routing for " + currentRouting);
							routingRunning.set(false);
							calcPath();
						}
					}
				}.execute();
			}
		}
	}

	private void createPointCircle(LatLong aDestination) {
		// Fixed radius of 100 metres, drawn with the red stroke only and no fill.
		pointCircle = new Circle(null, 0, null, redPaint);
		pointCircle.setLatLong(aDestination);
		pointCircle.setRadius(100);
		pointCircle.setDisplayModel(this.displayModel);
	}
	
	/**
	 * Synchronized with draw, so a frame does not see the line while it is being replaced here. An
	 * empty list keeps the previous line. The first point becomes lastRoutingStart, the reference
	 * for setCurrentPosition's distance check.
	 */
	private synchronized void createRouteLine(List<LatLong> geoPoints) {
		if (!geoPoints.isEmpty()) {
			routeLine = new Polyline(routePaint, AndroidGraphicFactory.INSTANCE);
			List<LatLong> coordinates = routeLine.getLatLongs();
			coordinates.addAll(geoPoints);
			lastRoutingStart = geoPoints.get(0);
			routeLine.setDisplayModel(this.displayModel);
		}
	}
	
	private void createSimpleRouteLine(LatLong start, LatLong end) {
		List<LatLong> geoPoints = new ArrayList<>();
		geoPoints.add(start);
		geoPoints.add(end);
		// The straight-line distance is reported with the destination text before the two-point
		// line is drawn.
		double dist = MapComputations.distance(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude());
        if (!"0".equals(units)) {
            dist = MapComputations.kmToMiles(dist);
        }
		viewer.gpsCallback(searchDestination + Utils.distformat.format(dist) + " " + unitString);
		createRouteLine(geoPoints);
		viewer.redrawLayers();
		}

	/**
	 * searchBox[0] and [2] are used as latitudes and [1] and [3] as longitudes. The five points
	 * trace the four corners and return to the first one to close the rectangle.
	 */
	private void createStreetBox(double[] searchBox) {
		streetBox = new Polyline(redPaint, AndroidGraphicFactory.INSTANCE);
		streetBox.getLatLongs().add(new LatLong(searchBox[0], searchBox[1]));
		streetBox.getLatLongs().add(new LatLong(searchBox[0], searchBox[3]));
		streetBox.getLatLongs().add(new LatLong(searchBox[2], searchBox[3]));
		streetBox.getLatLongs().add(new LatLong(searchBox[2], searchBox[1]));
		streetBox.getLatLongs().add(new LatLong(searchBox[0], searchBox[1]));
		streetBox.setDisplayModel(this.displayModel);
	}
	
	private void log(String str) {
		Log.d(TAG, str);
	}
}
