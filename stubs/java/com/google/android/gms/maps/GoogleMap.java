// Stand-in for Google Maps: a map drawn plainly in the fragment's view; it keeps the camera, markers and lines, and calls the camera and marker listeners when they move.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private static final float MIN_ZOOM = 2f;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Runnable redraw = this::redraw;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View view;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int padLeft, padTop, padRight, padBottom;
    private float maxZoom = 21f;
    private boolean myLocationEnabled;
    private OnMarkerDragListener markerDragListener;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    // Touch state of the view: last pointer position, the marker being dragged, whether it moved.
    private float lastX, lastY;
    private Marker dragged;
    private boolean moved;

    GoogleMap(View view) {
        this.view = view;
    }

    void attach(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, polylines, redraw);
        polylines.add(line);
        redraw();
        return line;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update, null);
    }

    /**
     * The duration is ignored, unlike in Google Maps, which animates over that many milliseconds.
     * Here the camera jumps at once, and onFinish follows on the next turn of the main loop.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        applyCamera(update, callback);
    }

    /** The camera takes its new place at once; the listeners hear of it on the next turn of the main loop. */
    private void applyCamera(CameraUpdate update, CancelableCallback callback) {
        if (update.position != null) {
            camera = new CameraPosition(update.position.target, clampZoom(update.position.zoom));
        } else {
            camera = fit(update.bounds, update.padding);
        }
        redraw();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveListener != null) moveListener.onCameraMove();
            if (callback != null) callback.onFinish();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double west = Projection.mercatorX(bounds.southwest.longitude);
        double east = Projection.mercatorX(bounds.northeast.longitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double w = Math.max(1, width() - padLeft - padRight - 2 * padding);
        double h = Math.max(1, height() - padTop - padBottom - 2 * padding);
        double zoom = maxZoom;
        if (east > west || south > north) {
            double scale = Math.min(w / Math.max(east - west, 1e-12), h / Math.max(south - north, 1e-12));
            zoom = Math.log(scale / tileSize()) / Math.log(2);
        }
        LatLng center = Projection.fromMercator((west + east) / 2, (north + south) / 2);
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }

    public Projection getProjection() {
        return new Projection(camera.target, tileSize() * Math.pow(2, camera.zoom),
                padLeft + (width() - padLeft - padRight) / 2.0, padTop + (height() - padTop - padBottom) / 2.0,
                width(), height());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padLeft = left;
        padTop = top;
        padRight = right;
        padBottom = bottom;
        redraw();
    }

    /** The style is not drawn: the map stays plain. */
    public boolean setMapStyle(MapStyleOptions style) {
        // Always true, whereas Google Maps returns false when the style could not be parsed.
        return true;
    }

    public void setMaxZoomPreference(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Only the flag is stored here. No location dot or button is drawn and no permission is
     * checked, unlike Google Maps, which throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }

    private double tileSize() {
        return 256 * density();
    }

    /**
     * Before layout, the display's size is used for the view's size. Google Maps instead throws
     * IllegalStateException when newLatLngBounds with padding only is applied before the map has
     * had its layout.
     */
    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
    }

    private void redraw() {
        view.postInvalidate();
    }

    /** A drag on a draggable marker moves it; any other drag pans the camera while scroll gestures are on. */
    boolean onTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = e.getX();
                lastY = e.getY();
                moved = false;
                dragged = markerAt((int) lastX, (int) lastY);
                return true;
            case MotionEvent.ACTION_MOVE:
                Projection projection = getProjection();
                // A drag starts with the first move over a draggable marker, whereas Google Maps
                // needs a long press on the marker before it can be dragged.
                if (dragged != null) {
                    if (!moved && markerDragListener != null) markerDragListener.onMarkerDragStart(dragged);
                    moved = true;
                    dragged.setPosition(projection.fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                    if (markerDragListener != null) markerDragListener.onMarkerDrag(dragged);
                } else if (uiSettings.isScrollGesturesEnabled()) {
                    moved = true;
                    Point center = projection.toScreenLocation(camera.target);
                    center.offset(Math.round(lastX - e.getX()), Math.round(lastY - e.getY()));
                    camera = new CameraPosition(projection.fromScreenLocation(center), camera.zoom);
                    redraw();
                    if (moveListener != null) moveListener.onCameraMove();
                }
                lastX = e.getX();
                lastY = e.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (moved && dragged != null) {
                    if (markerDragListener != null) markerDragListener.onMarkerDragEnd(dragged);
                } else if (moved && idleListener != null) {
                    idleListener.onCameraIdle();
                }
                dragged = null;
                moved = false;
                return true;
            default:
                return false;
        }
    }

    private Marker markerAt(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (m.isDraggable() && m.isVisible() && m.getPosition() != null
                    && markerBounds(m, projection.toScreenLocation(m.getPosition())).contains(x, y)) {
                return m;
            }
        }
        return null;
    }

    private Drawable icon(Marker m) {
        if (m.getIcon() == null) return null;
        if (m.getIcon().bitmap != null) return new android.graphics.drawable.BitmapDrawable(view.getResources(), m.getIcon().bitmap);
        try {
            return view.getContext().getDrawable(m.getIcon().resourceId);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Rect markerBounds(Marker m, Point p) {
        Drawable d = icon(m);
        int w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : Math.round(24 * density());
        int h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : Math.round(24 * density());
        int left = Math.round(p.x - m.getAnchorU() * w);
        int top = Math.round(p.y - m.getAnchorV() * h);
        return new Rect(left, top, left + w, top + h);
    }

    /** Plain drawing: a light ground, then lines and markers (their icon, or a red dot). */
    void draw(Canvas canvas) {
        canvas.drawColor(0xFFE8E6DF);
        Projection projection = getProjection();
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : polylines) {
            Path path = new Path();
            List<LatLng> points = line.getPoints();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y);
                else path.lineTo(p.x, p.y);
            }
            paint.setStrokeWidth(line.getWidth());
            paint.setColor(line.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker m : markers) {
            if (!m.isVisible() || m.getPosition() == null) continue;
            Point p = projection.toScreenLocation(m.getPosition());
            Rect bounds = markerBounds(m, p);
            canvas.save();
            canvas.rotate(m.getRotation(), p.x, p.y);
            Drawable d = icon(m);
            if (d != null) {
                d.setBounds(bounds);
                d.setAlpha(Math.round(m.getAlpha() * 255));
                d.draw(canvas);
            } else {
                paint.setColor(0xFFD32F2F);
                paint.setAlpha(Math.round(m.getAlpha() * 255));
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.width() / 2f, paint);
            }
            canvas.restore();
        }
    }
}
