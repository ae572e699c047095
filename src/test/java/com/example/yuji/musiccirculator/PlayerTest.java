/*
 * Playback is driven the way a user and the system would drive it: screen buttons, the title
 * drawer, the seek bar, notification and headset key intents, a noisy-audio broadcast, phone call
 * states and audio focus loss. Each test writes a few WAV files, launches the app and acts. It
 * then checks MusicService's playing song and player, the counts on Circumedia objects, the posted
 * notifications or the screen text from Launcher. Most actions go through Host helpers that idle
 * the main looper afterwards, so the service has reacted before an assertion runs.
 */
package com.example.yuji.musiccirculator;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends Host {
    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static List<Notification> notifications() {
        // Reads back what the app has posted from the Robolectric shadow of the notification
        // manager.
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static void receive(Intent intent) {
        // Calls the receiver directly instead of broadcasting, then idles so the work it hands to
        // the service runs.
        new MediaActionReceiver().onReceive(context(), intent);
        idle(0);
    }

    private static void button(int keyCode) {
        // A media-button intent carries a KeyEvent, here its ACTION_UP half.
        receive(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
    }

    private static void notificationButton(int keyCode) {
        // An explicit intent to the receiver tells the notification's buttons apart from headset
        // keys by the ACTION_NOTIFICATION extra.
        receive(new Intent(context(), MediaActionReceiver.class).putExtra(MediaActionReceiver.ACTION_NOTIFICATION, keyCode));
    }

    @Test
    public void playButtonPlaysWithTheNotificationAndPauses() throws Exception {
        wav("a", 12);
        launch();
        click(R.id.playImageButton);
        assertTrue(service().isPlaying());
        // One second of looper time moves the player and the time label on: 00:01 of the 12 second
        // song.
        idle(1000);
        assertTrue(screen(), screen().contains("time: 00:01 / 00:12\n"));
        // Inflates the notification's RemoteViews into a throwaway frame so its title view can be
        // read.
        View shown = notifications().get(0).contentView.apply(context(), new FrameLayout(context()));
        assertEquals("a", ((TextView) shown.findViewById(R.id.remoteTitleTextView)).getText().toString());
        click(R.id.playImageButton);
        assertFalse(service().isPlaying());
        // Pausing removes the notification.
        assertTrue(notifications().isEmpty());
        idle(1000);
        // While paused, another second of looper time leaves the position at 00:01.
        assertTrue(screen().contains("time: 00:01 / 00:12\n"));
    }

    @Test
    public void aSongThatEndsCountsAsPlayedAndTheNextPlays() throws Exception {
        wav("a", 12);
        wav("b", 13);
        launch();
        Circumedia first = service().playingMedia;
        MediaPlayer firstPlayer = service().mediaPlayer;
        click(R.id.playImageButton);
        // duration is in milliseconds, so idling that long plays the first song to its end and
        // fires completion.
        idle(first.duration);
        assertNotSame(first, service().playingMedia);
        // The old MediaPlayer ends up in its END state, which shows each song gets its own player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).getState());
        assertEquals(1, first.playCount);
        assertTrue(service().mediaPlayer.isPlaying());
    }

    @Test
    public void previousGoesBackWithinTwoSecondsAndTakesBackTheSkipElseRestarts() throws Exception {
        wav("a", 12);
        wav("b", 13);
        launch();
        Circumedia first = service().playingMedia;
        click(R.id.nextImageButton);
        Circumedia second = service().playingMedia;
        assertEquals(1, first.skipCount);
        // At 2000 ms, previous returns to the first song and takes back the skip that next gave
        // it, so skipCount goes from 1 to 0.
        seek(2000);
        click(R.id.previousImageButton);
        assertSame(first, service().playingMedia);
        assertEquals(0, first.skipCount);
        click(R.id.nextImageButton);
        assertSame(second, service().playingMedia);
        // At 2500 ms, previous stays on the same song and restarts it from 0 instead.
        seek(2500);
        click(R.id.previousImageButton);
        assertSame(second, service().playingMedia);
        assertEquals(0, service().mediaPlayer.getCurrentPosition());
    }

    @Test
    public void longPressesMoveFiveSecondsAtATimeUntilReleased() throws Exception {
        wav("a", 30);
        launch();
        View next = app.main.get().findViewById(R.id.nextImageButton);
        View previous = app.main.get().findViewById(R.id.previousImageButton);
        next.performLongClick();
        idle(0);
        // The long press moves 5000 ms at once, and another step follows within 200 ms: 0, 5000,
        // 10000.
        idle(200);
        assertEquals(10000, service().mediaPlayer.getCurrentPosition());
        // Lifting the finger stops the repeat, so a further second of looper time leaves the
        // position at 10000.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1000);
        assertEquals(10000, service().mediaPlayer.getCurrentPosition());
        previous.performLongClick();
        idle(0);
        // From 10000, the first step back lands on 5000.
        assertEquals(5000, service().mediaPlayer.getCurrentPosition());
        previous.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(1000);
        assertEquals(5000, service().mediaPlayer.getCurrentPosition());
    }

    @Test
    public void theSeekBarMovedByTheUserSeeksTheSong() throws Exception {
        wav("a", 12);
        launch();
        SeekBar bar = app.main.get().findViewById(R.id.mediacontroller_progress);
        // Calls the listener as if the user dragged the bar (fromUser true). Progress 500 lands at
        // half of the 12000 ms song: 6000 ms, shown as 00:06.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        idle(0);
        assertEquals(6000, service().mediaPlayer.getCurrentPosition());
        assertTrue(screen().contains("time: 00:06 / 00:12\n"));
    }

    @Test
    public void aPickFromTheDrawerPlaysItAndNextMovesOn() throws Exception {
        File[] songs = {wav("a", 12), wav("b", 13), wav("c", 14), wav("d", 15)};
        launch();
        // Two nexts and a previous leave the first song skipped. The previous takes back the
        // second song's skip and plays it again.
        click(R.id.nextImageButton);
        click(R.id.nextImageButton);
        click(R.id.previousImageButton);
        Circumedia picked = null;
        for (File f : songs) {
            // Keeps the last song in file order that has no skip and is not playing.
            if (song(f).skipCount == 0 && song(f) != service().playingMedia) {
                picked = song(f);
            }
        }
        pick(picked.title);
        assertSame(picked, service().playingMedia);
        click(R.id.nextImageButton);
        assertNotSame(picked, service().playingMedia);
        // The service's private history is read to check how the pick was recorded.
        HistoryList histories = (HistoryList) field(MusicService.class, "mHistories").get(service());
        // Entry 0 is the song now playing; the picked song sits one back and is marked skipped
        // because next left it.
        assertSame(picked, histories.get(1).circulationMedia);
        assertTrue(histories.get(1).isSkipped);
        assertFalse(histories.get(2).isSkipped);
        Circumedia playing = service().playingMedia;
        // Deleting a.wav makes the pick of "a" fail: the current song keeps playing and a toast
        // tells there is no music.
        songs[0].delete();
        pick("a");
        assertSame(playing, service().playingMedia);
        assertTrue(screen().contains("toast: No music found\n"));
    }

    @Test
    public void disabledSongsAreNotPlayedAndAllDisabledAsksToEnableSome() throws Exception {
        File[] songs = {wav("a", 12), wav("b", 13), wav("c", 14)};
        launch();
        // Disables a song that is not playing: c, unless c is playing, then b.
        Circumedia off = service().playingMedia == song(songs[2]) ? song(songs[1]) : song(songs[2]);
        off.enabled = false;
        // Four nexts over three songs land only on the two enabled ones.
        for (int i = 0; i < 4; i++) {
            click(R.id.nextImageButton);
            assertNotSame(off, service().playingMedia);
        }
        for (File f : songs) {
            song(f).enabled = false;
        }
        // With every song disabled, next brings up a dialog instead of playing.
        click(R.id.nextImageButton);
        assertTrue(screen().contains("dialog: Songs to play: Every song is disabled. Choose the songs to play.\n"));
        // The positive button opens the screen for choosing the songs to play.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(MusicEnableSelectActivity.class.getName(),
                shadowOf(app.main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSameMusicGroupSharesOnePriorityAndNextPlaysItsHighest() throws Exception {
        // Names ending in @1 and @2 make one same-music group, as RulesTest shows for x@1 and x@2.
        wav("tune@1", 12);
        wav("tune@2", 13);
        wav("other", 14);
        launch();
        pick("other");
        Circumedia skipped = song(new File(music, "tune@1.wav")), rest = song(new File(music, "tune@2.wav"));
        // Picking "other" can leave a skip on the tune that was prepared at launch. The swap makes
        // skipped name the tune that carries the skip, or tune@1 when neither does.
        if (rest.skipCount > 0) {
            rest = skipped;
            skipped = song(new File(music, "tune@2.wav"));
        }
        // Clearing the skip and giving the other member one play makes skipped the group's highest
        // member. Next then lands on it.
        skipped.skipCount = 0;
        skipped.setLastSkipDatetime((Calendar) null);
        rest.playCount = 1;
        click(R.id.nextImageButton);
        assertSame(skipped, service().playingMedia);
    }

    @Test
    public void notificationAndMediaButtonsAct() throws Exception {
        wav("a", 12);
        wav("b", 13);
        launch();
        Circumedia first = service().playingMedia;
        // The notification's play/pause key starts playback, and next and previous move between
        // the two songs.
        notificationButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service().isPlaying());
        notificationButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNotSame(first, service().playingMedia);
        notificationButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertSame(first, service().playingMedia);
        notificationButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service().isPlaying());
        // Headset hook toggles playback like play/pause does.
        button(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(service().isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service().isPlaying());
        button(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertNotSame(first, service().playingMedia);
        button(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertSame(first, service().playingMedia);
    }

    @Test
    public void noiseRingingAndLostFocusPause() throws Exception {
        wav("a", 12);
        launch();
        click(R.id.playImageButton);
        // Audio becoming noisy, such as headphones being unplugged, pauses playback.
        context().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle(0);
        assertFalse(service().isPlaying());
        click(R.id.playImageButton);
        TelephonyManager phone = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses playback, and going back to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0");
        idle(0);
        assertFalse(service().isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "0");
        idle(0);
        assertTrue(service().isPlaying());
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        // Calls the app's focus listener directly with a permanent loss, which pauses playback.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service().isPlaying());
        click(R.id.playImageButton);
        app.stop();
        // Clearing app keeps the @After close from stopping the app a second time.
        app = null;
        // Once the app is closed, a call reaches no listener of its service
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "0");
        idle(0);
    }
}
