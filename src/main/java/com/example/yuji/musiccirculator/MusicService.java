/*
 * Plays one Circumedia track at a time through a single MediaPlayer and picks what comes next from
 * a bounded play history or from a priority-sorted media list. Binding sets up audio focus,
 * media-button and remote-control registration, broadcast receivers, an ongoing notification and a
 * call-state listener, and onDestroy takes them down again. prepare() replaces the player,
 * publishes metadata, saves state and tells the prepared listener, while start() and pause() drive
 * the shared mPlaying flag, the notification and the listeners. next() and previous() count plays
 * or skips and move through the history. When a storage scan reports missing media, MediaWatcher
 * polls until it returns and then calls recovery().
 */
package com.example.yuji.musiccirculator;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class MusicService extends Service {
    /**
     * Set by getService(), so it is only non-null after a client has bound and fetched the
     * service; the static MediaWatcher reaches the service through it.
     */
    public static MusicService instance = null;

    private final int NOTIFICATION_ID = 1;
    private final IBinder mBinder = new MusicServiceLocalBinder();
    /**
     * The history's location marks the current entry; save() writes the entries and the location,
     * and recovery() reads them back.
     */
    private HistoryList mHistories = new HistoryList( HISTORY_SIZE ); // 履歴
    /**
     * Reused by start() and pause(); its contentView is created in onBind, and both methods depend
     * on that having run.
     */
    private Notification mNotification = new Notification();

    /**
     * Set to true only by the prepared callback registered in prepare().
     */
    private boolean mPrepared = false; // メディアのロード完了
    /**
     * Records whether the user wants playback: prepare() restarts a new track when it is true, and
     * the completion callback advances only when it is true.
     */
    private boolean mPlaying = false;
    private TelephonyManager mTelephonyManager;
    private PhoneStateListener mPhoneStateListener;
    private AudioManager mAudioManager;
    private NotificationManager mNotificationManager;
    private RemoteControlClient mRCClient;
    private ComponentName mMediaActionReceiverComponent;

    public MediaPlayer mediaPlayer;
    public Circumedia playingMedia;
    /**
     * Updated by the buffering callback and reset to 0 by the prepared callback.
     */
    public int currentBufferPercentage;
    /**
     * Also the first index that recovery() reads when it restores saved history keys.
     */
    private static final int HISTORY_SIZE = 21;
    /**
     * Step in milliseconds for fast forward and fast rewind.
     */
    private static final int SKIP_MSEC = 5000;

    /** Will be called after prepared */
    private OnPreparedListener mOnPreparedListener;
    private OnStartedListener mOnStartedListener;
    private OnPausedListener mOnPausedListener;
    private OnScanAllDisabledListener mOnScanAllDisabledListener;
    /**
     * Registered under three separate filters in onBind; the single unregisterReceiver call in
     * onDestroy removes all of them.
     */
    private MediaActionReceiver mMediaActionReceiver = new MediaActionReceiver();

    public interface OnPreparedListener {public void onPrepared();}
    public interface OnStartedListener {public void onStarted();}
    public interface OnPausedListener {public void onPaused();}
    public interface OnScanAllDisabledListener {public void onScanAllDisabled();}

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnStartedListener(OnStartedListener listener) {
        mOnStartedListener = listener;
    }

    public void setOnPausedListener(OnPausedListener listener) {
        mOnPausedListener = listener;
    }

    public void setOnScanAllDisabledListener(OnScanAllDisabledListener listener) {
        mOnScanAllDisabledListener = listener;
    }

    public void showList() {
        for( Circumedia md : Circumedia.getSortedList(Circumedia.SORT_PRIORITY) ) {
            // Dividing by 10^14 shortens the logged number, so a priority of 320000000000000
            // prints as 3.2.
            Log.d("showList", md.path +" : "+ md.getPriority()/Math.pow(10,14));
        }
    }

    /**
     * サービスへのコネクションを取得するBinderクラスです。ローカルサービスなのでIPCは不要です。
     */
    public class MusicServiceLocalBinder extends Binder {
        MusicService getService() {
            // Publishing the instance here is what lets MediaWatcher call recovery() later.
            instance = MusicService.this;
            return MusicService.this;
        }
    }

    /**
     * サービスが最初にBindされた時に呼ばれます。
     * @param intent サービスへの接続
     * @return mBinder
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("service", "onBind");

        // Circumedia has to be initialized and its pending tasks recovered before any scan or
        // prepare uses it.
        Circumedia.initialize( this );
        Circumedia.recoverTask();

        // オーディオフォーカスのリクエストと関連気象をセット
        mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        mMediaActionReceiverComponent = new ComponentName(this, MediaActionReceiver.class);
        // Only a permanent focus loss acts on playback; the listener below pauses then.
        mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        mAudioManager.registerMediaButtonEventReceiver(mMediaActionReceiverComponent);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mMediaActionReceiverComponent);
        // The lock-screen controls send the same media-button broadcast to MediaActionReceiver
        // that the hardware buttons use.
        mRCClient = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0));
        mAudioManager.registerRemoteControlClient(mRCClient);
        mRCClient.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT);

        getApplication().registerReceiver(mMediaActionReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        getApplication().registerReceiver(mMediaActionReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        getApplication().registerReceiver(mMediaActionReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        mNotification.contentView = new RemoteViews(getPackageName(), R.layout.remote_view);
        // Each button uses its view id as the request code, so the three PendingIntents stay
        // distinct, and FLAG_CANCEL_CURRENT replaces any earlier intent with the same code; the
        // extra carries the key code that the receiver acts on.
        mNotification.contentView.setOnClickPendingIntent(R.id.remoteNextImageButton, PendingIntent.getBroadcast(this, R.id.remoteNextImageButton, new Intent(this, MediaActionReceiver.class).putExtra(MediaActionReceiver.ACTION_NOTIFICATION, KeyEvent.KEYCODE_MEDIA_NEXT), PendingIntent.FLAG_CANCEL_CURRENT));
        mNotification.contentView.setOnClickPendingIntent(R.id.remotePauseImageButton, PendingIntent.getBroadcast(this, R.id.remotePauseImageButton, new Intent(this, MediaActionReceiver.class).putExtra(MediaActionReceiver.ACTION_NOTIFICATION, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), PendingIntent.FLAG_CANCEL_CURRENT));
        mNotification.contentView.setOnClickPendingIntent(R.id.remotePreviousImageButton, PendingIntent.getBroadcast(this, R.id.remotePreviousImageButton, new Intent(this, MediaActionReceiver.class).putExtra(MediaActionReceiver.ACTION_NOTIFICATION, KeyEvent.KEYCODE_MEDIA_PREVIOUS), PendingIntent.FLAG_CANCEL_CURRENT));
        // The notification is ongoing and cannot be cleared by the user, so it is removed only by
        // the cancel calls in pause(), unlock() and onDestroy().
        mNotification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        mNotification.icon = android.R.drawable.ic_media_play;
        mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

        mTelephonyManager = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);
        // When a call rings during playback, the listener pauses and remembers that in isRinging,
        // then restarts on the next idle state. OFFHOOK leaves the flag alone, so an answered call
        // also resumes playback once it ends.
        mTelephonyManager.listen(mPhoneStateListener = new PhoneStateListener() {
            boolean isRinging;
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch(state){
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(isRinging){
                            isRinging = false;
                            start();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        if( mPlaying ) {
                            isRinging = true;
                            pause();
                        }
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        return mBinder;
    }

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // A transient loss and a regain of focus are both ignored, so regaining focus
                    // never restarts playback.
                    switch (focusChange) {
                        case AudioManager.AUDIOFOCUS_GAIN:
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            pause();
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                    }
                }
            };

    /**
     * サービス終了時に呼ばれます。
     */
    @Override
    public void onDestroy() {
        Log.d("service", "onDestroy");
        if(mediaPlayer != null){
            // The player is stopped, reset and released in that order, then nulled so that save()
            // and pause() skip it.
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        Circumedia.release();

        getApplication().unregisterReceiver( mMediaActionReceiver );

        mAudioManager.unregisterMediaButtonEventReceiver(mMediaActionReceiverComponent);
        mAudioManager.unregisterRemoteControlClient(mRCClient);
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        mNotificationManager.cancelAll();
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

        // Stops any storage polling left running, so the watcher does not call recovery() after
        // teardown.
        mediaWatcher.stop();
    }

    /**
     * 再生位置と履歴を保存します。
     */
    public void save() {
        Context context = getApplicationContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();

        // The playback position is saved only while a player exists; otherwise the previously
        // saved value stays.
        if( mediaPlayer != null ) {
            e.putInt(context.getString(R.string.prePlayingPosition), mediaPlayer.getCurrentPosition() );
        }
        History his;
        // Each entry from descendingIterator is paired with an index counting down from size-1, so
        // three entries get the suffixes 2, 1 and 0 in iteration order. That suffix, together with
        // the skipped flag, is what recovery() reads back.
        int i = mHistories.size()-1;
        for( Iterator<History> itr=mHistories.descendingIterator(); itr.hasNext(); ) {
            his = itr.next();
            e.putString(context.getString(R.string.prePlayHistory)+i, his.circulationMedia.path);
            e.putBoolean(context.getString(R.string.prePlayHistorySkipped)+i, his.isSkipped);
            i--;
        }
        // The saved location lets recovery() make the same entry current again.
        e.putInt(context.getString(R.string.prePreviousIndex), mHistories.getLocation());
        e.apply();
    }

    /**
     * 保存された履歴を復元し、再生準備をします。
     */
    public void recovery() {
        Context context = getApplicationContext();
        // The scan must run before the history is restored, because entries are kept only if their
        // path is in getAllInstances().
        int scanResult = Circumedia.scanStorage();

        // 保存されている履歴を復元
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String path;
        // Counting down and putting each found entry at the front leaves suffix 0 at the front,
        // which rebuilds the saved order. Missing keys, and paths that no longer exist, are
        // skipped.
        for( int i=HISTORY_SIZE; i>=0; i-- ) {
            path = sp.getString(getString(R.string.prePlayHistory)+i, null);
            if( path != null ) {
                if( Circumedia.getAllInstances().containsKey(path) ) {
                    mHistories.offerFirst(Circumedia.getAllInstances().get(path), sp.getBoolean(context.getString(R.string.prePlayHistorySkipped)+i, false));
                }
            }
        }

        // If either the cloning flag or the not-found flag is set, playback pauses and
        // MediaWatcher keeps scanning, calling recovery() again once both flags clear. If all
        // media are disabled, the listener is told instead.
        if( (scanResult & (Circumedia.SCAN_ALL_TRY_CLONING | Circumedia.SCAN_NOT_FOUND)) > 0 ) {
            pause();
            mediaWatcher.start( scanResult );
            return;
        }else if( (scanResult & Circumedia.SCAN_ALL_DISABLED) > 0 ) {
            pause();
            mOnScanAllDisabledListener.onScanAllDisabled();
            return;
        }
        // 履歴があり再生可能な場合
        if( mHistories.size() > 0
                && mHistories.current().circulationMedia.isPlayable() ) {
            // The saved index and position are applied here, so playback resumes at the same
            // history entry and millisecond.
            mHistories.setLocation( sp.getInt(getString(R.string.prePreviousIndex), 0) );
            prepare(mHistories.current().circulationMedia, sp.getInt(context.getString(R.string.prePlayingPosition), 0) );

            // 再生できる履歴がない場合
        }else {
            // 再生可能な曲を選びプレパレーション
            for( Circumedia cm : Circumedia.getSortedList(Circumedia.SORT_PRIORITY) ) {
                if( cm.isPlayable() ) {
                    mHistories.offerFirst( cm );
                    prepare( cm );
                    break;
                }
            }
        }
    }

    /**
     * 渡された Media を先頭から再生準備します。
     * @param circulationMedia 再生に利用するMediaインスタンス
     */
    public void prepare(Circumedia circulationMedia){
        prepare( circulationMedia, 0 );
    }

    /**
     * 渡された Media を指定位置から再生準備します。
     *
     * @param circulationMedia 再生に利用するMediaインスタンス
     * @param pos 再生開始位置 (ミリ秒)
     */
    public void prepare(Circumedia circulationMedia, int pos){
        if( mediaPlayer != null ) {
            // Releasing the old player before creating a new one means only one MediaPlayer holds
            // resources at a time.
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(circulationMedia.path);
            mediaPlayer.prepare();
        } catch (IOException e) {
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                currentBufferPercentage = 0;
                mPrepared = true;
            }
        });

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                currentBufferPercentage = percent;
            }
        });

        // Playback advances on its own only while mPlaying is true.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(mPlaying) {
                    next();
                }
            }
        });
        playingMedia = circulationMedia;
        // The position is in milliseconds, so recovery() can pass the saved getCurrentPosition()
        // value straight back in.
        mediaPlayer.seekTo(pos);

        // Switching tracks keeps the playing or paused state: a playing service starts the new
        // track straight away.
        if( mPlaying ) {
            start();
        }

        // Passing true to editMetadata clears the previous track's values before title, artist and
        // duration are written for the remote controls.
        mRCClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, playingMedia.title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, playingMedia.artist)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, mediaPlayer.getDuration())
                .apply();
        // Saving on every prepare keeps the stored history and position current. The prepared
        // listener is called unconditionally, so it must be set before any prepare.
        save();
        mOnPreparedListener.onPrepared();
    }

    /**
     * MediaPlayer の start() をコールし、通知を表示します。
     */
    public void start() {
        // The flag is set before the notification is built, so the call-state and completion
        // handlers see the playing state at once.
        mPlaying = true;
        mediaPlayer.start();
        mRCClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mOnStartedListener.onStarted();
        mNotification.contentView.setTextViewText(R.id.remoteTitleTextView, playingMedia.title);

        // With an artist, the ticker reads "artist - title" and the artist view gets a leading
        // space. Without one, the ticker is only the title and the artist view is cleared, so no
        // text is left over from the previous track.
        if( playingMedia.artist != null ) {
            mNotification.tickerText = playingMedia.artist + " - " + playingMedia.title;
            mNotification.contentView.setTextViewText(R.id.remoteArtistTextView, " " + playingMedia.artist);
        }else {
            mNotification.tickerText = playingMedia.title;
            mNotification.contentView.setTextViewText(R.id.remoteArtistTextView, null);
        }

        // While playing, the pause button shows the pause icon; pause() switches it back to the
        // play icon.
        mNotification.contentView.setImageViewResource(R.id.remotePauseImageButton, android.R.drawable.ic_media_pause);
        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
    }

    /**
     * MediaPlayer の pause() をコールします。
     */
    public void pause() {
        // Saving before mPlaying is cleared stores the position at the moment playback is paused.
        save();
        mPlaying = false;
        if( mediaPlayer != null ) {
            mediaPlayer.pause();
        }
        mRCClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        mOnPausedListener.onPaused();

        // On Lollipop and later, while the keyguard is restricting input, the notification stays
        // and shows a play icon so the track can be resumed from the lock screen. In every other
        // case it is cancelled.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ((KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode() ) {
            Log.d("pause", "LOLLIPOP");
            mNotification.contentView.setImageViewResource(R.id.remotePauseImageButton, android.R.drawable.ic_media_play);
            mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }else {
            Log.d("pause", "cancel");
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Removes the notification that pause() left up for the lock screen, but only while playback
     * is still paused.
     */
    public void unlock() {
        if( !mPlaying ) {
            mNotificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * 現在の Circumedia の再生回数またはスキップ回数を数えます。
     */
    private void counting(){
        // A track counts as played once it reaches 90% of its duration (180000 ms of a 200000 ms
        // track); otherwise it counts as skipped. The result is recorded on the current history
        // entry and queued for a database upsert.
        if( isPlayed() ) {
            playingMedia.playCount++;
            playingMedia.setLastPlayDatetime(Calendar.getInstance());
            mHistories.current().isSkipped = false;
        }else {
            playingMedia.skipCount++;
            playingMedia.setLastSkipDatetime(Calendar.getInstance());
            mHistories.current().isSkipped = true;
        }
        Log.d("upsert_r", playingMedia.title);
        playingMedia.dbTask.register( Circumedia.DBTask.UPSERT_ALL );
    }

    /**
     * 次に再生する Circumedia を選び、prepare()に渡します。
     * このメソッドはMediaPlayerのAPIではありません。
     */
    public void next() {
        // Counting happens first, so the outgoing track is credited before playingMedia changes.
        counting();

        // Storage is rescanned on every advance and handled the same way as in recovery().
        int scanResult = Circumedia.scanStorage();
        if( (scanResult & (Circumedia.SCAN_ALL_TRY_CLONING | Circumedia.SCAN_NOT_FOUND)) > 0 ) {
            pause();
            mediaWatcher.start( scanResult );
            return;
        }else if( (scanResult & Circumedia.SCAN_ALL_DISABLED) > 0 ) {
            pause();
            mOnScanAllDisabledListener.onScanAllDisabled();
            return;
        }else {

            // If the user had moved back in the history, the next playable entry is replayed; a
            // null result means a new track must be chosen.
            History his = mHistories.playableNext();

            if( his == null ) {
                // offset is how many recent history entries the new pick must avoid: 3 when more
                // than 3 tracks are playable, otherwise one fewer than the playable count, and
                // never more than the history size. For example, with 2 playable tracks and 5
                // history entries, offset is 1 and only the current track is excluded.
                int offset;
                int playableSize = Circumedia.playableSize();
                if( playableSize > 3 ) {
                    offset = 3;
                }else {
                    offset = playableSize-1;
                }

                if( offset > mHistories.size() ) {
                    offset = mHistories.size();
                }

                List<Circumedia> sortedMediaList = Circumedia.getSortedList( Circumedia.SORT_PRIORITY );

                int nextIndex = 0;
                Circumedia cm;
                // Takes the first media in priority order that is not among the last offset
                // history entries and is playable.
                for( ;nextIndex<sortedMediaList.size(); nextIndex++ ) {
                    cm = sortedMediaList.get(nextIndex);
                    if( !mHistories.match(cm, offset) ) {
                        if( cm.isPlayable() ) {
                            break;
                        }
                    }
                }

                // Reaching the end of the list means no candidate was found, so playback pauses
                // and the all-disabled listener is told.
                if( nextIndex >= sortedMediaList.size() ) {
                    pause();
                    mOnScanAllDisabledListener.onScanAllDisabled();
                    return;
                }

                if( mediaPlayer.isPlaying() ) {
                    mediaPlayer.pause();
                }

                Circumedia nextMedia = sortedMediaList.get(nextIndex);
                // A track with same-music copies is replaced by getHighestSameMusic() before it is
                // recorded and prepared.
                if( nextMedia.hasSameMusic() ) {
                    nextMedia = nextMedia.getHighestSameMusic();
                }
                mHistories.offerFirst( nextMedia );
                prepare( nextMedia );

            }else {
                if( mediaPlayer.isPlaying() ) {
                    mediaPlayer.pause();
                }
                prepare(his.circulationMedia);
            }
        }
    }

    /**
     * Circumedia (Media) インスタンスを履歴の先頭に追加し、prepare()に渡します。
     * このメソッドはMediaPlayerのAPIではありません。
     * @param selected prepare()に渡すCircumedia (Media) インスタンスです。
     */
    public void next(Circumedia selected){
        // The outgoing track is counted, then the selection goes to the front of the history and
        // location is reset to 0 so that it becomes the current entry.
        counting();

        if( mediaPlayer.isPlaying() ) {
            mediaPlayer.pause();
        }
        mHistories.offerFirst(selected);
        mHistories.setLocation(0);
        prepare(selected);
    }

    /**
     * Returns true after stepping back in the history. Stepping back happens when the position is
     * at most 2000 ms, or a fast rewind is running, and a playable previous entry exists;
     * otherwise the current track restarts from 0 and the method returns false. At 1500 ms it
     * steps back; at 30000 ms it restarts.
     */
    public boolean previous() {
        boolean result = true;

        if( (mediaPlayer.getCurrentPosition() <= 2000
                || fastRewindHandler.isDoing() )
                && mHistories.hasPlayablePrevious() ) {
            // Going back credits a play only at 90% or more; it never records a skip for the track
            // being left.
            if( isPlayed() ) {
                playingMedia.playCount++;
                playingMedia.setLastPlayDatetime(Calendar.getInstance());
                mHistories.current().isSkipped = false;
                playingMedia.dbTask.register( Circumedia.DBTask.UPSERT_ALL );
            }

            History his = mHistories.playablePrevious();
            // Returning to a track that was counted as skipped undoes that skip, both in its count
            // and in its history flag.
            if( his.isSkipped ) {
                his.isSkipped = false;
                his.circulationMedia.skipCount--;
                his.circulationMedia.dbTask.register( Circumedia.DBTask.UPSERT_ALL );
            }
            if( mediaPlayer.isPlaying() ) {
                mediaPlayer.pause();
            }
            prepare(his.circulationMedia);

        }else {
            mediaPlayer.seekTo(0);
            // The prepared listener is called so observers refresh the position even though the
            // player was not replaced.
            mOnPreparedListener.onPrepared();
            result = false;
        }
        return result;
    }

    /**
     * 準備ができているかどうかを返します。
     * この実装は MediaPlayer のメソッドではなく独自の実装です。
     * @return mPrepared
     */
    public boolean isPrepared() {
        return mPrepared;
    }

    /**
     * 再生中かどうかを返します。
     * この実装は MediaPlayer のメソッドではなく独自の実装です。
     * @return mPlaying
     */
    public boolean isPlaying() {
        return mPlaying;
    }

    private boolean isPlayed() {
        // For example, with a 240000 ms track the threshold is 216000 ms.
        return (mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration()*0.9);
    }

    public IntervalHandler fastForwardHandler = new IntervalHandler() {
        @Override
        public void doInInterval() {
            // Moving 5000 ms forward from 178000 ms in a 180000 ms track gives 183000 ms, which is
            // at or past the end, so next() runs instead of a seek.
            int pos = mediaPlayer.getCurrentPosition() + SKIP_MSEC;

            if( pos >= mediaPlayer.getDuration() ) {
                next();
            }else {
                mediaPlayer.seekTo( pos );
            }
        }
    };

    public IntervalHandler fastRewindHandler = new IntervalHandler() {
        @Override
        public void doInInterval() {
            int pos = mediaPlayer.getCurrentPosition() - SKIP_MSEC;

            // previous() runs only once the position would reach 0 or below; while this handler is
            // running it ignores the 2000 ms limit. If it moves back, playback jumps to 5000 ms
            // before the end of the previous track.
            if( pos <= 0 && previous() ) {
                mediaPlayer.seekTo(mediaPlayer.getDuration()-SKIP_MSEC);
            }else {
                mediaPlayer.seekTo(pos);
            }
        }
    };

    /**
     * Built with an interval of 1000 and started by recovery() or next() when a scan reports
     * missing or cloning media.
     */
    public MediaWatcher mediaWatcher = new MediaWatcher(1000);
    public static class MediaWatcher extends IntervalHandler {
        private OnStartedListener mOnStartedListener;
        public interface OnStartedListener { public void onStarted(int scanResult); }

        public MediaWatcher(int interval) {
            super(interval);
        }

        @Override
        public void doInInterval() {
            int scanResult = Circumedia.scanStorage();
            // Polling stops once neither the cloning flag nor the not-found flag is set, and
            // recovery() then restores history and prepares a track through the static instance.
            if( ( scanResult & (Circumedia.SCAN_ALL_TRY_CLONING | Circumedia.SCAN_NOT_FOUND)) == 0 ) {
                stop();
                instance.recovery();
            }
        }

        public void start( int scanResult ) {
            super.start();
            // The started listener gets the scan flags that triggered the watch and must be set
            // before start is called.
            mOnStartedListener.onStarted( scanResult );
        }

        public void setOnStartedListener(OnStartedListener listener) {
            mOnStartedListener = listener;
        }
    }
}
