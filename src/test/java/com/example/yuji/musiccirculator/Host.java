/*
 * Tests for the app build on this base. Each test gets a fresh temporary music folder, writes WAV
 * files into it and launches the app through a Launcher on that folder. Before each launch, the
 * app's static singletons are reset by reflection, so it starts like a new process while its
 * database stays. settle waits on Circumedia's background database executors and then runs the
 * main looper, so assertions see saved rows and posted UI updates. The helpers click, pick and
 * seek each end by idling the main looper. close stops the running app after every test.
 */
package com.example.yuji.musiccirculator;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import device.Launcher;

import static org.robolectric.Shadows.shadowOf;

/** Runs the app on the device stand-in; each launch is a new process on the same install. */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    /**
     * JUnit makes a new temporary folder for each test and deletes it afterwards, so songs never
     * leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File music;
    Launcher app;

    @Before
    public void makeFolder() throws Exception {
        // launch hands this folder to Launcher.start, which installs it as the device's music.
        music = tmp.newFolder("music");
    }

    @After
    public void close() throws Exception {
        // app is null when nothing was launched, or when a test has already stopped the app and
        // cleared the field itself.
        if (app != null) {
            app.stop();
            // Waits for database work queued while the app shut down, so the next test does not
            // inherit it.
            settle();
        }
    }

    /** A WAV file of the given length whose content differs by name. */
    File wav(String name, int seconds) throws Exception {
        // At 8000 Hz, 8 bits and mono, a frame is one byte, so a second is 8000 bytes: wav("a",
        // 12) writes 96000 bytes.
        byte[] pcm = new byte[8000 * seconds];
        // The fill byte is the low 8 bits of the name's hash, e.g. 97 for "a" and 98 for "b".
        // Differently named files therefore usually differ in content, and so in hash.
        Arrays.fill(pcm, (byte) name.hashCode());
        File f = new File(music, name + ".wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false),
                pcm.length), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    Launcher launch() throws Exception {
        // Stopping any app still running first makes every launch after the first behave like a
        // restart.
        close();
        newProcess();
        return app = new Launcher().start(music);
    }

    /** Clears the app's static state, as a new process would have it. */
    static void newProcess() throws Exception {
        // Static caches outlive activities and services, so they are emptied here; otherwise the
        // next start would reuse songs loaded by an earlier run.
        Circumedia.getAllInstances().clear();
        ((Map<?, ?>) field(Class.forName(Circumedia.class.getName() + "$SameMusicGroup"), "mSameMap").get(null)).clear();
        // Nulling the helper only drops the instance, so the next getInstance opens the same
        // database again and reads back what earlier runs saved.
        field(CircumediaDBHelper.class, "mInstance").set(null, null);
        field(MusicController.class, "mInstance").set(null, null);
        MusicService.instance = null;
    }

    static Field field(Class<?> c, String name) throws Exception {
        // setAccessible is needed because the fields reached through here are private.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits for Circumedia's database tasks, then lets the main looper run. */
    static void settle() throws Exception {
        ThreadPoolExecutor all = (ThreadPoolExecutor) field(Circumedia.class, "mUpsertAllExecutor").get(null);
        // quiet counts polls in a row that found no running task and an empty queue, and resets to
        // 0 on any busy poll. The loop ends after two quiet polls, so it sleeps at least 20 ms.
        for (int quiet = 0; quiet < 2; quiet = all.getActiveCount() > 0 || !all.getQueue().isEmpty() ? 0 : quiet + 1) {
            Thread.sleep(10);
        }
        for (String name : new String[]{"mUpsertEnableExecutor", "mCloningTryExecutor"}) {
            ExecutorService e = (ExecutorService) field(Circumedia.class, name).get(null);
            if (!e.isShutdown()) {
                // Blocks until an empty task has run on that executor. A shut-down executor is
                // skipped because submit would throw RejectedExecutionException.
                e.submit(() -> { }).get();
            }
        }
        // Runs the main-looper work that the finished tasks posted.
        idle(0);
    }

    static void idle(long ms) {
        // Moves the looper's clock forward by ms and runs each task that falls due on the way; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    static MusicService service() {
        return MusicService.instance;
    }

    static Circumedia song(File f) {
        // Songs are keyed by absolute path; the result is null when no song is loaded for that
        // file.
        return Circumedia.getAllInstances().get(f.getAbsolutePath());
    }

    /** The row's play count, skip count and enabled value, as "play/skip/enabled", or null. */
    static String row(File f) {
        Cursor c = CircumediaDBHelper.getInstance().getReadableDatabase().rawQuery(
                "select play_count, skip_count, enabled from circumedia where path = ?", new String[]{f.getAbsolutePath()});
        // Gives, e.g., "0/2/1" for two skips while enabled, and null when the path has no row.
        String result = c.moveToNext() ? c.getInt(0) + "/" + c.getInt(1) + "/" + c.getInt(2) : null;
        c.close();
        return result;
    }

    static void seek(int ms) {
        service().mediaPlayer.seekTo(ms);
        idle(0);
    }

    void click(int id) {
        app.main.get().findViewById(id).performClick();
        idle(0);
    }

    /** Picks the song with this title from the title drawer. */
    void pick(String title) {
        // Only group 0 of the drawer is searched for titles.
        ExpandableListView drawer = app.main.get().findViewById(R.id.titleExpandableListView);
        for (int i = 0; i < drawer.getExpandableListAdapter().getChildrenCount(0); i++) {
            if (title.equals(((Map<?, ?>) drawer.getExpandableListAdapter().getChild(0, i)).get("title"))) {
                // With group 0 expanded, flat position 0 is the group header, so child i sits at
                // position i + 1. Every child with a matching title is clicked, and none is
                // clicked if the title is absent.
                drawer.performItemClick(null, i + 1, 0);
            }
        }
        idle(0);
    }

    String screen() {
        return app.screen();
    }
}
