// Stand-in for Google Maps: converts between points on the map and pixels of the map view (Web Mercator, 256 dp tiles).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double cameraX;
    private final double cameraY;
    private final double scale;
    private final int width;
    private final int height;

    /** center: the view pixel under the camera target; scale: pixels for the whole world. */
    Projection(LatLng target, double scale, double centerX, double centerY, int width, int height) {
        this.cameraX = mercatorX(target.longitude);
        this.cameraY = mercatorY(target.latitude);
        this.scale = scale;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    /**
     * No bearing or tilt enters these conversions, unlike Google Maps, whose projection follows a
     * rotated or tilted camera.
     */
    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(centerX + (mercatorX(location.longitude) - cameraX) * scale),
                (int) Math.round(centerY + (mercatorY(location.latitude) - cameraY) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromMercator(cameraX + (point.x - centerX) / scale, cameraY + (point.y - centerY) / scale);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0)));
    }
}
