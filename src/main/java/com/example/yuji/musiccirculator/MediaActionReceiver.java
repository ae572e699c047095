/*
 * Routes broadcasts to the shared MusicService.instance. An intent carrying the
 * ACTION_NOTIFICATION extra is handled by the key code in that extra. Any other intent has its
 * action mapped to a numeric type, which a second switch then acts on: media-button key releases,
 * audio becoming noisy (pause), screen off (stop both fast-seek handlers) and user present
 * (unlock). MusicService.instance is used without a null check, so it must be set before any of
 * these broadcasts arrive.
 */
package com.example.yuji.musiccirculator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

public class MediaActionReceiver extends BroadcastReceiver {
    /**
     * 通知から送られたアクションを取得するためのキー
     */
    public static final String ACTION_NOTIFICATION = "ACTION_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra(ACTION_NOTIFICATION)) {
            // The default of 0 matches none of the media key cases, so an extra holding any other
            // value does nothing.
            switch (intent.getIntExtra(ACTION_NOTIFICATION, 0)) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (MusicService.instance.isPlaying()) {
                        MusicService.instance.pause();
                    } else {
                        MusicService.instance.start();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    MusicService.instance.previous();
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    MusicService.instance.next();
                    break;
            }
        }
        else {
            // Stays -1 for any action other than the four listed, and then the second switch has
            // no matching case.
            int type = -1;
            switch(intent.getAction()) {
                case Intent.ACTION_MEDIA_BUTTON:
                    type = 0;
                    break;
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
                    type = 1;
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    type = 2;
                    break;
                case Intent.ACTION_USER_PRESENT:
                    type = 3;
                    break;
            }
            switch (type) {
                case 0:
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // Only the release is handled, so a press that delivers both a down and an up
                    // event toggles or skips just once.
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyEvent.getKeyCode()) {
                            //ヘッドセット系
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                if (MusicService.instance.isPlaying()) {
                                    MusicService.instance.pause();
                                } else {
                                    MusicService.instance.start();
                                }
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                MusicService.instance.start();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                MusicService.instance.pause();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                MusicService.instance.next();
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                MusicService.instance.previous();
                                break;
                        }
                    }
                    break;
                case 1:
                    MusicService.instance.pause();
                    break;
                case 2:
                    // Turning the screen off ends any fast-forward or rewind in progress.
                    MusicService.instance.fastForwardHandler.stop();
                    MusicService.instance.fastRewindHandler.stop();
                    break;
                case 3:
                    MusicService.instance.unlock();
                    break;
            }
        }
    }
}
