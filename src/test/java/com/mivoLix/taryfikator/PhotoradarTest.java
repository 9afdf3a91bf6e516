/*
 * Robolectric tests that open the speed-camera map and feed it simulated GPS fixes near the
 * shipped cameras. They then check the banner, the markers, the alarm sound, the dialog and the
 * map centring. Every MediaPlayer created is recorded, so the list size counts alarms. Each fix
 * first waits a second so that the one-second update interval lets it through.
 */
package com.mivoLix.taryfikator;

import static com.mivoLix.taryfikator.TestSupport.idle;
import static com.mivoLix.taryfikator.TestSupport.openFromMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoradarTest {

	/** Camera WAW-001 of the shipped data, limit 50 km/h. */
	private static final double CAMERA_LAT = 52.2300, CAMERA_LNG = 21.0100;
	/**
	 * Filled by the create listener; its size is the number of alarms played.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private Photoradar map;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// Every media source reads as 600 ms long with no preparation delay, so an alarm
				// can start at once.
				return new ShadowMediaPlayer.MediaInfo(600, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		map = openFromMenu(R.id.violation);
	}

	/** Drives towards the camera from the south, kmSouth away. */
	private void driveTo(double kmSouth) {
		// One degree of latitude is taken as 111 km, so 0.1 km south is about 0.0009 degrees below
		// the camera.
		driveTo(CAMERA_LAT - kmSouth / 111.0, CAMERA_LNG, 0);
	}

	private void driveTo(double lat, double lng, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setBearing(bearing);
		// The map asks for an update at most once a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The fix carries the current elapsed time so that it is as fresh as the clock just
		// advanced.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Lets the work started by the fix finish before anything is checked.
		idle();
	}

	private View banner() {
		return map.findViewById(R.id.rm_warning);
	}

	private String text(int id) {
		return ((TextView) map.findViewById(id)).getText().toString();
	}

	@Test
	public void redBannerMarkersAndAlarmNearCamera() {
		driveTo(0.1);
		// The same truncating conversion as Photoradar.onLocationChanged, so the centre matches
		// exactly.
		int userLatE6 = (int) ((CAMERA_LAT - 0.1 / 111.0) * 1E6);
		MapView mapView = (MapView) map.findViewById(R.id.mapview);
		assertEquals(userLatE6, mapView.getMapCenter().getLatitudeE6()); // the first fix centres the map
		assertEquals(View.VISIBLE, banner().getVisibility());
		// 100 m falls in the red band.
		assertEquals(R.drawable.radar_map_warning_bgd_red, shadowOf(banner().getBackground()).getCreatedFromResId());
		assertEquals("100 m", text(R.id.rm_radar_distance_value));
		assertEquals("50", text(R.id.rm_speed_value));
		// The markers overlay is the first, and after the second fix it is the only one.
		TRRadarsItemizedOverlay markers = (TRRadarsItemizedOverlay) mapView.getOverlays().get(0);
		assertEquals(3, markers.size()); // the Kraków camera is outside the box
		assertEquals(R.drawable.speedcameraselected,
				shadowOf(markers.getItem(0).getMarker(0)).getCreatedFromResId());
		assertEquals(1, players.size());
		// One alarm, already playing.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

		mapView.getController().setCenter(new GeoPoint(0, 0)); // the user moves the map away
		driveTo(0.1); // the same camera sounds only once, the overlay is replaced, not stacked, and the map stays
		assertEquals(1, players.size());
		assertEquals(1, mapView.getOverlays().size());
		assertEquals(0, mapView.getMapCenter().getLatitudeE6());

		// The centre button brings the map back to the last fix.
		map.findViewById(R.id.center_map).performClick();
		assertEquals(userLatE6, mapView.getMapCenter().getLatitudeE6());
		// Tapping 5 pixels above the camera's point still hits its marker, which is drawn upward
		// from its bottom-centre anchor.
		long t = SystemClock.uptimeMillis();
		// The camera stands 0.1 km north: 901 microdegrees, 90 pixels above the centre.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, mapView.getWidth() / 2,
				mapView.getHeight() / 2 - 95, 0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The title is the limit and the snippet the distance in km.
		assertEquals("50km/h", shadowOf(dialog).getTitle().toString());
		assertEquals("0.1km", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void nextCameraSoundsToo() {
		driveTo(0.1);
		// The first camera sounds once.
		assertEquals(1, players.size());
		// On north to camera WAW-002 at 52.25, 21.03: seen from 0.5 km, then reached.
		driveTo(52.25 - 0.5 / 111.0, 21.03, 0);
		// 0.5 km away falls in the orange band.
		assertEquals(R.drawable.radar_map_warning_bgd_orange, shadowOf(banner().getBackground()).getCreatedFromResId());
		driveTo(52.25 - 0.1 / 111.0, 21.03, 0);
		assertEquals("70", text(R.id.rm_speed_value));
		// A different camera sounds again, so the once-only rule holds per camera.
		assertEquals(2, players.size());
	}

	@Test
	public void cameraAheadHeadingWestAtItsTrueDistance() {
		// 0.3 km east of the camera, where a degree of longitude is about 68 km, driving west.
		driveTo(CAMERA_LAT, CAMERA_LNG + 0.3 / (111.0 * Math.cos(Math.toRadians(CAMERA_LAT))), 270);
		// Bearing 270 is due west, toward the camera, and the distance is measured on the ground,
		// hence 300 m rather than a figure in raw degrees.
		assertEquals(View.VISIBLE, banner().getVisibility());
		assertEquals("300 m", text(R.id.rm_radar_distance_value));
	}

	@Test
	public void bannerColourByDistance() {
		// 0.4 km is orange and 0.8 km yellow, after the red band at 0.1 km seen above.
		driveTo(0.4);
		assertEquals(R.drawable.radar_map_warning_bgd_orange, shadowOf(banner().getBackground()).getCreatedFromResId());
		assertEquals("400 m", text(R.id.rm_radar_distance_value));
		driveTo(0.8);
		assertEquals(R.drawable.radar_map_warning_bgd_yellow, shadowOf(banner().getBackground()).getCreatedFromResId());
		assertEquals("800 m", text(R.id.rm_radar_distance_value));
		assertTrue(players.isEmpty()); // only the red band sounds
		driveTo(1.5);
		// 1.5 km is beyond every band.
		assertEquals(View.INVISIBLE, banner().getVisibility());
	}

	@Test
	public void togglesSilenceAndHideWarning() {
		// Clicking turns the sound toggle off before any fix.
		map.findViewById(R.id.toggle_sound).performClick();
		driveTo(0.1);
		assertEquals(View.VISIBLE, banner().getVisibility());
		// The banner shows, but no player is created.
		assertTrue(players.isEmpty());

		// Turning warnings off hides the banner at once, and the next fix keeps it hidden.
		map.findViewById(R.id.toggleButton1).performClick();
		assertEquals(View.INVISIBLE, banner().getVisibility());
		driveTo(0.1);
		assertEquals(View.INVISIBLE, banner().getVisibility());
	}

	@Test
	public void cameraBehindGivesNoWarning() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(CAMERA_LAT + 0.1 / 111.0);
		location.setLongitude(CAMERA_LNG);
		location.setBearing(0); // heading north, the camera is south
		// As the first fix, it needs no one-second wait.
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
		assertEquals(View.INVISIBLE, banner().getVisibility());
		// The cameras still load as markers; only the warning is withheld.
		assertEquals(3, ((TRRadarsItemizedOverlay) ((MapView) map.findViewById(R.id.mapview)).getOverlays().get(0)).size());
	}
}
