/*
 * Tracks the GPS position while the activity is resumed. On each fix it starts a TRLoadRadarsTask
 * with the position, the bearing and the shared holder. The two toggles write the holder's flags
 * that the task reads. The centre button and the first fix move the map to the user's last point.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

/**
 * Speed-camera map. Every location update reloads the cameras around the user and the warning
 * banner for the nearest one ahead.
 */
public class Photoradar extends MapActivity implements LocationListener {

	private MapView mapView;
	private LocationManager locationManager;
	private GeoPoint userPoint;
	/**
	 * One holder serves every task started, so whatever state a task leaves in it carries over to
	 * the next fix.
	 */
	private final WarningViewHolder holder = new WarningViewHolder();

	/**
	 * The banner's views and the warning state that TRLoadRadarsTask reads and updates.
	 */
	public static class WarningViewHolder {
		String PID;
		boolean alarmed;
		/**
		 * Both warnings start on; onCreate sets the toggles from these values, so a changed
		 * default also changes the initial toggle state.
		 */
		boolean warnAboutRadars = true;
		boolean soundWarn = true;
		LinearLayout container;
		TextView distance;
		TextView speedLimit;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.radar_map);

		mapView = (MapView) findViewById(R.id.mapview);
		holder.container = (LinearLayout) findViewById(R.id.rm_warning);
		holder.distance = (TextView) findViewById(R.id.rm_radar_distance_value);
		holder.speedLimit = (TextView) findViewById(R.id.rm_speed_value);
		holder.container.setVisibility(View.INVISIBLE);

		ToggleButton warn = (ToggleButton) findViewById(R.id.toggleButton1);
		warn.setChecked(holder.warnAboutRadars);
		warn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.warnAboutRadars = isChecked;
				// Turning warnings off hides the banner at once instead of waiting for the next
				// fix.
				if (!isChecked)
					holder.container.setVisibility(View.INVISIBLE);
			}
		});
		ToggleButton sound = (ToggleButton) findViewById(R.id.toggle_sound);
		sound.setChecked(holder.soundWarn);
		sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				holder.soundWarn = isChecked;
			}
		});

		findViewById(R.id.center_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Before the first fix there is nowhere to centre on, so the click does nothing.
				if (userPoint != null)
					mapView.getController().animateTo(userPoint);
			}
		});
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// GPS only, at least 1000 ms between updates and a 0 m minimum distance, so fixes keep
		// coming while the user stands still.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
	}

	@Override
	protected void onPause() {
		// Updates stop while paused so that no task starts for a hidden map; onResume registers
		// again.
		locationManager.removeUpdates(this);
		super.onPause();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Degrees to truncated microdegrees, e.g. 21.5 becomes 21500000.
		int latE6 = (int) (location.getLatitude() * 1E6), lngE6 = (int) (location.getLongitude() * 1E6);
		// Only the first fix moves the map, so a user who has panned away is not pulled back on
		// every update.
		boolean firstFix = userPoint == null;
		userPoint = new GeoPoint(latE6, lngE6);
		if (firstFix)
			mapView.getController().animateTo(userPoint);
		// A new task for every fix, given the bearing along with the position.
		new TRLoadRadarsTask(this, mapView, latE6, lngE6, holder, location.getBearing()).execute();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
