/*
 * Stores analytics records in a local SQLite database on the device. Page views and events are
 * appended by the add methods, counted by the fetch methods, and deleted in bulk up to a given id.
 * An installation row records an app id and a user id with a creation time in seconds; getUserId
 * reads it back and isInstallationNoteCreated reports whether one exists. Each public operation
 * opens the database through the helper, does one piece of work and closes it, so calls never
 * share an open connection.
 */
package com.dalvavel.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class DalvavelSQLiteHelper extends SQLiteOpenHelper {

    //Database version
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "dalvavelTracker.db";

    //Tables
    public static final String TABLE_PAGE_VIEWS = "page_views";
    public static final String TABLE_EVENTS = "events";
    public static final String TABLE_INSTALLATION = "installation";
    public static final String TABLE_SESSION = "session";
    //Common columns
    public static final String APP_ID = "app_id";
    public static final String USER_ID = "user_id";
    public static final String HIT_TIME = "hit_time";
    public static final String PREVIOUS_TIME = "previous_time";
    public static final String CURRENT_TIME = "current_time";
    public static final String FIRST_RUN_TIME = "first_run_time";
    public static final String SESSION_ID = "session_id";
    public static final String SCREEN_WIDTH = "screen_width";
    public static final String SCREEN_HEIGHT = "screen_height";
    //Installation columns
    public static final String INST_ID = "inst_id";
    //Page view columns
    public static final String PAGE_VIEW_REPORT_ID = "page_view_report_id";
    public static final String PAGE_VIEW_NAME = "page_view_name";
    //Events columns
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_CATEGORY = "event_category";
    public static final String EVENT_ACTION = "event_action";
    public static final String EVENT_LABEL = "event_label";
    public static final String SEND_STATUS = "send_status";


//Creating table queries ============================================================================================

    private static final String PAGE_VIEW_CREATE = "create table if not exists "+TABLE_PAGE_VIEWS+"( "
            +PAGE_VIEW_REPORT_ID +    " integer primary key autoincrement, "
            +PAGE_VIEW_NAME +   " text not null, "
            +HIT_TIME +   " integer not null, "
            +PREVIOUS_TIME + " integer not null, "
            +SCREEN_WIDTH+" integer not null, "
            +SCREEN_HEIGHT+" integer not null);";

    /**
     * All four create statements use "if not exists", so when onUpgrade reruns onCreate, the kept
     * installation and session tables are left as they are and only the dropped tables are
     * rebuilt.
     */
    private static final String INSTALLATION_CREATE = "create table if not exists "+TABLE_INSTALLATION+"( "
            +INST_ID +" integer primary key autoincrement, "
            +APP_ID + " text not null, "
            +USER_ID + " text not null, "
            +HIT_TIME + " integer not null);";

    private static final String SESSION_CREATE = "create table if not exists "+TABLE_SESSION+"( "
            +SESSION_ID + " integer primary key autoincrement, "
            +FIRST_RUN_TIME + " integer not null, "
            +PREVIOUS_TIME + " integer not null, "
            +CURRENT_TIME + " integer not null);";

    /**
     * Every column is NOT NULL, so passing a null category, action or label makes the insert fail,
     * and insert returns -1 instead of a row id.
     */
    private static final String EVENT_CREATE = "create table if not exists "+TABLE_EVENTS+"( "
            +EVENT_ID+" integer primary key autoincrement, "
            +EVENT_CATEGORY+" text not null, "
            +EVENT_ACTION+" text not null, "
            +EVENT_LABEL+" text not null, "
            +HIT_TIME +   " integer not null, "
            +PREVIOUS_TIME + " integer not null, "
            +SCREEN_WIDTH+" integer not null, "
            +SCREEN_HEIGHT+" integer not null);";

    /**
     * Used only to decide whether the add methods log a successful insert; it never changes what
     * is written.
     */
    public boolean debugMode = false;


    public DalvavelSQLiteHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The times are stored exactly as the caller passes them, with no unit conversion here, unlike
     * addInstallationNote, which stores seconds.
     */
    public void addPageViewReport(String pageViewName, long prevTime, long hit_time, int screen_width, int screen_height){

        SQLiteDatabase db =  getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(PAGE_VIEW_NAME, pageViewName);
        cv.put(HIT_TIME, hit_time);
        cv.put(PREVIOUS_TIME, prevTime);
        cv.put(SCREEN_WIDTH, screen_width);
        cv.put(SCREEN_HEIGHT, screen_height);
        // SQLiteDatabase.insert catches constraint errors and returns -1 rather than throwing, so
        // a failed write is silent unless the caller checks the count afterwards.
        long rowId = db.insert(TABLE_PAGE_VIEWS, null, cv);

        if(rowId!=-1 && debugMode){

            Log.i("DalvavelAgent","Insert succesfull");
            Log.i("DalvavelAgent","View report added: View name: "+pageViewName+" hit time: "+String.valueOf(hit_time)+" prev time: "+String.valueOf(prevTime));
        }

        cv.clear();
        // Closing after each write means the next call reopens the database through
        // getWritableDatabase.
        db.close();
    }

    /**
     * Works the same way as addPageViewReport, but writes to the events table with three extra
     * text columns.
     */
    public void addEventReport(String eventCategory, String eventAction, String eventLabel, long prevTime, long hit_time, int screen_width, int screen_height){

        SQLiteDatabase db =  getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(EVENT_CATEGORY, eventCategory);
        cv.put(EVENT_ACTION, eventAction);
        cv.put(EVENT_LABEL, eventLabel);
        cv.put(HIT_TIME, hit_time);
        cv.put(PREVIOUS_TIME, prevTime);
        cv.put(SCREEN_WIDTH, screen_width);
        cv.put(SCREEN_HEIGHT, screen_height);

        long rowId = db.insert(TABLE_EVENTS, null, cv);

        if(rowId!=-1 && debugMode) {
            Log.i("DalvavelAgent", "Insert succesfull");
            Log.i("DalvavelAgent", "Event report added:  Category: " + eventCategory + " action: " + eventAction + " label: " + eventLabel + " hit time: " + String.valueOf(hit_time) + " prev time: " + String.valueOf(prevTime));
        }


        cv.clear();
        db.close();
    }

    /**
     * The second argument is stored in the USER_ID column. The time is in seconds: for example,
     * 1234567 ms divided by 1000 gives 1234. Each call inserts a new row, and nothing here stops a
     * second installation row from being added.
     */
    public void addInstallationNote(String aApp_id, String aDevice_id) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(APP_ID,aApp_id);
        cv.put(USER_ID,aDevice_id);
        cv.put(HIT_TIME,(System.currentTimeMillis()/1000));

        db.insert(TABLE_INSTALLATION,null,cv);

        db.close();
    }

    /**
     * Called only by isInstallationNoteCreated, after that method has confirmed the table exists.
     * The table name is written out literally, and it matches TABLE_INSTALLATION.
     */
    private long fetchInstallationsCount() {
        long count;
        String sql = "SELECT COUNT(*) FROM installation";
        SQLiteDatabase mDB = getReadableDatabase();
        SQLiteStatement statement = mDB.compileStatement(sql);
        count = statement.simpleQueryForLong();
        statement.close();
        mDB.close();
        return count;
    }
    /**
     * COUNT(*) always returns exactly one row, so simpleQueryForLong gives 0 for an empty table
     * instead of failing.
     */
    public long fetchPageViewsCount() {
        long count;
        String sql = "SELECT COUNT(*) FROM "+TABLE_PAGE_VIEWS;
        SQLiteDatabase mDB = getReadableDatabase();
        SQLiteStatement statement = mDB.compileStatement(sql);
        count = statement.simpleQueryForLong();
        statement.close();
        mDB.close();
        return count;
    }

    public long fetchEventsCount() {
        String sql = "SELECT COUNT(*) FROM "+TABLE_EVENTS;
        SQLiteDatabase mDB = getReadableDatabase();
        SQLiteStatement statement = mDB.compileStatement(sql);
        long count = statement.simpleQueryForLong();
        statement.close();
        mDB.close();
        return count;
    }

    /**
     * The query has no selection or order, so it returns the USER_ID of whichever installation row
     * SQLite returns first. Column 0 is USER_ID because it is the only projected column.
     */
    public String getUserId(){
        SQLiteDatabase mdb = getReadableDatabase();
        Cursor cursor = mdb.query(TABLE_INSTALLATION,
                new String[]{USER_ID},null,
                null,
                null,
                null,
                null);
        cursor.moveToFirst();
        String userId = cursor.getString(0);
        cursor.close();
        mdb.close();
        return userId;
    }

    /**
     * lastId is bound as text, but the column's INTEGER affinity converts it to a number before
     * the comparison. With "12", ids 1 to 12 are deleted, and rows inserted later with id 13 or
     * higher are kept.
     */
    public void clearPageViewsTable(String lastId){
        SQLiteDatabase mDB = getWritableDatabase();
        // Removes the rows up to lastId. With AUTOINCREMENT, SQLite does not reuse the old ids, so
        // new rows keep counting up from the last id issued.
        mDB.execSQL("DELETE FROM "+TABLE_PAGE_VIEWS+" WHERE "+PAGE_VIEW_REPORT_ID+" <= ?", new Object[]{lastId});
        mDB.close();

    }

    /**
     * Same range delete as clearPageViewsTable, keyed on EVENT_ID.
     */
    public void clearEventsTable(String lastId){
        SQLiteDatabase mDB = getWritableDatabase();
        mDB.execSQL("DELETE FROM "+TABLE_EVENTS+" WHERE "+EVENT_ID+" <= ?", new Object[]{lastId});
        mDB.close();
    }

    // True when the installation table exists and holds at least one row
    public boolean isInstallationNoteCreated(){

        SQLiteDatabase db = getReadableDatabase();
        // sqlite_master holds one row per schema object, so this cursor has one row if the
        // installation table exists and none if it doesn't.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name ='"+TABLE_INSTALLATION+"'",null);
        boolean created;

        // Order matters: fetchInstallationsCount() runs only after sqlite_master shows the table
        // exists, so the COUNT never queries a missing table.
        if (cursor !=null && cursor.getCount() > 0 && fetchInstallationsCount() > 0) {
            db.close();
            cursor.close();
            created = true;

        }else{
            db.close();
            cursor.close();
            created= false;
        }

        return created;
    }

    /**
     * SQLiteOpenHelper calls this only when the database file is first created, and onUpgrade
     * calls it again after dropping tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(INSTALLATION_CREATE);
        database.execSQL(PAGE_VIEW_CREATE);
        database.execSQL(SESSION_CREATE);
        database.execSQL(EVENT_CREATE);
    }

    /**
     * Only the page view and event tables are dropped, so any stored reports are lost on upgrade,
     * while the installation row and its user id survive.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("DalvavelTracker", "DatabaseUpgrade");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PAGE_VIEWS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
        onCreate(db);
    }

    /**
     * Can be toggled at any time, and it affects only inserts made after the change.
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }
}
