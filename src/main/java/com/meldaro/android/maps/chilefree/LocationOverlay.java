/*
 * Draws the device position on a mapsforge map as two circles: an inner filled circle whose radius
 * in meters is the reported location accuracy, and an outer stroked ring with a fixed radius of 50
 * pixels. setCurrentPosition moves both circles to each new fix and shows the layer, or hides the
 * layer when given null. draw passes this layer's display model to the circles on first use, then
 * draws the inner circle before the outer one so the ring lands on top.
 */
package com.meldaro.android.maps.chilefree;

import android.location.Location;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Circle;
import org.mapsforge.map.layer.overlay.FixedPixelCircle;

/**
 * LocationOverlay for showing the current location.
 */
final class LocationOverlay extends Layer {
    private final Circle circleInner;
    private final FixedPixelCircle circleOuter;

    LocationOverlay() {
        // Both circles start with no position and zero radius, and get a place only once
        // setCurrentPosition receives a location.
        this.circleInner = new Circle(null, 0, getDefaultCircleFill(), getDefaultCircleStroke());
        this.circleOuter = new FixedPixelCircle(null, 0, null, getDefaultCircleStroke());
    }

    private Paint getDefaultCircleFill() {
        // The colour arguments are alpha, red, green and blue, so this is a translucent blue fill
        // (alpha 48 of 255).
        return getPaint(AndroidGraphicFactory.INSTANCE.createColor(48, 0, 0, 255), 0, Style.FILL);
    }

    private Paint getDefaultCircleStroke() {
        return getPaint(AndroidGraphicFactory.INSTANCE.createColor(160, 0, 0, 255), 2, Style.STROKE);
    }

    @Override
    public synchronized void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
        // The circles are drawn directly rather than added as layers, so they have no display
        // model of their own until this layer's model is copied in.
        if (this.circleInner.getDisplayModel() == null) {
            // make sure that the DisplayModel is set
            this.circleInner.setDisplayModel(this.displayModel);
        }
        if (this.circleOuter.getDisplayModel() == null) {
            this.circleOuter.setDisplayModel(this.displayModel);
        }
        this.circleInner.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
        this.circleOuter.draw(boundingBox, zoomLevel, canvas, topLeftPoint);
    }

    private Paint getPaint(int color, int strokeWidth, Style style) {
        Paint paint = AndroidGraphicFactory.INSTANCE.createPaint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(style);
        return paint;
    }

    final void setCurrentPosition(Location location) {
        if (location != null) {
            LatLong currentPosition = new LatLong(location.getLatitude(), location.getLongitude());
            this.circleInner.setLatLong(currentPosition);
            this.circleInner.setRadius(location.getAccuracy());
            this.circleOuter.setLatLong(currentPosition);
            // A FixedPixelCircle keeps its radius in pixels, so the ring stays the same size at
            // every zoom while the inner circle grows or shrinks with accuracy.
            this.circleOuter.setRadius(50f);
            if (!isVisible()) setVisible(true, true);
        } else if (isVisible()) {
            setVisible(false, true);
        }
    }
}
