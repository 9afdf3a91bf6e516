/*
 * Lets the user pick a point on a map and returns it to the caller as an activity result. onCreate
 * centres the map on the last GPS fix and adds an overlay whose tap calls returnPlace. returnPlace
 * reverse-geocodes the point, builds the address text and finishes the activity.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.List;

/**
 * Map on which the user taps the place of a violation. It returns RESULT_OK with "location" (the
 * address, or the coordinates when none is known, each line followed by a separator), "latitude"
 * and "longitude" (microdegrees).
 */
public class LocationMap extends MapActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locationmap);

		MapView mapView = (MapView) findViewById(R.id.mapview);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without a stored GPS fix the map keeps its default centre.
		Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (last != null) {
			// GeoPoint takes microdegrees, so 21.5 degrees becomes 21500000; the cast drops any
			// finer fraction.
			mapView.getController().setCenter(new GeoPoint((int) (last.getLatitude() * 1E6),
					(int) (last.getLongitude() * 1E6)));
		}

		mapView.getOverlays().add(new Overlay() {
			@Override
			public boolean onTap(GeoPoint p, MapView mapView) {
				returnPlace(p);
				return true;
			}
		});
	}

	private void returnPlace(GeoPoint p) {
		// Back to degrees for the Geocoder, e.g. 21500000 / 1E6 = 21.5.
		double latitude = p.getLatitudeE6() / 1E6, longitude = p.getLongitudeE6() / 1E6;
		StringBuilder location = new StringBuilder();
		try {
			List<Address> addresses = new Geocoder(this).getFromLocation(latitude, longitude, 1);
			if (!addresses.isEmpty()) {
				// Only the first address is used; getMaxAddressLineIndex is inclusive, so the loop
				// runs up to and including it.
				for (int i = 0; i <= addresses.get(0).getMaxAddressLineIndex(); i++)
					location.append(addresses.get(0).getAddressLine(i)).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached when the geocoder found nothing, gave no lines or threw; the text is then e.g.
		// "52.23, 21.01" followed by a newline.
		if (location.length() == 0)
			location.append(latitude).append(", ").append(longitude).append('\n');

		Intent result = new Intent();
		result.putExtra("location", location.toString());
		// The raw microdegree ints are returned, not the degrees written into the text.
		result.putExtra("latitude", p.getLatitudeE6());
		result.putExtra("longitude", p.getLongitudeE6());
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
