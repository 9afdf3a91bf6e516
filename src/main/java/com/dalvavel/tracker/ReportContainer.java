/*
 * Stores tracker hits in a local SQLite database and turns them into one JSON report for upload.
 * Before each addEvent or addPageEvent, the one-row session table is reloaded and advanced, so
 * every hit row carries the previous and current hit times in epoch seconds. reportBuilder
 * collects all stored rows plus device and app details. It hands the JSON to SendReport together
 * with the highest row ids, and SendReport clears only those rows once the server accepts. When no
 * installation note exists, construction writes one with a random UUID and reports a firstRun
 * event immediately.
 */
package com.dalvavel.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportContainer {
	private final DalvavelSQLiteHelper dbHelper;
	/**
	 * Session times are in epoch seconds. A firstRunTime of 0 means no hit has been recorded yet.
	 */
	private long firstRunTime; 
	private long previousTime;
	private long currentTime;
	private String appId;
	private Context mContext;
	private boolean debugMode;
	private final String Log_tag = "DalvavelAgent";



	public ReportContainer(Context mContext, String appId) {
		this.appId = appId;
		this.mContext = mContext;

		dbHelper = new DalvavelSQLiteHelper(mContext);
		// The session must be loaded before the installation check, so the firstRun event and the
		// application report see the stored first-run time.
		loadSession();

		if (!dbHelper.isInstallationNoteCreated()) {
			if (debugMode) {
				Log.i(Log_tag, "Installation note not present, creating...");
			}

			// Later constructions find the note and take the else branch, so this UUID and the
			// firstRun event are written only while no note exists.
			dbHelper.addInstallationNote(appId, UUID.randomUUID().toString());
			addEvent("Application", "firstRun", "Dalvavel");
			
			// The first-run report is sent right away instead of waiting for the agent's timer.
			reportBuilder();

		} else {
			if (debugMode) {
				Log.i(Log_tag, "Installation note present");
			}
		}
	}

	public void addPageEvent(String pageEventName) {
		// The stored session is re-read before each hit so the fields match the database, and then
		// advanced. The hit is saved with the new previous and current times and the screen size
		// in pixels.
		loadSession();
		updateSession(); 
		dbHelper.addPageViewReport(pageEventName, previousTime, currentTime, mContext.getResources().getDisplayMetrics().widthPixels, 
				mContext.getResources().getDisplayMetrics().heightPixels);

	}

	public void addEvent(String category, String action, String label) {
		loadSession();
		updateSession();
		dbHelper.addEventReport(category, action, label, previousTime, currentTime, mContext.getResources().getDisplayMetrics().widthPixels, 
				mContext.getResources().getDisplayMetrics().heightPixels);

	}

	public void event() {

	}

	/**
	 * Reads the first session row by column position: 1 is first run, 2 is previous, 3 is current,
	 * and column 0 is not read. If no row exists, it inserts an all-zero row and leaves the fields
	 * unchanged. A new object therefore keeps firstRunTime at 0, and updateSession treats the next
	 * hit as the first.
	 */
	public void loadSession() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query("session", null, null, null, null, null, null);

		if (cursor.moveToFirst()) {

			firstRunTime = cursor.getLong(1);
			previousTime= cursor.getLong(2);
			currentTime = cursor.getLong(3);

			cursor.close();

		} else {
			cursor.close();

			ContentValues cv = new ContentValues();
			cv.put("first_run_time", 0L);
			cv.put("previous_time", 0L);
			cv.put("current_time", 0L);

			db.insert("session", null, cv); 

		}
	}

	public void updateSession() {
		//Updates the session times (first run, previous and current hit) and stores them
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Deleting every row before the single insert below keeps the session table at exactly one
		// row.
		db.delete("session", null, null);   //deleting old session from database

		// On the first hit, all three times are set to the same current second.
		if (firstRunTime == 0) {
			firstRunTime = System.currentTimeMillis()/1000L;
			previousTime = firstRunTime;
			currentTime = firstRunTime;
		} else {
			previousTime = currentTime;
			currentTime = System.currentTimeMillis()/1000L;

			// Hits within the same second still get distinct times. For example, if the stored
			// current time is 1000 and now is also 1000, previous becomes 1000 and current becomes
			// 1001.
			if (currentTime == previousTime) {
				currentTime = currentTime+1;
			}

		}

		ContentValues cv = new ContentValues();
		cv.put("first_run_time", firstRunTime);
		cv.put("previous_time", previousTime);
		cv.put("current_time", currentTime);
		db.insert("session", null, cv);  //creating new session and storing it in database

	}

	/**
	 * The whole tables are read, so every stored hit is included, not just the new ones. The
	 * emptiness check runs through the helper after this database handle is closed. When both
	 * tables are empty, nothing is sent.
	 */
	public void reportBuilder() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		JSONObject dalvavelReport = new JSONObject();
		JSONArray eventReports = buildEventReports(db);
		JSONArray pageViewReports = buildPageViewReports(db);
		// The last rows this report holds: only these are cleared once the server takes it.
		String lastPageView = DatabaseUtils.stringForQuery(db, "SELECT IFNULL(MAX(page_view_report_id), 0) FROM page_views", null);
		String lastEvent = DatabaseUtils.stringForQuery(db, "SELECT IFNULL(MAX(event_id), 0) FROM events", null);
		JSONObject phoneAndNetworkReport = buildPhoneAndNetworkReport();
		JSONObject applicationReport = buildApplicationReport();

		// A failing put is only printed, so the report can go out with some sections missing.
		try {
			dalvavelReport.put("eventReports", eventReports);
			dalvavelReport.put("applicationReport", applicationReport);
			dalvavelReport.put("phoneAndNetworkReport", phoneAndNetworkReport);
			dalvavelReport.put("pageViewReports", pageViewReports);

		} catch (Exception e) {
			e.printStackTrace();
		}

		db.close();

		try {
			String json = dalvavelReport.toString();
			if((dbHelper.fetchPageViewsCount() == 0) && (dbHelper.fetchEventsCount() == 0)) {
				if (debugMode) {
					Log.i(Log_tag, "No reports to send");
					Log.i(Log_tag, "Empty json  " + dalvavelReport.toString(1));
				}

			} else {
				if (debugMode) {
					Log.i(Log_tag, "Original json  " + dalvavelReport.toString(1));
				}
				// Arguments are positional: SendReport reads the JSON as arg[0], the last page
				// view id as arg[1] and the last event id as arg[2].
				new SendReport(mContext,debugMode).execute(json, lastPageView, lastEvent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Columns are read by position: 1 category, 2 action, 3 label, 4 hit time, 5 previous time, 6
	 * width, 7 height. An empty table leaves the cursor after the last row, so the result is an
	 * empty array. A row that fails is printed and skipped without stopping the loop.
	 */
	private JSONArray buildEventReports(SQLiteDatabase db) {
		JSONArray eventsArray = new JSONArray();

		Cursor cursor = db.query("events", null, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			try {
				JSONObject eventJson = new JSONObject();
				eventJson.put("eventCategory", cursor.getString(1));
				eventJson.put("eventAction", cursor.getString(2));
				eventJson.put("eventLabel", cursor.getString(3));
				eventJson.put("previousTime", cursor.getLong(5));
				eventJson.put("hitTime", cursor.getLong(4));
				eventJson.put("screenWidth", cursor.getInt(6));
				eventJson.put("screenHeight", cursor.getInt(7));
				eventsArray.put(eventJson);

			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();

		return eventsArray;
	}

	/**
	 * Columns are read by position: 1 name, 2 hit time, 3 previous time, 4 width, 5 height. Empty
	 * tables and failing rows are handled the same way as in buildEventReports.
	 */
	private JSONArray buildPageViewReports(SQLiteDatabase db) {
		JSONArray pageViewsArray = new JSONArray();

		Cursor cursor = db.query("page_views", null, null, null, null, null, null);
		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			try { 
				JSONObject pageViewJson = new JSONObject();
				pageViewJson.put("pageViewName", cursor.getString(1));
				pageViewJson.put("screenWidth", cursor.getInt(4));
				pageViewJson.put("screenHeight", cursor.getInt(5));
				pageViewJson.put("previousTime", cursor.getLong(3));
				pageViewJson.put("hitTime", cursor.getLong(2));
				pageViewsArray.put(pageViewJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}

		cursor.close();

		return pageViewsArray;
	}

	/**
	 * Any null model, manufacturer, OS release or SIM operator name is sent as "unknown". An
	 * exception part way through is printed, and the object is returned with only the keys added
	 * so far.
	 */
	public JSONObject buildPhoneAndNetworkReport() {
		JSONObject phoneAndNetworkReport = new JSONObject();
		String PhoneModel = Build.MODEL;
		String PhoneManufacturer = Build.MANUFACTURER;
		String AndroidVersion = Build.VERSION.RELEASE; 

		try {
			phoneAndNetworkReport.put("os", "Android");
			if (PhoneModel != null) {
				phoneAndNetworkReport.put("phoneModel", PhoneModel);
			} else {
				phoneAndNetworkReport.put("phoneModel", "unknown");
			}

			if (PhoneManufacturer != null) {
				phoneAndNetworkReport.put("phoneManufacturer", PhoneManufacturer);
			} else {
				phoneAndNetworkReport.put("phoneManufacturer", "unknown");
			}

			if (AndroidVersion != null) {
				phoneAndNetworkReport.put("osVersion", AndroidVersion);
			} else {
				phoneAndNetworkReport.put("osVersion", "unknown");
			}

			TelephonyManager tMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tMgr.getSimOperatorName() != null) {
				phoneAndNetworkReport.put("operator", tMgr.getSimOperatorName());
			} else {
				phoneAndNetworkReport.put("operator", "unknown");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return phoneAndNetworkReport;
	}

	/**
	 * If the package lookup throws, the result is an empty object. firstTime is the loaded
	 * first-hit time in seconds, or 0 before any hit.
	 */
	public JSONObject buildApplicationReport() {
		JSONObject applicationReport = new JSONObject();
		PackageManager manager = mContext.getPackageManager();

		try {
			PackageInfo info = manager.getPackageInfo(
					mContext.getPackageName(), 0);
			String packageName = info.packageName;
			int versionCode = info.versionCode;
			String versionName = info.versionName;

			if (packageName != null) {
				applicationReport.put("packageName", packageName);
			} else {
				applicationReport.put("packageName", "unknown");
			}

			if (versionName != null) {
				applicationReport.put("versionName", versionName);
			} else {
				applicationReport.put("versionName", "unknown");
			}

			applicationReport.put("versionCode", versionCode);
			applicationReport.put("firstTime", firstRunTime);
			applicationReport.put("appId", appId);
			applicationReport.put("userId", dbHelper.getUserId());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return applicationReport;
	}
	/**
	 * The flag is passed on to the helper so database logging follows the same setting.
	 */
	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
		dbHelper.setDebugMode(debugMode);
	}
}
