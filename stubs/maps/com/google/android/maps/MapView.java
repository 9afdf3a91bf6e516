/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves in
 * working form. It draws no tiles: a plain background and its overlays. It keeps a centre, maps
 * pixels to microdegrees at a fixed scale and hands a tap to its overlays as a GeoPoint.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
	/** Microdegrees per pixel, about 1.1 m at the equator. */
	static final int E6_PER_PIXEL = 10;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(0, 0);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	GeoPoint fromPixels(float x, float y) {
		return new GeoPoint(center.getLatitudeE6() - (int) ((y - getHeight() / 2) * E6_PER_PIXEL),
				center.getLongitudeE6() + (int) ((x - getWidth() / 2) * E6_PER_PIXEL));
	}

	Point toPixels(GeoPoint point) {
		return new Point(getWidth() / 2 + (point.getLongitudeE6() - center.getLongitudeE6()) / E6_PER_PIXEL,
				getHeight() / 2 - (point.getLatitudeE6() - center.getLatitudeE6()) / E6_PER_PIXEL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = fromPixels(event.getX(), event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}
}
