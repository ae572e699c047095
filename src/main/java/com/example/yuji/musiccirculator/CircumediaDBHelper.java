/*
 * Keeps one SQLite database with two tables keyed by file path. circumedia holds each media file's
 * counts, times, size, duration and enabled flag, and task holds the same columns plus registered.
 * All reads and writes go through the static mInstance, so getInstance(Context) has to run before
 * any other method, including the static showAll. Row queries select every column and then ROWID,
 * so the POS_ constants index cursors by position. upsert and delete write their outcome back onto
 * the passed Circumedia objects through isRecorded and rowid, while the task methods report
 * nothing.
 */
package com.example.yuji.musiccirculator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class CircumediaDBHelper extends SQLiteOpenHelper {
    /**
     * enabled is an int here, written by upsert as 1 or 0; the task table keeps it as text
     * instead, so a null value can be stored apart from true and false.
     */
    private static final String CREATE_CIRCUMEDIA_TABLE = "create table if not exists circumedia (path text primary key, hash text, play_count int, skip_count int, last_play_datetime text, last_skip_datetime text, date_modified int, size int, duration int, enabled int)";
    private static final String CREATE_TASK_TABLE = "create table if not exists task (path text primary key, hash text, play_count int, skip_count int, last_play_datetime text, last_skip_datetime text, date_modified int, size int, duration int, enabled text, registered int)";
    private static final String DATABASE_NAME = "MusicCirculator.db";
    private static final int DATABASE_VERSION = 1;
    private static CircumediaDBHelper mInstance = null;
    private static final String PATH = "path";
    private static final String HASH = "hash";
    private static final String PLAY_COUNT = "play_count";
    private static final String SKIP_COUNT = "skip_count";
    private static final String LAST_PLAY_DATETIME = "last_play_datetime";
    private static final String LAST_SKIP_DATETIME = "last_skip_datetime";
    private static final String DATE_MODIFIED = "date_modified";
    private static final String SIZE = "size";
    private static final String DURATION = "duration";
    private static final String ENABLED = "enabled";
    private static final String REGISTERED = "registered";
    private static final String ROWID = "rowid";
    /**
     * Positions in a "select *, ROWID" cursor on circumedia. They follow the column order of
     * CREATE_CIRCUMEDIA_TABLE, and ROWID lands at 10 after the ten declared columns, so reordering
     * that statement means updating these to match.
     */
    public static final int POS_PATH = 0;
    public static final int POS_HASH = 1;
    public static final int POS_PLAY_COUNT = 2;
    public static final int POS_SKIP_COUNT = 3;
    public static final int POS_LAST_PLAY_DATETIME = 4;
    public static final int POS_LAST_SKIP_DATETIME = 5;
    public static final int POS_DATE_MODIFIED = 6;
    public static final int POS_SIZE = 7;
    public static final int POS_DURATION = 8;
    public static final int POS_ENABLED = 9;
    public static final int POS_ROWID = 10;
    /**
     * Positions in the task table, where index 10 is the registered column rather than the ROWID
     * that circumedia queries put there.
     */
    public static final int POS_TASK_PATH = 0;
    public static final int POS_TASK_HASH = 1;
    public static final int POS_TASK_PLAY_COUNT = 2;
    public static final int POS_TASK_SKIP_COUNT = 3;
    public static final int POS_TASK_LAST_PLAY_DATETIME = 4;
    public static final int POS_TASK_LAST_SKIP_DATETIME = 5;
    public static final int POS_TASK_DATE_MODIFIED = 6;
    public static final int POS_TASK_SIZE = 7;
    public static final int POS_TASK_DURATION = 8;
    public static final int POS_TASK_ENABLED = 9;
    public static final int POS_TASK_REGISTERED = 10;
    public static final String CIRCUMEDIA_TABLE = "circumedia";
    public static final String TASK_TABLE = "task";

    CircumediaDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * synchronized so two threads cannot each build a helper; only the first call's Context is
     * used, and later calls get the same instance back.
     */
    public static synchronized CircumediaDBHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CircumediaDBHelper(context);
        }
        return mInstance;
    }

    public static synchronized CircumediaDBHelper getInstance() {
        return mInstance;
    }

    /**
     * Debug dump that logs every circumedia row field by field, with a dashed separator after each
     * row.
     */
    public static void showAll() {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String sql = "select *, ROWID from " + CIRCUMEDIA_TABLE;
        Cursor c = db.rawQuery(sql, null);
        while (c.moveToNext()) {
            String path = c.getString(POS_PATH);
            String hash = c.getString(POS_HASH);
            int playCount = c.getInt(POS_PLAY_COUNT);
            int skipCount = c.getInt(POS_SKIP_COUNT);
            String lastPlayDatetime = c.getString(POS_LAST_PLAY_DATETIME);
            String lastSkipDatetime = c.getString(POS_LAST_SKIP_DATETIME);
            int enable = c.getInt(POS_ENABLED);
            long size = c.getInt(POS_SIZE);
            int duration = c.getInt(POS_DURATION);
            Log.d("showAll", path);
            Log.d("showAll", hash);
            Log.d("showAll", "PlayCount " + playCount + " : SkipCount " + skipCount);
            Log.d("showAll", "LastPlayDatetime " + lastPlayDatetime + " : LastSkipDatetime " + lastSkipDatetime);
            Log.d("showAll", "DateModified " + c.getInt(POS_DATE_MODIFIED) + " : Enable " + enable);
            Log.d("showAll", "Size " + size + " : Duration " + duration);
            Log.d("showAll", "--------------------------------------------------");
        }
        c.close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_CIRCUMEDIA_TABLE);
        db.execSQL(CREATE_TASK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The returned cursor is left open, so the caller must close it. tableName is pasted into the
     * SQL, so pass CIRCUMEDIA_TABLE or TASK_TABLE.
     */
    public Cursor getCursor(String tableName) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String sql = "select *, ROWID from " + tableName;
        return db.rawQuery(sql, null);
    }

    /**
     * Finds duplicates by content: rows with the same hash under a different path. Example: with
     * rows /a (hash h1), /b (h1) and /c (h2), load("/a", "h1") returns only /b. Every row is built
     * anew with setInstanceByDB_ALL, without looking at instances already loaded.
     */
    public List<Circumedia> load(String path, String hash) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String sql = "select *, ROWID from " + CIRCUMEDIA_TABLE + " where " + PATH + " != ? and " + HASH + " = ?";
        List<Circumedia> result = new ArrayList<>();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(path), String.valueOf(hash)});
        while (c.moveToNext()) {
            result.add(Circumedia.setInstanceByDB_ALL(c));
        }
        c.close();
        return result;
    }

    /**
     * Finds rows under other paths that match both size and duration. A path already in
     * Circumedia.getAllInstances() yields that same object, so callers see its live state; only
     * paths not loaded yet are built from the row.
     */
    public List<Circumedia> load(String path, long size, int duration) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        // size and duration are written into the SQL text; only path is bound as a parameter.
        String sql = "select *, ROWID from " + CIRCUMEDIA_TABLE + " where " + PATH + " != ? and " + SIZE + " = " + size + " and " + DURATION + " = " + duration;
        List<Circumedia> result = new ArrayList<>();
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(path)});
        while (c.moveToNext()) {
            String pathDB = c.getString(POS_PATH);
            if (Circumedia.getAllInstances().containsKey(pathDB)) {
                result.add(Circumedia.getAllInstances().get(pathDB));
            } else {
                result.add(Circumedia.setInstanceByDB_ALL(c));
            }
        }
        c.close();
        return result;
    }

    private boolean exists(Circumedia circulationMedia, String tableName) {
        SQLiteDatabase db = mInstance.getReadableDatabase();
        String sql = "select * from " + tableName + " where " + PATH + " = ?";
        Cursor c = db.rawQuery(sql, new String[]{String.valueOf(circulationMedia.path)});
        boolean found = c.getCount() > 0;
        c.close();
        return found;
    }

    /**
     * Writes each item to circumedia, updating it when its path already has a row and inserting it
     * otherwise. One ContentValues is reused for all items, but every column is put again on each
     * pass, so nothing carries over. No transaction surrounds the loop, so each write commits by
     * itself.
     */
    public void upsert(List<Circumedia> upsertList) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cv = new ContentValues();
        for (Circumedia cm : upsertList) {
            cv.put(PATH, cm.path);
            cv.put(HASH, cm.hash);
            cv.put(PLAY_COUNT, cm.playCount);
            cv.put(SKIP_COUNT, cm.skipCount);
            cv.put(LAST_PLAY_DATETIME, cm.getLastPlayDatetime());
            cv.put(LAST_SKIP_DATETIME, cm.getLastSkipDatetime());
            cv.put(DATE_MODIFIED, cm.dateModified);
            // A null enabled is stored as 1, the same as true.
            cv.put(ENABLED, (cm.enabled == null || cm.enabled) ? 1 : 0);
            cv.put(SIZE, cm.size);
            cv.put(DURATION, cm.duration);
            if (exists(cm, CIRCUMEDIA_TABLE)) {
                // The update matches on rowid, not path, so cm.rowid must already hold this row's
                // id, as set by an earlier insert or a row read. If it matches no row, isRecorded
                // becomes false.
                cm.isRecorded = db.update(CIRCUMEDIA_TABLE, cv, "rowid = " + cm.rowid, null) > 0;
            } else {
                // insert returns the new row id, or -1 on failure. The id is cast to int and kept
                // in rowid before the test, so a failed insert leaves rowid at -1.
                cm.isRecorded = (cm.rowid = (int) db.insert(CIRCUMEDIA_TABLE, null, cv)) != -1;
            }
        }

    }

    public void upsert(Circumedia circulationMedia) {
        List<Circumedia> list = new ArrayList<>();
        list.add(circulationMedia);
        upsert(list);
    }

    /**
     * Deletes circumedia rows by path. isRecorded becomes the negation of whether a row was
     * removed, so a deleted item ends with isRecorded false, and the log line prints true for it.
     */
    public void delete(List<Circumedia> deleteList) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        for (Circumedia cm : deleteList) {
            cm.isRecorded = !(db.delete(CIRCUMEDIA_TABLE, PATH + " = ?", new String[]{String.valueOf(cm.path)}) > 0);
            Log.d("delete", cm.path + ":" + !cm.isRecorded);
        }
    }

    /**
     * Saves the item into task by path, updating an existing row or inserting a new one. enabled
     * is kept as the text "true", "false" or "null", and registered comes from circumedia.dbTask.
     * Unlike upsert, neither rowid nor isRecorded is touched.
     */
    public void saveTask(Circumedia circumedia) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(PATH, circumedia.path);
        cv.put(HASH, circumedia.hash);
        cv.put(PLAY_COUNT, circumedia.playCount);
        cv.put(SKIP_COUNT, circumedia.skipCount);
        cv.put(LAST_PLAY_DATETIME, circumedia.getLastPlayDatetime());
        cv.put(LAST_SKIP_DATETIME, circumedia.getLastSkipDatetime());
        cv.put(DATE_MODIFIED, circumedia.dateModified);
        cv.put(ENABLED, circumedia.enabled == null ? "null" : String.valueOf(circumedia.enabled));
        cv.put(SIZE, circumedia.size);
        cv.put(DURATION, circumedia.duration);
        cv.put(REGISTERED, circumedia.dbTask.registered);
        if (exists(circumedia, TASK_TABLE)) {
            db.update(TASK_TABLE, cv, PATH + " = ?", new String[]{String.valueOf(circumedia.path)});
        } else {
            db.insert(TASK_TABLE, null, cv);
        }
    }

    /**
     * Removes the task row with this path; nothing changes when there is none.
     */
    public void removeTask(Circumedia circumedia) {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.delete(TASK_TABLE, PATH + " = ?", new String[]{String.valueOf(circumedia.path)});
    }

    public void clearTask() {
        SQLiteDatabase db = mInstance.getWritableDatabase();
        db.delete(TASK_TABLE, null, null);
    }
}
