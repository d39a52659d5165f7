/*
 * Maps the band's data objects to rows in the shared database through DBHelper. Sport and sleep
 * saves both upsert one row per date string: each looks the date up first, then updates the
 * existing row or inserts a new one. Each writes only its own columns, so the other kind of data
 * on that row survives. Alarms are upserted the same way by their id string and are read back as a
 * full list. Getters return default-filled objects when nothing matches.
 */
package com.gallazo.band.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.gallazo.band.data.AlarmItem;
import com.gallazo.band.data.SleepData;
import com.gallazo.band.data.SportData;

import java.util.ArrayList;

public class DBManager {
    Context mContext = null;
    DBHelper mDbHelper = null;

    /**
     * Every manager wraps the same shared helper, so all managers read and write through one open
     * handle.
     */
    public DBManager(Context context) {
        mContext = context;
        mDbHelper = DBHelper.getInstance(context);
    }

    public boolean saveSportData(final SportData data) {
        if (data != null) {
            String sql;
            Cursor cursor;

            sql = "select * from " + DBHelper.TABLE_NAME + " where "
                    + DBHelper.COLUMN_DATE + "=?";

            // Parameter binding passes the date as a value, so it is matched literally rather than
            // spliced into the SQL.
            cursor = mDbHelper.rawQuery(sql, new String[]{data.mDate});

            if (cursor == null) {
                return false;
            }

            // Writes the date plus the four sport columns only, leaving any sleep figures on the
            // row as they are.
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_DATE, data.mDate);
            values.put(DBHelper.COLUMN_SPORT_CNT, data.mSportCount);
            values.put(DBHelper.COLUMN_SPORT_CALORY, data.mCalory);
            values.put(DBHelper.COLUMN_SPORT_DISTANCE, data.mDistance);
            values.put(DBHelper.COLUMN_SPORT_TIME, data.mAcitiveTime);
            // An existing row is updated in place, so a second save for the same date overwrites
            // rather than duplicates; the update touches every row with that date.
            if (cursor.moveToFirst()) {
                mDbHelper.update(DBHelper.TABLE_NAME,
                        values, DBHelper.COLUMN_DATE + "=?",
                        new String[]{data.mDate});
            } else {
                mDbHelper.insert(DBHelper.TABLE_NAME, values);
            }

            // Returns true whenever data and the lookup cursor are non-null; the helper's row id
            // and count are not checked.
            cursor.close();
            return true;
        } else {
            return false;
        }
    }

    public boolean saveSleepData(final SleepData data) {
        if (data != null) {
            String sql;
            Cursor cursor;

            sql = "select * from " + DBHelper.TABLE_NAME + " where "
                    + DBHelper.COLUMN_DATE + "=?";

            cursor = mDbHelper.rawQuery(sql, new String[]{data.mDate});

            if (cursor == null) {
                return false;
            }

            // Only the sleep columns plus the date are written: an update leaves that date's sport
            // figures untouched, while a fresh insert leaves the sport columns null.
            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_DATE, data.mDate);
            values.put(DBHelper.COLUMN_SLEEP_DEEP, data.mDeepSleep);
            values.put(DBHelper.COLUMN_SLEEP_SHALLOW, data.mShallowSleep);
            values.put(DBHelper.COLUMN_SLEEP_WAKEUP, data.mWakeup);
            if (cursor.moveToFirst()) {
                mDbHelper.update(DBHelper.TABLE_NAME,
                        values, DBHelper.COLUMN_DATE + "=?",
                        new String[]{data.mDate});
            } else {
                mDbHelper.insert(DBHelper.TABLE_NAME, values);
            }

            cursor.close();
            return true;
        } else {
            return false;
        }
    }


    /**
     * For an empty or null date, or when no row is stored, the fresh SportData comes back with its
     * empty date and zero figures.
     */
    public SportData getSportData(String date) {
        SportData sportData = new SportData();

        if (!TextUtils.isEmpty(date)) {
            String mDate = date;

            String sql = "select * from " + DBHelper.TABLE_NAME + " where "
                    + DBHelper.COLUMN_DATE + "=?";
            Cursor cursor = mDbHelper.rawQuery(sql, new String[]{mDate});

            if (cursor != null) {
                // Only the first matching row is read, and mDate is set only when a row exists.
                if (cursor.moveToFirst()) {
                    sportData.mDate = mDate;
                    sportData.mSportCount = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SPORT_CNT));
                    sportData.mCalory = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SPORT_CALORY));
                    sportData.mDistance = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SPORT_DISTANCE));
                    sportData.mAcitiveTime = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SPORT_TIME));
                }
                cursor.close();
            }
        }
        return sportData;
    }

    /**
     * Mirrors getSportData, reading the sleep columns of the same date row.
     */
    public SleepData getSleepData(String date) {
        SleepData sleepData = new SleepData();
        if (!TextUtils.isEmpty(date)) {
            String mdate = date;

            String sql = "select * from " + DBHelper.TABLE_NAME + " where "
                    + DBHelper.COLUMN_DATE + "=?";

            Cursor cursor = mDbHelper.rawQuery(sql, new String[]{mdate});

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sleepData.mDate = mdate;
                    sleepData.mDeepSleep = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SLEEP_DEEP));
                    sleepData.mShallowSleep = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SLEEP_SHALLOW));
                    sleepData.mWakeup = cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_SLEEP_WAKEUP));
                }
                cursor.close();
            }
        }
        return sleepData;
    }

    /**
     * Deletes the whole date row, so the sleep figures stored with it are removed too; true means
     * only that the date was non-empty, not that a row existed.
     */
    public boolean deleteSportData(String date) {
        if (!TextUtils.isEmpty(date)) {
            String mdate = date;
            mDbHelper.delete(DBHelper.TABLE_NAME,
                    DBHelper.COLUMN_DATE + "=?",
                    new String[]{String.valueOf(mdate)});
            return true;
        }
        return false;
    }

    public boolean saveAlarm(final AlarmItem data) {
        if (data != null) {
            String sql;
            Cursor cursor;

            sql = "select * from " + DBHelper.TABLE_ALARM + " where "
                    + DBHelper.COLUMN_ALARM_ID + "=?";

            // Alarms are keyed by their id string, so an update rewrites every row sharing that
            // id.
            cursor = mDbHelper.rawQuery(sql, new String[]{String.valueOf(data.id)});

            if (cursor == null) {
                return false;
            }

            ContentValues values = new ContentValues();
            values.put(DBHelper.COLUMN_ALARM_ID, data.id);
            values.put(DBHelper.COLUMN_ALARM_HOUR, data.hour);
            values.put(DBHelper.COLUMN_ALARM_MIN, data.min);
            values.put(DBHelper.COLUMN_ALARM_REPEAT, data.repeat);
            if (cursor.moveToFirst()) {
                mDbHelper.update(DBHelper.TABLE_ALARM,
                        values, DBHelper.COLUMN_ALARM_ID + "=?",
                        new String[]{String.valueOf(data.id)});
            } else {
                mDbHelper.insert(DBHelper.TABLE_ALARM, values);
            }

            cursor.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns every alarm row in the order SQLite yields them, or an empty list when there are
     * none or the cursor is null.
     */
    public ArrayList<AlarmItem> getAlarmList() {
        ArrayList<AlarmItem> list = new ArrayList<AlarmItem>();
        String sql = "select * from " + DBHelper.TABLE_ALARM;
        Cursor cursor = mDbHelper.rawQuery(sql, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    AlarmItem alarmItem = new AlarmItem();
                    alarmItem.id = cursor.getString(cursor
                            .getColumnIndex(DBHelper.COLUMN_ALARM_ID));
                    // Bytes are stored as signed values, and the mask plus the cast restores the
                    // same byte: a stored -56 reads back as -56, masks to 200, and casts to -56
                    // again.
                    alarmItem.hour = (byte) (0xFF& cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_ALARM_HOUR)));
                    alarmItem.min = (byte) (0xFF& cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_ALARM_MIN)));
                    alarmItem.repeat = (byte) (0xFF& cursor.getInt(cursor
                            .getColumnIndex(DBHelper.COLUMN_ALARM_REPEAT)));
                    list.add(alarmItem);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Removes all rows with this alarm's id; hour, minute and repeat are not compared.
     */
    public boolean deleteAlarm(AlarmItem ai) {
        if (ai != null) {
            mDbHelper.delete(DBHelper.TABLE_ALARM,
                    DBHelper.COLUMN_ALARM_ID + "=?",
                    new String[]{String.valueOf(ai.id)});
            return true;
        }
        return false;
    }

    /**
     * Closes the handle shared by every manager; the next call from any of them reopens it.
     */
    public void closeDb() {
        mDbHelper.closeDb();
    }
}
