/*
 * Startup is checked: the splash hands over to the main screen after half a second, a launch on
 * songs prepares one song and lists titles in the drawer, and an empty folder shows the not-found
 * state until a song appears.
 */
package com.example.yuji.musiccirculator;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Host {
    @Test
    public void splashOpensMainAfterHalfASecondAndFinishes() {
        // setup runs the splash through to resumed; nothing is started before its delay.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        idle(500);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void startOnSongsPreparesOneAndListsAllByTitle() throws Exception {
        wav("b song", 12);
        wav("C song", 14);
        wav("a song", 13);
        wav("short", 9);
        launch();
        String screen = screen();
        String title = service().playingMedia.title;
        // The expected length is 12 for b song, 14 for C song and 13 otherwise.
        int seconds = title.equals("b song") ? 12 : title.equals("C song") ? 14 : 13;
        // The drawer sorts titles without regard to case: a, b, C.
        assertTrue(screen, screen.startsWith("description: " + title + "\ntime: 00:00 / 00:" + seconds
                + "\nbuttons: enabled\ndrawer: a song\ndrawer: b song\ndrawer: C song\n"));
        Menu menu = new RoboMenu(app.main.get());
        app.main.get().onCreateOptionsMenu(menu);
        // The menu must handle the select item.
        assertTrue(app.main.get().onOptionsItemSelected(menu.findItem(R.id.menu_music_select)));
        assertEquals("Songs to play", menu.findItem(R.id.menu_play_music_enable).getTitle());
    }

    @Test
    public void emptyStartShowsNotFoundThenPlaysSongsThatAppear() throws Exception {
        launch();
        assertTrue(screen().contains("buttons: disabled\ntoast: No music found\n"));
        wav("late", 10);
        // A file written after launch is found within one second of looper time, and the screen
        // turns to it.
        idle(1000);
        assertTrue(screen().startsWith("description: late\ntime: 00:00 / 00:10\nbuttons: enabled\n"));
    }
}
