/*
 * SQLite helper for one table holding the start delay, repeat interval and running status. The
 * activity reads the first row with getFirstSetting, then calls insertSetting when none exists, or
 * updateSetting and updateStatus with that row's id, so in use the table keeps a single row. Each
 * write opens the writable database on demand. Callers own the returned cursor and must close it.
 */
package com.zalrobex.takeitback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes onUpgrade run, which drops the table and loses the saved setting.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "SQLiteExample.db";
    public static final String SETTINGS_TABLE_NAME = "person";
    public static final String SETTINGS_COLUMN_ID = "_id";
    public static final String SETTINGS_COLUMN_START_AFTER = "startafter";
    public static final String SETTINGS_COLUMN_REPEAT_INTERVAL = "repeatinterval";
    public static final String SETTINGS_COLUMN_RUNNING_STATUS = "runstatus";

    public DBHelper(Context context) {
        // Passes the application context, so the helper holds no reference to the calling
        // activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id is INTEGER PRIMARY KEY, so SQLite fills it in when an insert leaves it out.
        sqLiteDatabase.execSQL("CREATE TABLE " + SETTINGS_TABLE_NAME +
                        "(" + SETTINGS_COLUMN_ID + " INTEGER PRIMARY KEY, " + SETTINGS_COLUMN_START_AFTER + " INTEGER, " +
                            SETTINGS_COLUMN_REPEAT_INTERVAL + " INTEGER, " + SETTINGS_COLUMN_RUNNING_STATUS + " INTEGER)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE_NAME);
        onCreate(sqLiteDatabase);
    }

    /**
     * The result of insert is not checked; the method returns true in every case.
     */
    public boolean insertSetting (int startAfter, int repeatInterval, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.SETTINGS_COLUMN_START_AFTER, startAfter);
        contentValues.put(DBHelper.SETTINGS_COLUMN_REPEAT_INTERVAL, repeatInterval);
        contentValues.put(DBHelper.SETTINGS_COLUMN_RUNNING_STATUS, status);
        db.insert(DBHelper.SETTINGS_TABLE_NAME, null, contentValues);
        return true;
    }

    public boolean updateSetting (int startAfter, int repeatInterval, int status, int settingID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.SETTINGS_COLUMN_START_AFTER, startAfter);
        contentValues.put(DBHelper.SETTINGS_COLUMN_REPEAT_INTERVAL, repeatInterval);
        contentValues.put(DBHelper.SETTINGS_COLUMN_RUNNING_STATUS, status);
        // Matches the row by id passed as a bound string argument; an id with no row updates
        // nothing.
        db.update(DBHelper.SETTINGS_TABLE_NAME, contentValues, DBHelper.SETTINGS_COLUMN_ID + " = ? ", new String[] {Integer.toString(settingID)});
        return true;
    }

    /**
     * Changes only the running status and keeps the saved start and repeat values.
     */
    public boolean updateStatus (int status, int settingID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(DBHelper.SETTINGS_COLUMN_RUNNING_STATUS, status);
        db.update(DBHelper.SETTINGS_TABLE_NAME, contentValues, DBHelper.SETTINGS_COLUMN_ID + " = ? ", new String[] {Integer.toString(settingID)});
        return true;
    }

    public Cursor getFirstSetting() {
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so with more than one row any one of them may be returned.
        return db.rawQuery( "SELECT * FROM " + SETTINGS_TABLE_NAME + " LIMIT 1", new String[] {} );
    }
}
