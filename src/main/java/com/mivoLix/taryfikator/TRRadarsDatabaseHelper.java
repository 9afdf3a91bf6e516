/*
 * Queries the ZSPEEDCAMERA table for the rows inside a latitude and longitude box and returns them
 * as a list of maps holding the four columns.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads the speed cameras from the shipped database, which Menu copies at start.
 */
public class TRRadarsDatabaseHelper extends DBHelper {

	private static final String[] COLUMNS = { "ZLATITUDE", "ZLONGITUDE", "ZSPEED_LIMIT", "ZPID" };

	public TRRadarsDatabaseHelper(Context context) {
		super(context);
	}

	/**
	 * The cameras inside the box, each a map keyed by its column names.
	 */
	public List<Map<String, Object>> fetchSpeedCamsInDistance(double minLat, double maxLat, double minLng, double maxLng) {
		List<Map<String, Object>> values = new LinkedList<Map<String, Object>>();
		// All four bounds are inclusive and passed as bound arguments, so a camera exactly on an
		// edge is included.
		Cursor cursor = getReadableDatabase().query("ZSPEEDCAMERA", COLUMNS,
				"ZLATITUDE >= ? and ZLATITUDE <= ? and ZLONGITUDE >= ? and ZLONGITUDE <= ?",
				new String[] { String.valueOf(minLat), String.valueOf(maxLat), String.valueOf(minLng),
						String.valueOf(maxLng) }, null, null, null);
		while (cursor.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < COLUMNS.length; i++)
				map.put(COLUMNS[i], cursor.getString(i));
			values.add(map);
		}
		cursor.close();
		// The helper closes itself after each query; getReadableDatabase opens it again on the
		// next call.
		close();
		return values;
	}
}
