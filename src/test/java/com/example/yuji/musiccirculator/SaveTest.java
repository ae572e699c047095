/*
 * Checks that what the app counts reaches the database and comes back on the next launch. The
 * tests cover skips and plays from next, the enabled flag set on the songs-to-play screen, the
 * playing song with its position and history, and a file renamed while the app was closed. Each
 * test acts through the main screen, calls settle so the database executors finish, and reads rows
 * through row. It then often relaunches, and Host resets the static state so only the database
 * carries values over.
 */
package com.example.yuji.musiccirculator;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SaveTest extends Host {
    @Test
    public void nextCountsASkipOrAPlayAndEverySaveReachesTheDatabase() throws Exception {
        File[] songs = {wav("a", 12), wav("b", 13), wav("c", 14)};
        launch();
        // Six nexts over three songs leave each song two skips, since each next comes near the
        // start of a song.
        for (int i = 0; i < 6; i++) {
            click(R.id.nextImageButton);
            settle();
        }
        for (File f : songs) {
            assertEquals(f.getName(), "0/2/1", row(f));
        }
        Circumedia played = service().playingMedia;
        // Integer math puts the seek at 95% of the song, e.g. 12350 ms of 13000. Next from there
        // counts a play instead of a skip.
        seek(played.duration * 95 / 100);
        click(R.id.nextImageButton);
        settle();
        assertEquals(1, played.playCount);
        assertEquals("1/2/1", row(new File(played.path)));
    }

    @Test
    public void theEnableScreensToggleIsStoredAndRestored() throws Exception {
        File a = wav("a", 12);
        wav("b", 13);
        launch();
        // Two nexts over two songs leave a with one skip.
        click(R.id.nextImageButton);
        click(R.id.nextImageButton);
        settle();
        assertEquals("0/1/1", row(a));
        // The songs-to-play menu item starts the enable screen, which is then built from that
        // intent.
        app.main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_play_music_enable));
        Intent intent = shadowOf(app.main.get()).getNextStartedActivity();
        ActivityController<MusicEnableSelectActivity> enable =
                Robolectric.buildActivity(MusicEnableSelectActivity.class, intent).setup();
        // Row 0 is song a, and clicking it turns a off.
        shadowOf((ListView) enable.get().findViewById(R.id.titleListView)).performItemClick(0);
        settle();
        enable.pause().stop().destroy();
        // After the enable screen closes, the row shows a disabled with its skip kept.
        assertEquals("0/1/0", row(a));
        launch();
        assertFalse(song(a).enabled);
        assertEquals(1, song(a).skipCount);
    }

    @Test
    public void restartRestoresSongPositionAndHistory() throws Exception {
        wav("a", 12);
        wav("b", 13);
        wav("c", 14);
        launch();
        Circumedia first = service().playingMedia;
        click(R.id.nextImageButton);
        String second = service().playingMedia.path;
        // Seeks to 5000 ms and waits so the position is saved before the restart.
        seek(5000);
        settle();
        launch();
        assertEquals(second, service().playingMedia.path);
        assertEquals(5000, service().mediaPlayer.getCurrentPosition());
        assertEquals(1, song(new File(first.path)).skipCount);
        // Seeking to 0 keeps previous within its two seconds, so it goes back a song instead of
        // restarting this one.
        seek(0);
        click(R.id.previousImageButton);
        assertEquals(first.path, service().playingMedia.path);
    }

    @Test
    public void aSongMovedWhileClosedKeepsItsCounts() throws Exception {
        wav("a", 12);
        wav("b", 13);
        launch();
        File old = new File(service().playingMedia.path);
        click(R.id.nextImageButton);
        settle();
        app.stop();
        app = null;
        // Tasks left by a run that ended before they ran, for files gone since: one never hashed, one hashed
        CircumediaDBHelper.getInstance().getWritableDatabase().execSQL("insert into task values "
                + "(?, null, 0, 1, null, null, 1, 1, 1, 'null', 1), (?, 'h', 0, 1, null, null, 1, 1, 1, 'null', 1)",
                new Object[]{new File(music, "gone.wav").getAbsolutePath(), new File(music, "lost.wav").getAbsolutePath()});
        File moved = new File(music, "moved.wav");
        // The moved file keeps its bytes under a new path. After relaunch, its counts carry over
        // from the old path.
        old.renameTo(moved);
        launch();
        settle();
        assertEquals(1, song(moved).skipCount);
        pick("moved");
        // Picking the moved song and skipping it raises its saved skips to 2. No row is left under
        // the old path.
        click(R.id.nextImageButton);
        settle();
        assertEquals("0/2/1", row(moved));
        assertNull(row(old));
    }
}
