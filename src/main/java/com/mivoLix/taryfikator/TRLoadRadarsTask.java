/*
 * Finds speed cameras near the user and builds one map marker for each, then reports the nearest
 * one ahead of the user. doInBackground reads the user's position and heading and queries the
 * database for cameras inside a box about 30 km on each side. It keeps the closest camera that is
 * under 10 km away and within 40° either side of the heading. It passes its choice to
 * onPostExecute through the fields nearestRadar, coloredRadar and alarmAboutThisRadar.
 * onPostExecute shows a warning panel coloured by distance band, highlights the chosen marker, may
 * play a sound, and swaps the overlay on the map. The PID and alarmed values in the shared
 * WarningViewHolder carry over between runs, so one camera sounds its alarm only once.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.text.Html;
import android.widget.LinearLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;

public class TRLoadRadarsTask extends AsyncTask<Void, Void, TRRadarsItemizedOverlay> {
	
	/**
	 * Microdegrees (degrees × 1E6), the unit GeoPoint uses.
	 */
	private int usersLat, usersLng; //User Location
    private MapView mapview;
    private Context context;
    /**
     * Heading in degrees from 0 to 360, compared against the bearing to each camera.
     */
    private double direction;
    /**
     * Outlives this task: each run reads and writes its PID and alarmed values.
     */
    private Photoradar.WarningViewHolder warningHolder;
    /**
     * Set in doInBackground and read in onPostExecute to decide on the sound.
     */
    private boolean alarmAboutThisRadar;
	
	private static final double KM_PER_DEGREE = 111.0;
	private static final double DISTANCE = 30.0;
	/**
	 * About 0.27°. The same degree width is used for longitude, so at 52° latitude the box is only
	 * about 18.5 km wide east to west.
	 */
	private static final double DISTANCE_DEGREES = DISTANCE / KM_PER_DEGREE;
	/**
	 * The full width of the cone ahead of the user, so the limit is ±40°.
	 */
	private static final double DIRECTION_DEGREES = 80;
	/**
	 * Column keys in each row map returned by fetchSpeedCamsInDistance.
	 */
	private static final String SPEED_CAM_LAT = "ZLATITUDE";
	private static final String SPEED_CAM_LNG = "ZLONGITUDE";
	private static final String SPEED_CAM_LIMIT = "ZSPEED_LIMIT";
	private static final String SPEED_CAM_PID = "ZPID";
	/**
	 * Position of the chosen camera in the list, or -1 if none. setColoredRadar uses it as the
	 * overlay item index, because markers are added in list order.
	 */
	private int coloredRadar;
	Radar nearestRadar;

	public TRLoadRadarsTask(Context context, MapView mapview, int usersLatitude, int usersLongitude, Photoradar.WarningViewHolder viewHolder, double direction) {
		this.context = context;
		this.mapview = mapview;
		this.usersLat = usersLatitude;
		this.usersLng = usersLongitude;
		this.direction = direction;
		warningHolder = viewHolder;
	}

	@Override
	protected TRRadarsItemizedOverlay doInBackground(Void... params) {
		
		double distance;
		// In km. Only cameras closer than this can be chosen, and each choice lowers it, so the
		// loop ends with the nearest camera ahead.
		double minDistance = 10.0;
		double minLat, maxLat, minLng, maxLng;
		
		double x, y;
		double radarLatitude, radarLongitude;
		
		TRRadarsDatabaseHelper dbHelper = new TRRadarsDatabaseHelper(context);		
		
		// Bounding box in degrees. For example, a user at 52.0° gets latitudes 51.73 to 52.27.
		minLat = (usersLat / 1E6) - DISTANCE_DEGREES;
		maxLat = (usersLat / 1E6) + DISTANCE_DEGREES;
		minLng = (usersLng / 1E6) - DISTANCE_DEGREES;
		maxLng = (usersLng / 1E6) + DISTANCE_DEGREES;
		
		List<Map<String, Object>> speedCameras = dbHelper.fetchSpeedCamsInDistance(minLat, maxLat , minLng, maxLng);

		// The provider name is empty because this Location only serves bearingTo.
		Location usersLocation = new Location("");
		usersLocation.setLatitude(usersLat / 1E6);
		usersLocation.setLongitude(usersLng / 1E6);
		
		coloredRadar = -1;
		
		Drawable icon = context.getResources().getDrawable(R.drawable.speedcamera);
		TRRadarsItemizedOverlay overlay = new TRRadarsItemizedOverlay(icon, mapview);
			
		for (int i=0; i< speedCameras.size(); i++) {
			
			radarLatitude = Double.parseDouble(speedCameras.get(i).get(SPEED_CAM_LAT).toString());
			radarLongitude = Double.parseDouble(speedCameras.get(i).get(SPEED_CAM_LNG).toString());

			// Flat-earth approximation: x and y are in degrees and are scaled to km below. For
			// example, x = 0.01 and y = 0 gives 1.11 km, which rounds to 1.1.
			x = radarLatitude - (usersLat / 1E6);
			// A degree of longitude shrinks with the cosine of the latitude.
			y = (radarLongitude - (usersLng / 1E6)) * Math.cos(Math.toRadians(usersLat / 1E6));
			
			distance = Math.sqrt( Math.pow(x, 2) + Math.pow(y, 2)) * KM_PER_DEGREE;
			// Rounds to 0.1 km, so bands are compared with a 100 m step.
			distance = (Math.round(distance*10)) / 10.0;
			
			// A strict comparison, so on a tie the camera that came first stays chosen.
			if(distance < minDistance) {
				
				Location radarLocation = new Location("");
				radarLocation.setLatitude(radarLatitude);
				radarLocation.setLongitude(radarLongitude);
				
				// The bearing runs from -180 to 180 and the heading from 0 to 360: their angle apart
				// is taken round the circle, from 0 to 180.
				if (Math.abs((usersLocation.bearingTo(radarLocation) - direction + 540) % 360 - 180) <= DIRECTION_DEGREES / 2) {
					
					minDistance = distance;
					
					nearestRadar = new Radar();
					
					nearestRadar.distance = minDistance;
					// The speed limit must be integer text, or parseInt throws and the task fails.
					nearestRadar.speedLimit = Integer.parseInt(speedCameras.get(i).get(SPEED_CAM_LIMIT).toString());
					
					nearestRadar.PID = speedCameras.get(i).get(SPEED_CAM_PID).toString();

					coloredRadar = i;
				}				
			}			
			// Every camera in the box gets a marker, even one that is behind the user or farther
			// than 10 km. The title is the limit and the snippet is the rounded distance.
			OverlayItem overlayItem = new OverlayItem(new GeoPoint((int)(Float.parseFloat(speedCameras.get(i).get(SPEED_CAM_LAT).toString()) * 1E6), (int)(Float.parseFloat(speedCameras.get(i).get(SPEED_CAM_LNG).toString()) * 1E6)), speedCameras.get(i).get(SPEED_CAM_LIMIT).toString() + "km/h", distance + "km");
			overlay.addOverlayItem(overlayItem);
		}	
		
		// If the nearest camera already sounded an alarm, it stays silent. Otherwise its PID is
		// stored, not yet alarmed, so the next pass recognises it.
		if(nearestRadar != null) {
			if(nearestRadar.PID.equals(warningHolder.PID)&&warningHolder.alarmed){
				
				alarmAboutThisRadar = false;						
			}else {
				
				alarmAboutThisRadar = true;
				warningHolder.PID = nearestRadar.PID;
				warningHolder.alarmed = false;
			}
		}
		
		return overlay;
	}

	@Override
	protected void onPostExecute(TRRadarsItemizedOverlay result) {
		
		// Also hidden when warnings are turned off in the holder.
		if(nearestRadar != null && warningHolder.warnAboutRadars) {
			
			// Bands are in km: up to 0.2 is red, up to 0.5 is orange, up to 1 is yellow, and
			// beyond that the panel is hidden.
			if(nearestRadar.distance <= 0.2 && coloredRadar != -1){
				
				warningHolder.container.setBackgroundResource(R.drawable.radar_map_warning_bgd_red);
				// Converts km to whole metres in bold, for example 0.2 shows as 200.
				warningHolder.distance.setText(Html.fromHtml("<b>" + (int)(nearestRadar.distance*1000) + "</b> m"));
				warningHolder.speedLimit.setText(String.valueOf(nearestRadar.speedLimit));
				warningHolder.container.setVisibility(LinearLayout.VISIBLE);
				
				setColoredRadar(result);
				
				// The sound plays only in the red band, when the holder allows sound and this
				// camera has not yet sounded.
				if(warningHolder.soundWarn&&alarmAboutThisRadar) {
										
					playWarningSound();
				}
									
			} else if(nearestRadar.distance <= 0.5 && coloredRadar != -1) {
		
				warningHolder.container.setBackgroundResource(R.drawable.radar_map_warning_bgd_orange);
				warningHolder.distance.setText(Html.fromHtml("<b>" + (int)(nearestRadar.distance*1000) + "</b> m"));
				warningHolder.speedLimit.setText(String.valueOf(nearestRadar.speedLimit));
				warningHolder.container.setVisibility(LinearLayout.VISIBLE);
				
				setColoredRadar(result);
				
			} else if (nearestRadar.distance <= 1 && coloredRadar != -1){
				
				warningHolder.container.setBackgroundResource(R.drawable.radar_map_warning_bgd_yellow);
				warningHolder.distance.setText(Html.fromHtml("<b>" + (int)(nearestRadar.distance*1000) + "</b> m"));
				warningHolder.speedLimit.setText(String.valueOf(nearestRadar.speedLimit));
				warningHolder.container.setVisibility(LinearLayout.VISIBLE);
				
				setColoredRadar(result);
				
			} else {
				
				warningHolder.container.setVisibility(LinearLayout.INVISIBLE);
			}
		} else {
			
			warningHolder.container.setVisibility(LinearLayout.INVISIBLE);			
		}	
		
		// The previous overlay is kept in the map view's tag, so the map holds one radar overlay
		// at a time.
		mapview.getOverlays().remove(mapview.getTag());
		mapview.getOverlays().add(result);
		mapview.setTag(result);
		mapview.postInvalidate();
	}
	
	private void setColoredRadar(TRRadarsItemizedOverlay result) {
		
		if (coloredRadar != -1) {
			
			Drawable icon = context.getResources().getDrawable(R.drawable.speedcameraselected);
			// Anchors the icon's bottom centre on the camera point.
			icon.setBounds(icon.getMinimumWidth()*-1/2, icon.getMinimumHeight()*-1, icon.getMinimumWidth()/2, 0);
			result.getItem(coloredRadar).setMarker(icon);
		}
	}
	
	/**
	 * Plays an asset MP3 in a new MediaPlayer. Playback starts once asynchronous preparing
	 * finishes, and the player is released when playback completes.
	 */
	private void playWarningSound() {
		
		AssetManager assetManager = context.getAssets();
		
		try {
			AssetFileDescriptor afd = assetManager.openFd("98465ALARME2.mp3");
			final MediaPlayer mp = new MediaPlayer();
			FileDescriptor fd = afd.getFileDescriptor();
			mp.setDataSource(fd, afd.getStartOffset(), afd.getLength());
			afd.close();
			mp.setVolume(75f, 75f);
			
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					
					mp.start();					
				}
			});
			
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					mp.release();
				}
			});
			
			mp.prepareAsync();			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		// Set even if loading the sound threw, so this camera is not tried again.
		warningHolder.alarmed = true;
	}
	
	/**
	 * The chosen camera's distance in km, its speed limit and its PID.
	 */
	private class Radar {
		
		double distance;
		int speedLimit;
		String PID;
	}

}
