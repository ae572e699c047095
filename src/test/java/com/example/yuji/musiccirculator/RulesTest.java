/*
 * Circumedia's rules are checked here without launching the app: the priority order, same-music
 * groups, the bounded history, date text round trips, storage scans and merging saved rows. Most
 * tests build songs through stored, which feeds a one-row MatrixCursor to setInstanceByDB_ALL, the
 * same entry used for database rows. newProcess comes first in each test because these calls fill
 * Circumedia's static maps. Tests that scan or save call Circumedia.initialize first and release
 * at the end, and use settle to wait for the executors that write the database.
 */
package com.example.yuji.musiccirculator;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import device.MusicFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RulesTest extends Host {
    /** A song as the database holds it: path, hash, play and skip counts, last play and skip times. */
    private static Circumedia stored(String path, String hash, int play, int skip, String lastPlay, String lastSkip) {
        // The columns follow the order of a database row. date_modified 1, size 100, duration
        // 20000 ms, enabled 1 and rowid 0 are fixed; the rest come from the arguments.
        MatrixCursor c = new MatrixCursor(new String[]{"path", "hash", "play_count", "skip_count", "last_play_datetime",
                "last_skip_datetime", "date_modified", "size", "duration", "enabled", "rowid"});
        c.addRow(new Object[]{path, hash, play, skip, lastPlay, lastSkip, 1, 100, 20000, 1, 0});
        c.moveToNext();
        // The returned song is also registered in Circumedia's static instances, so getSortedList
        // sees it.
        return Circumedia.setInstanceByDB_ALL(c);
    }

    @Test
    public void priorityWeighsPlaysTwelveAndSkipsSeventeenThenTheLastAccess() throws Exception {
        newProcess();
        Circumedia twoPlays = stored("/p2", null, 2, 0, "2010/01/01 00:00:00", null);
        Circumedia oneSkip = stored("/s1", null, 0, 1, null, "2030/01/01 00:00:00");
        Circumedia playedLate = stored("/late", null, 1, 0, "2020/01/01 00:00:01", "2001/01/01 00:00:00");
        Circumedia skippedEarly = stored("/early", null, 1, 0, "2000/01/01 00:00:00", "2020/01/01 00:00:00");
        List<Circumedia> expected = new ArrayList<>();
        // The expected order fits 12 per play and 17 per skip, lowest first: 12, 12, 17, 24. The
        // two songs at 12 are split by their latest play or skip: 00:00:00 comes before 00:00:01.
        expected.add(skippedEarly);
        expected.add(playedLate);
        expected.add(oneSkip);
        expected.add(twoPlays);
        assertEquals(expected, Circumedia.getSortedList(Circumedia.SORT_PRIORITY));
    }

    @Test
    public void aSameMusicGroupsPriorityIsItsMembersSum() throws Exception {
        newProcess();
        Circumedia first = stored("/x@1.wav", null, 1, 0, null, null);
        Circumedia second = stored("/x@2.wav", null, 1, 0, null, null);
        Circumedia other = stored("/y.wav", null, 0, 1, null, null);
        // The group x@1 plus x@2 adds up one play each, 24, against 17 for the one skip. So other
        // sorts first.
        assertTrue(other.compareTo(first) < 0);
        assertEquals(0, first.compareTo(second));
        second.playCount = 2;
        // With 2 plays against 1, first has the lower weight and becomes the group's highest
        // member.
        assertSame(first, second.getHighestSameMusic());
    }

    @Test
    public void historyMovesOverUnplayableEntriesWithinItsBound() throws Exception {
        newProcess();
        Circumedia a = stored(wav("a", 12).getAbsolutePath(), null, 0, 0, null, null);
        // gone.wav is never written, so this entry has no file.
        Circumedia gone = stored(new File(music, "gone.wav").getAbsolutePath(), null, 0, 0, null, null);
        Circumedia off = stored(wav("off", 12).getAbsolutePath(), null, 0, 0, null, null);
        off.enabled = false;
        Circumedia c = stored(wav("c", 12).getAbsolutePath(), null, 0, 0, null, null);
        // Capacity 4. Each offerFirst puts an entry in front, so the order is a, gone, off, c.
        HistoryList histories = new HistoryList(4);
        histories.offerFirst(c);
        histories.offerFirst(off);
        histories.offerFirst(gone);
        histories.offerFirst(a);
        // Previous moves over gone, which has no file, and off, which is disabled, to c. Nothing
        // playable lies beyond it.
        assertSame(c, histories.playablePrevious().circulationMedia);
        assertFalse(histories.hasPlayablePrevious());
        // Next moves back over the same two entries to a, the newest.
        assertSame(a, histories.playableNext().circulationMedia);
        assertFalse(histories.hasPlayableNext());
        // Offering a fifth entry keeps size 4 by dropping the oldest: c, a, gone, off.
        histories.offerFirst(c);
        assertEquals(4, histories.size());
        assertSame(off, histories.get(3).circulationMedia);
    }

    @Test
    public void lastPlayAndSkipTimesSurviveTheirText() throws Exception {
        newProcess();
        // A leap day and times with zero parts make sure each field is read back in place.
        Circumedia cm = stored("/a", null, 0, 0, "2024/02/29 23:05:09", "1999/12/31 00:00:59");
        assertEquals("2024/02/29 23:05:09", cm.getLastPlayDatetime());
        assertEquals("1999/12/31 00:00:59", cm.getLastSkipDatetime());
    }

    @Test
    public void scanTellsNotFoundAllDisabledAndAllTryingCloning() throws Exception {
        newProcess();
        MusicFolder.install(music);
        Circumedia.initialize(RuntimeEnvironment.getApplication());
        Circumedia.setOnInstancesChangedListener(() -> { });
        // The folder is still empty, so the scan finds nothing.
        assertEquals(Circumedia.SCAN_NOT_FOUND, Circumedia.scanStorage());
        File a = wav("a", 12);
        assertEquals(Circumedia.SCAN_ALL_GREEN, Circumedia.scanStorage());
        // A second scan with no file change adds SCAN_NO_CHANGED.
        assertEquals(Circumedia.SCAN_NO_CHANGED | Circumedia.SCAN_ALL_GREEN, Circumedia.scanStorage());
        song(a).enabled = false;
        assertEquals(Circumedia.SCAN_NO_CHANGED | Circumedia.SCAN_ALL_DISABLED, Circumedia.scanStorage());
        // Stores the disabled flag so the copy made below can take it over.
        song(a).dbTask.register(Circumedia.DBTask.UPSERT_ENABLE);
        settle();
        CountDownLatch hold = new CountDownLatch(1);
        ((ExecutorService) field(Circumedia.class, "mCloningTryExecutor").get(null)).execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        File copy = new File(music, "copy.wav");
        Files.copy(a.toPath(), copy.toPath());
        // The copy has a's bytes and a is disabled, so the scan reports only SCAN_ALL_TRY_CLONING.
        assertEquals(Circumedia.SCAN_ALL_TRY_CLONING, Circumedia.scanStorage());
        hold.countDown();
        settle();
        // Once cloning runs, the copy takes a's disabled flag.
        assertFalse(song(copy).enabled);
        Circumedia.release();
    }

    @Test
    public void savingMergesSameHashRowsAndDeletesMissingFiles() throws Exception {
        newProcess();
        Circumedia.initialize(RuntimeEnvironment.getApplication());
        File a = wav("a", 12), copy = wav("copy", 12), gone = new File(music, "gone.wav");
        SQLiteDatabase db = CircumediaDBHelper.getInstance().getWritableDatabase();
        // Three rows share hash 'h'. The one for gone.wav points at a file that is never written.
        db.execSQL("insert into circumedia values (?, 'h', 0, 0, null, null, 1, 1, 1, 1)", new Object[]{a.getAbsolutePath()});
        db.execSQL("insert into circumedia values (?, 'h', 5, 1, null, null, 1, 1, 1, 1)", new Object[]{gone.getAbsolutePath()});
        db.execSQL("insert into circumedia values (?, 'h', 2, 3, null, null, 1, 1, 1, 1)", new Object[]{copy.getAbsolutePath()});
        Cursor c = CircumediaDBHelper.getInstance().getCursor(CircumediaDBHelper.CIRCUMEDIA_TABLE);
        c.moveToNext();
        Circumedia cm = Circumedia.setInstanceByDB_ALL(c);
        c.close();
        cm.skipCount++;
        cm.setLastSkipDatetime("2024/01/01 00:00:00");
        // Both tasks are registered under the task's lock, so the executor sees them together.
        synchronized (cm.dbTask) {
            cm.dbTask.register(Circumedia.DBTask.UPSERT_ALL);
            cm.dbTask.register(Circumedia.DBTask.UPSERT_ENABLE);
        }
        settle();
        // registered back at 0 means both tasks ran.
        assertEquals(0, cm.dbTask.registered);
        // The present files end up with the same counts, 5 plays and 4 skips, and the row for the
        // missing file is deleted.
        assertEquals("5/4/1", row(a));
        assertEquals("5/4/1", row(copy));
        assertNull(row(gone));
        Circumedia.release();
    }
}
