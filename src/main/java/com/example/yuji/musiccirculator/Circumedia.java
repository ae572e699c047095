/*
 * Keeps one in-memory record per audio file path, fills it from the device media store and a local
 * database, and ranks the records by play and skip history. scanStorage queries the media store
 * for tracks of at least ten seconds. It creates or refreshes records, merges saved database rows
 * for newly seen paths, and queues a clone attempt that copies history from a stored row whose
 * content hash matches. DBTask sends database writes to the executors built by initialize, saving
 * a pending task row first so recoverTask can replay unfinished work. Files whose names contain
 * "@" are grouped by the text before it and compared by the group's summed priority.
 */
package com.example.yuji.musiccirculator;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Circumedia implements Comparable<Circumedia> {

    /**
     * Lowercase hex digest from calcHash; set to null when the modification time changes, so the
     * next upsert or enable write recomputes it.
     */
    @Nullable
    public String hash;
    @NonNull
    public String path;
    @Nullable
    public String title;
    @Nullable
    public String artist;
    @Nullable
    private Calendar mLastPlayDatetime;
    @Nullable
    private Calendar mLastSkipDatetime;
    /**
     * Compared with the stored value to detect a changed file; zero means no value has been read
     * yet, which setInstanceByDB treats as a match.
     */
    public int dateModified;
    public long size;
    public int duration;
    /**
     * Null means no choice is stored; isPlayable treats null the same as true.
     */
    @Nullable
    public Boolean enabled;
    public int playCount = 0;
    public int skipCount = 0;
    public boolean isRecorded = false;

    /**
     * Bits combined by scanStorage: SCAN_NOT_FOUND stands alone; otherwise exactly one of GREEN,
     * TRY_CLONING or DISABLED is set, plus NO_CHANGED when nothing was new or modified.
     */
    public final static int SCAN_NO_CHANGED = 0b00000000_00000010;
    public final static int SCAN_ALL_GREEN = 0b00000000_00000001;
    public final static int SCAN_ALL_TRY_CLONING = 0b00000000_00000100;
    public final static int SCAN_ALL_DISABLED = 0b00000000_00001000;
    public final static int SCAN_NOT_FOUND = 0b00000000_00010000;

    public final static int SORT_PRIORITY = 0;
    public final static int SORT_EXIST_TITLE = 1;

    /**
     * A skip weighs more than a play in getPriority, so a skip moves a track further toward the
     * end of the ascending sort than a play does.
     */
    private static final int PLAY_COUNT_WEIGHT = 12;
    private static final int SKIP_COUNT_WEIGHT = 17;

    /**
     * Database value for an enabled track; any other stored integer reads as false.
     */
    private final static int ENABLE = 1;

    private static OnInstancesChangedListener mOnInstancesChangedListener;

    /**
     * Full upserts run on a pool sized to the processor count, while enable writes and clone
     * attempts each use one thread, so those run one at a time in submission order.
     */
    private static ThreadPoolExecutor mUpsertAllExecutor;
    private static ExecutorService mUpsertEnableExecutor;
    private static ExecutorService mCloningTryExecutor;

    /**
     * Registry keyed by absolute path; the constructor inserts into it, so each path maps to a
     * single object.
     */
    private static Map<String, Circumedia> mAllInstances = new HashMap<>();
    private static int AVAILABLE_PROCESSORS = Runtime.getRuntime().availableProcessors();
    /**
     * Columns read by scanStorage and setInstanceByStorage.
     */
    private final static String[] NECESSARY = {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.SIZE
    };
    private static Context mContext;
    public int rowid;
    @NonNull
    public DBTask dbTask = new DBTask();
    /**
     * True from the moment a clone attempt is queued until tryCloning ends; isPlayable hides the
     * track meanwhile.
     */
    private boolean mTryCloning = false;

    /**
     * Creating an instance registers it under its path. setInstance also adds group membership,
     * which the direct call in recoverTask skips.
     */
    private Circumedia (@NonNull String path) {
        this.path = path;

        mAllInstances.put(path, this);
    }

    /**
     * Must run before scanStorage, register or release, which use the stored context and these
     * executors. With core and maximum sizes equal, the pool keeps that many threads and the
     * unbounded queue holds any excess tasks.
     */
    public static void initialize (Context context) {
        mContext = context;
        CircumediaDBHelper.getInstance(context);

        mUpsertAllExecutor = new ThreadPoolExecutor(
                AVAILABLE_PROCESSORS,
                AVAILABLE_PROCESSORS,
                1,
                TimeUnit.MINUTES,
                new LinkedBlockingQueue<Runnable>());
        mUpsertEnableExecutor = Executors.newSingleThreadExecutor();
        mCloningTryExecutor = Executors.newSingleThreadExecutor();
    }

    public static Map<String, Circumedia> getAllInstances () {
        return mAllInstances;
    }

    /**
     * SORT_PRIORITY returns every record in ascending priority, including missing files. Any other
     * value sorts by upper-cased title and drops records whose file no longer exists.
     */
    public static List<Circumedia> getSortedList (int what) {
        final List<Circumedia> allList = new ArrayList<>(mAllInstances.values());

        switch (what) {
            case SORT_PRIORITY : {
                Collections.sort(allList);

                return allList;
            }
            default : {
                Collections.sort(allList, new Comparator<Circumedia>() {
                    @Override
                    public int compare(Circumedia lhs, Circumedia rhs) {
                        return lhs.title.toUpperCase().compareTo(rhs.title.toUpperCase());
                    }
                });

                final List<Circumedia> existList = new ArrayList<>();
                for (Circumedia cm : allList) {
                    if (cm.exists()) {
                        existList.add(cm);
                    }
                }
                return existList;
            }
        }
    }

    /**
     * Returns the existing record for the path or creates one; group joining happens only on
     * creation, so a path is not added to its group twice.
     */
    private static Circumedia setInstance (@NonNull String path) {
        Circumedia cm;

        if (mAllInstances.containsKey(path)) {
            cm = mAllInstances.get(path);
        } else {
            cm = new Circumedia(path);
            if (SameMusicGroup.hasQualification(cm)) {
                SameMusicGroup.join(cm);
            }
        }

        return cm;
    }

    /**
     * The stored hash is kept only if the row's modification time matches the in-memory one, or
     * none is known yet. For example, with storage reporting 1500 and the row 1400, the hash is
     * cleared for recomputation. A null date string leaves the current date unchanged, and
     * isRecorded makes register skip TRY_CLONING.
     */
    private static Circumedia setInstanceByDB (@NonNull Cursor c) {
        Circumedia cm = setInstance(c.getString(CircumediaDBHelper.POS_PATH));

        if (cm.dateModified == c.getInt(CircumediaDBHelper.POS_DATE_MODIFIED) || cm.dateModified == 0) {
            cm.hash = c.getString(CircumediaDBHelper.POS_HASH);
        } else {
            cm.hash = null;
        }
        cm.playCount = c.getInt(CircumediaDBHelper.POS_PLAY_COUNT);
        cm.skipCount = c.getInt(CircumediaDBHelper.POS_SKIP_COUNT);
        cm.setLastPlayDatetime(c.getString(CircumediaDBHelper.POS_LAST_PLAY_DATETIME));
        cm.setLastSkipDatetime(c.getString(CircumediaDBHelper.POS_LAST_SKIP_DATETIME));
        cm.enabled = c.getInt(CircumediaDBHelper.POS_ENABLED) == ENABLE;
        cm.rowid = c.getInt(CircumediaDBHelper.POS_ROWID);
        cm.isRecorded = true;

        return cm;
    }

    /**
     * Calls setInstanceByDB first, while dateModified may still be zero on a new record, so the
     * stored hash is kept; then the row's metadata fills the record and the title falls back to
     * the file name.
     */
    protected static Circumedia setInstanceByDB_ALL (@NonNull Cursor c) {
        Circumedia cm = setInstanceByDB(c);

        cm.dateModified = c.getInt(CircumediaDBHelper.POS_DATE_MODIFIED);
        cm.size = c.getInt(CircumediaDBHelper.POS_SIZE);
        cm.duration = c.getInt(CircumediaDBHelper.POS_DURATION);
        cm.enabled = c.getInt(CircumediaDBHelper.POS_ENABLED) == ENABLE;
        if (cm.title == null) {
            cm.title = cm.getFileName();
        }

        return cm;
    }

    /**
     * Media store values overwrite the record's metadata, an unknown-artist marker becomes null,
     * and a missing title falls back to the file name.
     */
    private static Circumedia setInstanceByStorage (@NonNull Cursor c) {
        Circumedia cm = setInstance(c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)));
        cm.artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST));
        cm.title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE));
        cm.dateModified = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
        cm.size = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.SIZE));
        cm.duration = c.getInt(c.getColumnIndex(MediaStore.Audio.Media.DURATION));

        if (cm.title == null) {
            cm.title = cm.getFileName();
        }
        if (cm.artist.equals(MediaStore.UNKNOWN_STRING)) {
            cm.artist = null;
        }

        return cm;
    }

    /**
     * Builds or refreshes a record from a plain File, always using the file name as the title.
     */
    private static Circumedia setSharedFileInstance (@NonNull File f) {
        Circumedia cm =setInstance(f.getAbsolutePath());
        cm.title = cm.getFileName();
        cm.dateModified = (int) f.lastModified();
        cm.size = f.length();
        cm.duration = (int) cm.size;

        return cm;
    }

    /**
     * Counts records passing isPlayable, so a file that is missing, disabled or awaiting a clone
     * attempt is not counted.
     */
    public static int playableSize () {
        int result = 0;

        for (Circumedia cm : mAllInstances.values()) {
            if (cm.isPlayable()) {
                result++;
            }
        }

        return result;
    }

    // Returns a combination of the SCAN_* flags
    public static int scanStorage() {
        // The first pass over the cursor collects paths not yet in memory and refreshes known
        // paths whose modification time changed, clearing their hash.
        List<String> initReadList = new ArrayList<>();
        boolean isModified = false;

        ContentResolver resolver = mContext.getContentResolver();
        // DURATION is in milliseconds, so only tracks of at least ten seconds are returned.
        final Cursor cur = resolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                NECESSARY,
                MediaStore.Audio.Media.DURATION + ">=?",
                new String[] {"10000"},
                null
        );

        while (cur.moveToNext()) {
            String filePath = cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA));
            if (!getAllInstances().containsKey(filePath)) {
                initReadList.add(filePath);
                setInstanceByStorage(cur);
            } else if (mAllInstances.get(filePath).dateModified != cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED))) {
                setInstanceByStorage(cur);
                mAllInstances.get(filePath).hash = null;
                isModified = true;
            }
        }

        // Database rows are merged only for paths first seen in this scan, so records already in
        // memory keep their in-memory history.
        if (initReadList.size() > 0) {
            Cursor c = CircumediaDBHelper.getInstance(mContext).getCursor(CircumediaDBHelper.CIRCUMEDIA_TABLE);
            while (c.moveToNext()){
                String filePath = c.getString(CircumediaDBHelper.POS_PATH);
                if (initReadList.contains(filePath)) {
                    setInstanceByDB(c);
                }
            }

            c.close();
        }
        // register skips the clone attempt for paths just loaded from the database and for paths
        // with no candidate rows.
        for (String s : initReadList) {
            mAllInstances.get(s).dbTask.register(DBTask.TRY_CLONING);
        }

        int detectingSize = 0;
        int disabledSize = 0;
        int existingSize = 0;
        // Second pass over the same cursor: counts tracks present in storage, those awaiting a
        // clone attempt and those explicitly disabled.
        cur.moveToPosition(-1);
        while (cur.moveToNext()){
            existingSize++;
            Circumedia cm = mAllInstances.get(cur.getString(cur.getColumnIndex(MediaStore.Audio.Media.DATA)));

            if (cm.mTryCloning) {
                detectingSize++;
            }
            if (cm.enabled != null && !cm.enabled) {
                disabledSize++;
            }
        }
        cur.close();

        // Example: five tracks with two disabled and three cloning gives 5 == 3 + 2, so
        // SCAN_ALL_TRY_CLONING; five disabled gives SCAN_ALL_DISABLED. The listener is called only
        // when something changed, so it must be set before such a scan.
        int result = 0x00000000;
        if (existingSize <= 0) {
            result |= SCAN_NOT_FOUND;
        } else {
            if (initReadList.size() <= 0 && !isModified) {
                result |= SCAN_NO_CHANGED;
            } else {
                mOnInstancesChangedListener.onInstancesChanged();
            }
            if (existingSize == disabledSize) {
                result |= SCAN_ALL_DISABLED;
            } else if (existingSize == detectingSize || existingSize == detectingSize + disabledSize) {
                result |= SCAN_ALL_TRY_CLONING;
            } else {
                result |= SCAN_ALL_GREEN;
            }
        }

        return result;
    }

    public static void release () {
        mUpsertAllExecutor.shutdownNow();
        mUpsertEnableExecutor.shutdownNow();
        mCloningTryExecutor.shutdownNow();
    }

    /**
     * Pads 0 to 9 with a leading zero for the fixed-width datetime text.
     */
    private static String format_02d (int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    public boolean exists() {
        return new File(path).exists();
    }

    /**
     * A track is playable only with no clone attempt pending, its file present and enabled not
     * false.
     */
    public boolean isPlayable () {
        return !mTryCloning && exists() && (enabled == null || enabled);
    }

    /**
     * Parses the fixed-position text written by format; null keeps the current value. Month is
     * reduced by one because Calendar months start at zero, and milliseconds keep the value from
     * the moment of parsing.
     */
    public void setLastPlayDatetime (String datetime) {
        if (datetime != null) {
            mLastPlayDatetime = Calendar.getInstance();
            mLastPlayDatetime.set(
                    getYear(datetime),
                    getMonth(datetime) - 1,
                    getDay(datetime),
                    getHour(datetime),
                    getMinute(datetime),
                    getSecond(datetime));
        }
    }
    /**
     * Stores the given Calendar itself, so upsert hands one object to every record with the same
     * hash.
     */
    public void setLastPlayDatetime (Calendar datetime) {
        mLastPlayDatetime = datetime;
    }
    /**
     * Returns text in the layout the String setter parses, so a value can go through the database
     * and back.
     */
    public @Nullable String getLastPlayDatetime () {
        return mLastPlayDatetime == null ? null : format(mLastPlayDatetime);
    }
    public void setLastSkipDatetime (String datetime) {
        if (datetime != null) {
            mLastSkipDatetime = Calendar.getInstance();
            mLastSkipDatetime.set(
                    getYear(datetime),
                    getMonth(datetime) - 1,
                    getDay(datetime),
                    getHour(datetime),
                    getMinute(datetime),
                    getSecond(datetime));
        }
    }
    public void setLastSkipDatetime (Calendar datetime) {
        mLastSkipDatetime = datetime;
    }
    public @Nullable String getLastSkipDatetime () {
        return mLastSkipDatetime == null ? null : format(mLastSkipDatetime);
    }
    /**
     * Writes year, then zero-padded month plus one, day, hour, minute and second, matching the
     * substring positions used by the get helpers.
     */
    @NonNull private static String format(@NonNull Calendar datetime) {
        StringBuilder sb = new StringBuilder();
        sb.append(datetime.get(Calendar.YEAR)).append("/");
        sb.append(format_02d(datetime.get(Calendar.MONTH) + 1)).append("/");
        sb.append(format_02d(datetime.get(Calendar.DAY_OF_MONTH))).append(" ");
        sb.append(format_02d(datetime.get(Calendar.HOUR_OF_DAY))).append(":");
        sb.append(format_02d(datetime.get(Calendar.MINUTE))).append(":");
        sb.append(format_02d(datetime.get(Calendar.SECOND)));

        return sb.toString();
    }
    /**
     * The get helpers read fixed positions up to index 19, so shorter text throws
     * StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
     */
    private static int getYear(String datetime) {
        return Integer.parseInt(datetime.substring(0, 4));
    }
    private static int getMonth(String datetime) {
        return Integer.parseInt(datetime.substring(5, 7));
    }
    private static int getDay(String datetime) {
        return Integer.parseInt(datetime.substring(8, 10));
    }
    private static int getHour(String datetime) {
        return Integer.parseInt(datetime.substring(11, 13));
    }
    private static int getMinute(String datetime) {
        return Integer.parseInt(datetime.substring(14, 16));
    }
    private static int getSecond(String datetime) {
        return Integer.parseInt(datetime.substring(17, 19));
    }

    /**
     * Scans first so records exist for paths still in storage, then restores each pending task
     * row's history and queues its unfinished write again, and finally clears the task table.
     */
    protected static void recoverTask(){
        scanStorage();

        Cursor c = CircumediaDBHelper.getInstance().getCursor(CircumediaDBHelper.TASK_TABLE);

        while (c.moveToNext()) {
            Circumedia cm;
            String taskPath = c.getString(CircumediaDBHelper.POS_TASK_PATH);
            String taskHash = c.getString(CircumediaDBHelper.POS_TASK_HASH);

            // Reuses the in-memory record when the path is known; a row without a hash for an
            // unknown path is skipped.
            if (mAllInstances.containsKey(taskPath) || taskHash == null) {
                cm = mAllInstances.get(taskPath);
                if (cm == null) {
                    // The file is gone, and without a hash its counts match no other file
                    continue;
                }
                setInstanceByTask(cm.path, c);
            } else {
                // A path missing from storage but saved with a hash gets a record rebuilt from the
                // stored metadata, so its history can still merge with matching rows.
                cm = new Circumedia(taskPath);
                setInstanceByTask(cm.path, c);

                cm.title = cm.getFileName();
                cm.hash = taskHash;
                cm.dateModified = c.getInt(CircumediaDBHelper.POS_TASK_DATE_MODIFIED);
                cm.size = c.getLong(CircumediaDBHelper.POS_TASK_SIZE);
                cm.duration = c.getInt(CircumediaDBHelper.POS_TASK_DURATION);
            }

            // When both bits are set, the enable bit is dropped and only the full upsert is
            // queued; register sets the bit again. A pending clone attempt is not replayed.
            if ((cm.dbTask.registered & DBTask.UPSERT_ALL) > 0) {
                cm.dbTask.registered &= ~DBTask.UPSERT_ENABLE;
                cm.dbTask.register(DBTask.UPSERT_ALL);
            } else if ((cm.dbTask.registered & DBTask.UPSERT_ENABLE) > 0) {
                cm.dbTask.register(DBTask.UPSERT_ENABLE);
            }
        }

        c.close();

        CircumediaDBHelper.getInstance().clearTask();
    }
    /**
     * Enabled is stored as text; "null" leaves the field unchanged, and Boolean.valueOf gives true
     * only for "true" in any letter case.
     */
    private static void setInstanceByTask (String path, Cursor cur) {
        Circumedia cm = mAllInstances.get(path);
        cm.dbTask.registered = cur.getInt(CircumediaDBHelper.POS_TASK_REGISTERED);
        cm.setLastPlayDatetime(cur.getString(CircumediaDBHelper.POS_TASK_LAST_PLAY_DATETIME));
        cm.setLastSkipDatetime(cur.getString(CircumediaDBHelper.POS_TASK_LAST_SKIP_DATETIME));
        cm.playCount = cur.getInt(CircumediaDBHelper.POS_TASK_PLAY_COUNT);
        cm.skipCount = cur.getInt(CircumediaDBHelper.POS_TASK_SKIP_COUNT);

        String enabled = cur.getString(CircumediaDBHelper.POS_TASK_ENABLED);
        if (!enabled.equals("null")) {
            cm.enabled = Boolean.valueOf(enabled);
        }
    }

    public String getFileName() {
        String p = path.substring(path.lastIndexOf("/") + 1, path.length());
        int i = p.lastIndexOf(".");

        if (i >= 0) { p = p.substring(0, i); }

        return p;
    }

    /**
     * Grouped tracks compare by their group's summed priority, so every member of a group has the
     * same sort key.
     */
    @Override
    public int compareTo(@NonNull Circumedia md) {
        final double lhs = SameMusicGroup.contains(this) ?
                SameMusicGroup.getPriority(this) : this.getPriority(),
                rhs = SameMusicGroup.contains(md) ? SameMusicGroup.getPriority(md) : md.getPriority();

        return lhs > rhs ? +1 : lhs < rhs ? -1 : 0;
    }

    /**
     * Packs counts and last access into one number: plays 2 and skips 1 give (24 + 17) × 10^14,
     * then year × 10^10, month × 10^8, day × 10^6, and so on. The datetime part stays below 10^14,
     * so counts always dominate. Values are exact in a double only below 2^53.
     */
    public double getPriority() {
        Calendar lastAccessDatetime = getLastAccessDatetime();
        double result = (playCount * PLAY_COUNT_WEIGHT + skipCount * SKIP_COUNT_WEIGHT) * Math.pow(10, 14);

        if (lastAccessDatetime != null) {
            result += lastAccessDatetime.get(Calendar.YEAR) * Math.pow(10, 10);
            result += (lastAccessDatetime.get(Calendar.MONTH) + 1) * Math.pow(10, 8);
            result += lastAccessDatetime.get(Calendar.DATE) * Math.pow(10, 6);

            result += lastAccessDatetime.get(Calendar.HOUR_OF_DAY) * Math.pow(10, 4);
            result += lastAccessDatetime.get(Calendar.MINUTE) * Math.pow(10, 2);
            result += lastAccessDatetime.get(Calendar.SECOND);
        }

        return result;
    }

    /**
     * Returns the later of the last play and last skip times; on a tie, or when only one is set,
     * that one is returned.
     */
    @Nullable private Calendar getLastAccessDatetime () {
        return mLastPlayDatetime == null && mLastSkipDatetime == null ? null :
                mLastPlayDatetime == null ? mLastSkipDatetime :
                        mLastSkipDatetime == null ? mLastPlayDatetime :
                                mLastPlayDatetime.after(mLastSkipDatetime) ? mLastPlayDatetime :
                                        mLastSkipDatetime;
    }

    /**
     * Reads the whole file through the digest stream one byte at a time and writes each digest
     * byte as two hex digits, adding a leading zero for values up to 0x0f so the result is always
     * 32 characters.
     */
    @NonNull private String calcHash () throws NoSuchAlgorithmException, IOException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        DigestInputStream dis = new DigestInputStream(new BufferedInputStream(
                new FileInputStream(path)), md5);
        while (dis.read() != -1) {}
        dis.close();

        byte[] digest = md5.digest();
        StringBuffer sb = new StringBuffer(digest.length * 2);
        for (byte b : digest) {
            if ((b & 0xff) <= 0x0f) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b & 0xff));
        }

        return sb.toString();
    }
    public boolean hasSameMusic() {
        return SameMusicGroup.contains(this);
    }
    /**
     * Valid only when hasSameMusic is true, because SameMusicGroup.getHighest expects the group's
     * list to exist.
     */
    @NonNull public Circumedia getHighestSameMusic () {
        return SameMusicGroup.getHighest(this);
    }

    public static void setOnInstancesChangedListener(OnInstancesChangedListener listener){
        mOnInstancesChangedListener = listener;
    }

    public interface OnInstancesChangedListener {
        void onInstancesChanged();
    }

    /**
     * Groups records whose file names share the text before the first "@", for example "song@live"
     * and "song@studio" under "song".
     */
    private static class SameMusicGroup {
        private final static String SPLITTER = "@";

        @SuppressWarnings("WeakerAccess")
        private static Map<String, List<Circumedia>> mSameMap = new HashMap<>();

        /**
         * Sums getPriority over every member, so a larger group tends to sort later.
         */
        public static double getPriority (Circumedia circulationMedia) {
            double result = 0;

            for (Circumedia m : mSameMap.get(getTag(circulationMedia))) {
                result += m.getPriority();
            }

            return result;
        }
        /**
         * Starts from the given record and keeps the member with the strictly smaller priority, so
         * ties keep the earlier record and the result is the least played or skipped member.
         */
        public static Circumedia getHighest (Circumedia circulationMedia) {
            double beforePriority = circulationMedia.getPriority();
            Circumedia result = circulationMedia;

            for (Circumedia cm : mSameMap.get(getTag(circulationMedia))) {
                double p = cm.getPriority();

                if (beforePriority > p) {
                    beforePriority = p;
                    result = cm;
                }
            }

            return result;
        }

        public static boolean hasQualification (Circumedia circulationMedia) {
            return hasQualification(circulationMedia.getFileName());
        }
        public static boolean hasQualification (String fileName) {
            // The file name needs an "@" and at least three characters; "@" alone does not
            // qualify.
            return fileName.contains(SPLITTER) && fileName.length() >= 3;
        }

        // The part of the file name before the first SPLITTER
        @NonNull private static String getTag (String fileName) {
            return fileName.substring(0, fileName.indexOf(SPLITTER));
        }
        @NonNull private static String getTag (Circumedia circulationMedia) {
            return getTag(circulationMedia.getFileName());
        }

        /**
         * Checking qualification first avoids calling getTag on a name without "@", where indexOf
         * returns -1 and substring throws.
         */
        public static boolean contains (Circumedia circulationMedia) {
            return hasQualification(circulationMedia) && mSameMap.containsKey(getTag(circulationMedia));
        }

        /**
         * Appends without a duplicate check; setInstance calls this only when it creates a record.
         */
        public static void join (Circumedia circulationMedia) {
            String tag = getTag(circulationMedia);
            if (mSameMap.containsKey(tag)) {
                mSameMap.get(tag).add(circulationMedia);
            } else {
                List<Circumedia> list = new ArrayList<>();
                list.add(circulationMedia);

                mSameMap.put(tag, list);
            }
        }
    }

    /**
     * One per record: registered is a bitmask of pending tasks, saved to the task table so
     * recoverTask can replay it, and mTask is the task currently running.
     */
    public class DBTask implements Runnable {
        public static final int UPSERT_ALL = 0b00000000_00000001;
        public static final int UPSERT_ENABLE = 0b00000000_00000010;
        public static final int TRY_CLONING = 0b00000000_00000100;

        @Nullable
        private List<Circumedia> mCloneCandidateList;
        @SuppressWarnings("WeakerAccess")
        public int registered;
        private int mTask;

        /**
         * Each task sets its own thread priority. Both upsert tasks delete the saved task row
         * afterwards; the clone attempt does not. The bit for the task that ran is then cleared
         * from registered.
         */
        @Override
        public synchronized void run () {
            switch (mTask) {
                case UPSERT_ALL : {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    upsert();
                    remove();
                    break;
                }
                case UPSERT_ENABLE : {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE);
                    upsertEnabled();
                    remove();
                    break;
                }
                case TRY_CLONING : {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LESS_FAVORABLE);
                    tryCloning();
                    break;
                }
            }

            registered &= ~mTask;
        }

        private void save () {
            CircumediaDBHelper.getInstance().saveTask(Circumedia.this);
        }
        private void remove () {
            CircumediaDBHelper.getInstance().removeTask(Circumedia.this);
        }

        /**
         * Sets the bit, then, for upserts, saves the task row before queueing. A clone attempt is
         * queued only for records not loaded from the database with at least one candidate row of
         * matching size and duration, and mTryCloning is set first so isPlayable excludes the
         * track at once.
         */
        public void register (int task) {
            registered |= task;

            switch (task) {
                case UPSERT_ALL : {
                    save();
                    mUpsertAllExecutor.execute(runner(task));
                    break;
                }
                case UPSERT_ENABLE : {
                    save();
                    mUpsertEnableExecutor.execute(runner(task));
                    break;
                }
                case TRY_CLONING : {
                    if (!isRecorded) {
                        mCloneCandidateList = CircumediaDBHelper.getInstance().load(path, size, duration);

                        if (mCloneCandidateList.size() > 0) {
                            mTryCloning = true;
                            mCloningTryExecutor.execute(runner(task));
                        }
                    }
                    break;
                }
            }
        }

        // Runs the task that register was given, even when another is registered before it runs
        private Runnable runner (final int task) {
            return new Runnable() {
                @Override
                public void run () {
                    synchronized (DBTask.this) {
                        mTask = task;
                        DBTask.this.run();
                    }
                }
            };
        }

        /**
         * Merges history across every stored row with the same hash: the highest play count, the
         * highest skip count and the latest play and skip times. It returns false without writing
         * if the hash cannot be computed.
         */
        private boolean upsert() {
            Log.d("upsert_s", title);

            final CircumediaDBHelper cmdbh = CircumediaDBHelper.getInstance();
            Circumedia maxPlayCountCircumedia = Circumedia.this;
            Circumedia maxSkipCountCircumedia = Circumedia.this;
            Calendar latestPlayDatetime = mLastPlayDatetime;
            Calendar latestSkipDatetime = mLastSkipDatetime;

            if (hash == null) {
                try {
                    hash = calcHash();
                } catch (NoSuchAlgorithmException | IOException e) {
                    return false;
                }
            }

            List<Circumedia> sameHashList = cmdbh.load(path, hash);
            for (Circumedia cm : sameHashList) {
                if (maxPlayCountCircumedia.playCount < cm.playCount) {
                    maxPlayCountCircumedia = cm;
                }
                if (maxSkipCountCircumedia.skipCount < cm.skipCount) {
                    maxSkipCountCircumedia = cm;
                }
                if (
                        latestPlayDatetime == null ||
                                cm.mLastPlayDatetime != null &&
                                        latestPlayDatetime.compareTo(cm.mLastPlayDatetime) < 0
                        ) {
                    latestPlayDatetime = cm.mLastPlayDatetime;
                }
                if (
                        latestSkipDatetime == null ||
                                cm.mLastSkipDatetime != null &&
                                        latestSkipDatetime.compareTo(cm.mLastSkipDatetime) < 0
                        ) {
                    latestSkipDatetime = cm.mLastSkipDatetime;
                }
            }

            // The last action counts as a play only when a play time exists and is strictly later
            // than any skip time.
            boolean isPlayed;
            if (mLastPlayDatetime == null) {
                isPlayed = false;
            } else if (mLastSkipDatetime == null ||
                    mLastPlayDatetime.compareTo(mLastSkipDatetime) > 0) {
                isPlayed = true;
            } else {
                isPlayed = false;
            }

            // Example: this record has 3 plays, another row has 5 and the last action was a play,
            // so 5 becomes 6 and every row gets 6. When this record already holds the maximum, no
            // count is increased.
            if (
                    !maxPlayCountCircumedia.equals(Circumedia.this) &&
                            isPlayed
                    ) {
                maxPlayCountCircumedia.playCount++;
            } else if (
                    !maxSkipCountCircumedia.equals(Circumedia.this) &&
                            !isPlayed
                    ) {
                maxSkipCountCircumedia.skipCount++;
            }
            // Added after the scan so this record also receives the merged values.
            sameHashList.add(Circumedia.this);

            List<Circumedia> upsertList = new ArrayList<>();
            List<Circumedia> deleteList = new ArrayList<>();

            for (Circumedia cm : sameHashList) {
                cm.playCount = maxPlayCountCircumedia.playCount;
                cm.skipCount = maxSkipCountCircumedia.skipCount;

                cm.setLastPlayDatetime(latestPlayDatetime);
                cm.setLastSkipDatetime(latestSkipDatetime);

                // Other rows whose file is gone are deleted; this record and rows whose file
                // exists are upserted.
                if (cm.equals(Circumedia.this) || cm.exists()) {
                    upsertList.add(cm);
                } else {
                    deleteList.add(cm);
                }
            }

            cmdbh.upsert(upsertList);
            cmdbh.delete(deleteList);

            Log.d("upsert_e", title);

            return true;
        }
        /**
         * Computes the hash if missing, then writes only this record, returning false without
         * writing if hashing fails.
         */
        private boolean upsertEnabled(){
            Log.d("upsertE_s", getFileName());
            final CircumediaDBHelper cmdbh = CircumediaDBHelper.getInstance();

            if (hash == null) {
                try {
                    hash = calcHash();
                } catch (NoSuchAlgorithmException | IOException e) {
                    return false;
                }
            }
            cmdbh.upsert(Circumedia.this);
            Log.d("upsertE_e", getFileName());
            return true;
        }

        /**
         * Hashes this file and compares it with each candidate's stored hash; each match copies
         * that candidate's counts and times, and copies enabled only if it is still null, so a
         * later match overwrites an earlier one. mTryCloning is cleared at the end, making the
         * track playable again.
         */
        private void tryCloning() {
            for (Circumedia old : mCloneCandidateList) {
                Log.d("tryCloning_s", old.path);
                try {
                    hash = calcHash();
                } catch (NoSuchAlgorithmException | IOException e) {
                    continue;
                }

                if (hash.equals(old.hash)) {
                    Log.d("TryCloningTask", "Now : " + path);
                    Log.d("TryCloningTask", "Old : " + old.path);

                    playCount = old.playCount;
                    skipCount = old.skipCount;

                    mLastPlayDatetime = old.mLastPlayDatetime;
                    mLastSkipDatetime = old.mLastSkipDatetime;

                    if (enabled == null) {
                        enabled = old.enabled;
                    }
                }
                Log.d("tryCloning_e", old.path);
            }

            mTryCloning = false;
        }
    }
}
