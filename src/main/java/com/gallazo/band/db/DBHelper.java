/*
 * Wraps one SQLite database file that holds a sport/sleep table and an alarm table, behind a
 * single shared helper. Callers get the instance through getInstance and then use the insert,
 * delete, update, query, rawQuery and ExecSQL pass-throughs. Each pass-through lazily opens a
 * database handle, caches it in the db field, and forwards the call to SQLiteDatabase. The cached
 * handle stays open across calls until closeDb releases it, and the next call after that reopens
 * it.
 */
package com.gallazo.band.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Cached handle shared by every pass-through; null means it is not yet opened, or was closed
     * by closeDb.
     */
    private SQLiteDatabase db;

    private static DBHelper mdbHelper;

    /**
     * Lazily creates the one shared helper on the first call; later calls return it and ignore
     * their context argument.
     */
    public static DBHelper getInstance(Context context) {
        if (mdbHelper == null) {
            mdbHelper = new DBHelper(context);
        }
        return mdbHelper;
    }

    private final static String DB_NAME = "band.db";
    private final static int DB_VERSION = 2;
    public static final String TABLE_NAME = "sport_table";
    public static final String TABLE_ALARM = "alarm_table";
    public static final String COLUMN_DATE = "column_date";
    public static final String COLUMN_SPORT_CNT = "column_sport_cnt";
    public static final String COLUMN_SPORT_CALORY = "column_sport_coalory";
    public static final String COLUMN_SPORT_DISTANCE = "column_sport_distance";
    public static final String COLUMN_SPORT_TIME = "column_sport_time";
    public static final String COLUMN_SLEEP_DEEP = "column_sleep_deep";
    public static final String COLUMN_SLEEP_SHALLOW = "column_sleep_shallow";
    public static final String COLUMN_SLEEP_WAKEUP = "column_sleep_wakeup";
    public static final String COLUMN_ALARM_ID = "column_alarm_id";
    public static final String COLUMN_ALARM_HOUR = "column_alarm_hour";
    public static final String COLUMN_ALARM_MIN = "column_alarm_min";
    public static final String COLUMN_ALARM_REPEAT = "column_alarm_repeat";

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // Sport and sleep figures share one row per date in sport_table, so both save paths in
        // DBManager match on column_date. SQLite assigns INTEGER affinity to any declared type
        // containing INT, and these numeric columns rely on that.
        db.execSQL("create table sport_table(id integer primary key autoincrement,"
                + COLUMN_DATE + " varchar(256)," + COLUMN_SPORT_CNT
                + " interger," + COLUMN_SPORT_CALORY
                + " interger," + COLUMN_SPORT_DISTANCE
                + " interger," + COLUMN_SPORT_TIME
                + " interger," + COLUMN_SLEEP_DEEP
                + " interger," + COLUMN_SLEEP_SHALLOW
                + " interger," + COLUMN_SLEEP_WAKEUP
                + " interger"
                + ")");
        db.execSQL("create table alarm_table(id integer primary key autoincrement,"
                + COLUMN_ALARM_ID + " varchar(256)," + COLUMN_ALARM_HOUR
                + " interger," + COLUMN_ALARM_MIN
                + " interger," + COLUMN_ALARM_REPEAT
                + " interger" + ")");

        // Keeps the handle being created so that later pass-throughs reuse it instead of opening
        // again.
        this.db = db;
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert.
     */
    public long insert(String tablename, ContentValues values) {
        if (db == null) {
            db = getWritableDatabase();
        }
        long id = db.insert(tablename, null, values);
        return id;
    }

    public int delete(String tablename, String params, String[] condition) {
        if (db == null) {
            db = getWritableDatabase();
        }

        int result = db.delete(tablename, params, condition);
        return result;
    }

    public int update(String tablename, ContentValues values,
                      String whereClause, String[] whereArgs) {
        if (db == null) {
            db = getWritableDatabase();
        }

        int result = db.update(tablename, values, whereClause, whereArgs);
        return result;
    }

    /**
     * Returns an unsorted, ungrouped cursor; the caller must close it.
     */
    public Cursor query(String tableName, String[] columnNames,
                        String whereClause, String[] whereArgs) {
        if (db == null) {
            db = getReadableDatabase();
        }

        Cursor c = db.query(tableName, columnNames, whereClause, whereArgs,
                null, null, null);
        return c;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        if (db == null) {
            db = getReadableDatabase();
        }

        Cursor cursor = db.rawQuery(sql, selectionArgs);

        return cursor;
    }

    public void ExecSQL(String sql) {
        if (db == null) {
            db = getWritableDatabase();
        }

        db.execSQL(sql);
    }

    /**
     * Closing resets the cache, so any later call reopens the database rather than using a closed
     * handle.
     */
    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
