/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves the map's centre.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.postInvalidate();
	}

	/** No tiles, so nothing to animate: the map moves at once. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}
}
