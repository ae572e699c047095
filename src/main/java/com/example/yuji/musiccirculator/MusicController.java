/*
 * Drives the playback screen: the seek bar, time labels, description and previous/play/next
 * buttons, all backed by a bound MusicService. The constructor finds the views, wires their
 * listeners, disables them and binds the service. On connection it registers callbacks so service
 * events call prepare, start and pause here, then calls recovery and notifies the connected
 * listener. While playing, handler message 1 refreshes the progress on each whole second of the
 * playback position. getInstance keeps a single instance until release clears it.
 */
package com.example.yuji.musiccirculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Formatter;
import java.util.Locale;

/**
 * 音楽再生を行うためのUI
 */
public class MusicController {
    /** 自身のインスタンス */
    private static MusicController mInstance = null;
    /** 再生位置更新用ハンドラ */
    private Handler mHandler = new Handler() {
        // Reschedules itself for the next whole-second boundary of the position: at 2350 ms the
        // delay is 650 ms, so it fires at 3000 ms. Once playback stops, it is not rescheduled and
        // the loop ends.
        @Override
        public void handleMessage(Message msg) {
            if (mMPService.mediaPlayer != null && mMPService.mediaPlayer.isPlaying()) {
                int pos = setProgress();
                sendMessageDelayed(obtainMessage(1), (1000 - (pos % 1000)));
            }
        }
    };
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private Activity mActivity;
    private ImageButton mPreviousImageButton;
    private ImageButton mPlayImageButton;
    private ImageButton mNextImageButton;
    private TextView mTimeCurrentTextView;
    private TextView mTimeTextView;
    private TextView mDescriptionTextView;
    private SeekBar mSeekBar;
    private MusicService mMPService;
    private boolean mDoneFastForward;
    private boolean mDoneFastRewind;
    /** 再生可否フラグ */
    private boolean allDisabled;
    /**
     * Every callback registered here runs only after the bind completes, which is when mMPService
     * stops being null.
     */
    private ServiceConnection mMPSConnection = new ServiceConnection() {
        // サービスにバインドできたときに呼ばれる
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast works only for the service's local binder, so the service must run in this
            // process.
            mMPService = ((MusicService.MusicServiceLocalBinder)iBinder).getService();
            // 準備完了リスナーを登録
            mMPService.setOnPreparedListener(new MusicService.OnPreparedListener() {
                @Override
                public void onPrepared() {
                    prepare();
                }
            });
            // 再生開始リスナーを登録
            mMPService.setOnStartedListener(new MusicService.OnStartedListener() {
                @Override
                public void onStarted() {
                    start();
                }
            });
            // 一時停止リスナーを登録
            mMPService.setOnPausedListener(new MusicService.OnPausedListener() {
                @Override
                public void onPaused() {
                    pause();
                }
            });
            // Fast seeking moves the position outside the once-a-second loop, so each tick
            // refreshes the bar and labels directly.
            mMPService.fastForwardHandler.setOnDoingListener(new IntervalHandler.OnDoingListener() {
                @Override
                public void onDoing() {
                    setProgress();
                }
            });
            mMPService.fastRewindHandler.setOnDoingListener(new IntervalHandler.OnDoingListener() {
                @Override
                public void onDoing() {
                    setProgress();
                }
            });
            mMPService.mediaWatcher.setOnStartedListener(new MusicService.MediaWatcher.OnStartedListener() {
                @Override
                public void onStarted(int type) {
                    switch(type) {
                        // These scan events only show a toast; other types are ignored.
                        case Circumedia.SCAN_ALL_TRY_CLONING:
                            Toast.makeText(mActivity, R.string.detecting, Toast.LENGTH_LONG).show();
                            break;
                        case Circumedia.SCAN_NOT_FOUND:
                            Toast.makeText(mActivity, R.string.notFound, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            });
            mMPService.setOnScanAllDisabledListener(new MusicService.OnScanAllDisabledListener() {
                @Override
                public void onScanAllDisabled() {
                    // Stays true, making isPlayable return false, until tryRecovery clears it; the
                    // dialog's OK button opens the screen where items can be enabled again.
                    allDisabled = true;
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
                    alertDialogBuilder.setTitle(R.string.menu_play_music_enable);
                    alertDialogBuilder.setMessage(R.string.selectEnabled);
                    alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.startActivity(new Intent(mActivity, MusicEnableSelectActivity.class));
                        }
                    });
                    alertDialogBuilder.show();
                }
            });
            // Runs after every listener is registered, so anything it triggers reaches this
            // controller. The connected listener called next must already have been set with
            // setOnMusicServiceConnectedListener.
            mMPService.recovery();
            // 準備OK
            mOnMusicServiceConnectedListener.onMusicServiceConnected();
        }
        // サービスに何らかの要因でバインドできなくなったときに呼ばれる
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only warns the user; mMPService keeps its old reference.
            Toast.makeText(mActivity, R.string.serviceDisconnected, Toast.LENGTH_LONG).show();
        }
    };
    /** 準備完了時のリスナー */
    private OnMusicServiceConnectedListener mOnMusicServiceConnectedListener;

    /**
     * The widgets stay disabled until the service reports a prepared track through prepare. That
     * keeps the button handlers, which use mMPService, from running before the bind has completed.
     */
    public MusicController(Activity activity) {
        mActivity = activity;
        mPreviousImageButton = mActivity.findViewById(R.id.previousImageButton);
        mPlayImageButton = mActivity.findViewById(R.id.playImageButton);
        mNextImageButton = mActivity.findViewById(R.id.nextImageButton);
        mTimeCurrentTextView = mActivity.findViewById(R.id.timeCurrentTextView);
        mTimeTextView = mActivity.findViewById(R.id.timeTextView);
        mDescriptionTextView = mActivity.findViewById(R.id.descriptionTextView);
        mTimeCurrentTextView.setText("0:00");
        mTimeTextView.setText("0:00");
        mDescriptionTextView.setText("");
        // 再生/一時停止ボタン
        mPlayImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 再生OKな時だけ受け付ける
                if (mMPService.isPrepared()) {
                    if (mMPService.isPlaying()) {
                        mMPService.pause();
                    } else {
                        mMPService.start();
                    }
                }
            }
        });
        // シークバー
        mSeekBar = mActivity.findViewById(R.id.mediacontroller_progress);
        // Progress is measured in thousandths of the duration, the same scale used by setProgress
        // and the seek handler.
        mSeekBar.setMax(1000);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Pauses the update loop during a drag so it does not pull the thumb away from the
                // finger.
                mHandler.removeMessages(1);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                // 現在の位置を変える
                if (fromuser) {
                    // Maps thousandths to milliseconds: with a 200000 ms track and progress 250,
                    // it seeks to 50000 ms. The long arithmetic matters for long tracks: 3600000 ×
                    // 1000 would overflow an int.
                    long new_position = (long) mMPService.mediaPlayer.getDuration() * progress / 1000L;
                    mMPService.mediaPlayer.seekTo((int) new_position);
                    mTimeCurrentTextView.setText(stringForTime(new_position));
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (isPlaying()) {
                    setProgress();
                    // Restarts the once-a-second loop that was stopped when tracking began.
                    mHandler.sendEmptyMessage(1);
                }
            }
        });
        /**
         * 「前へ」/巻き戻しボタンへの操作
         * 前へ：1つ前の曲を再生する
         * 巻き戻し：長押し中は巻き戻す
         */
        // 長押し：倍速巻き戻し開始
        mPreviousImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMPService.fastRewindHandler.start();
                // Returning false leaves the press unconsumed, so onClick still fires on release;
                // mDoneFastRewind stops that click from also skipping back a track.
                return false;
            }
        });
        // 通常クリック：「前へ」
        mPreviousImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the track change when this click ends a long-press rewind, then resets the
                // flag for the next press.
                if (!mDoneFastRewind) {
                    mMPService.previous();
                }
                mDoneFastRewind = false;
            }
        });
        // 指を離した時か一定以上ずれた時：倍速巻き戻し終了
        mPreviousImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // 手を離すか指がずれたかを検知
                if (mMPService.fastRewindHandler.isDoing() &&
                        (action == MotionEvent.ACTION_UP ||
                                (action == MotionEvent.ACTION_MOVE && !v.isPressed()))) {
                    mDoneFastRewind = true;
                    mMPService.fastRewindHandler.stop();
                }
                // Returns false so the button's normal click and long-click handling still runs.
                return false;
            }
        });
        /**
         * 「次へ」/早送りボタンへの操作
         * 次へ：1つ次の曲を再生する
         * 早送り：長押し中は早送りする
         */
        // 長押し：倍速早送り開始
        mNextImageButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mMPService.fastForwardHandler.start();
                // As with rewind, returning false lets onClick fire on release, where
                // mDoneFastForward suppresses next().
                return false;
            }
        });
        // 通常クリック：「次へ」
        mNextImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the track change when the click ends a long-press fast-forward.
                if (!mDoneFastForward) {
                    mMPService.next();
                }
                mDoneFastForward = false;
            }
        });
        // 指を離した時か一定以上ずれた時：倍速早送り終了
        mNextImageButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // 手を離すか指がずれたかを検知
                if (mMPService.fastForwardHandler.isDoing() &&
                        (action == MotionEvent.ACTION_UP ||
                                (action == MotionEvent.ACTION_MOVE && !v.isPressed()))) {
                    // Set before stopping, so the click that follows the touch release sees it.
                    mDoneFastForward = true;
                    mMPService.fastForwardHandler.stop();
                }
                return false;
            }
        });
        // 全ウィジェット無効化
        setEnabled(false);
        // A single builder and formatter are reused by stringForTime for every time label.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // サービスにバインドする（できなければ作る）
        activity.bindService(new Intent(activity, MusicService.class), mMPSConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * リソースを解放する
     */
    public void release() {
        // Unbinds and then calls save on the service. Clearing mInstance makes the next
        // getInstance build a new controller.
        mActivity.unbindService(mMPSConnection);
        mMPService.save();
        mInstance = null;
    }

    /**
     * Once an instance exists, the activity argument is ignored and the existing controller is
     * returned.
     */
    public static MusicController getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new MusicController(activity);
        }
        return mInstance;
    }

    /**
     * 再生しているかどうかを調べる
     * @return 再生中か、停止中か
     */
    public boolean isPlaying() {
        // Returns false until the service has been bound.
        return (mMPService != null ? mMPService.isPlaying() : false );
    }
    /**
     * 曲の準備が終わると呼ばれる
     */
    protected void prepare() {
        // setEnabled clears the description, so the new text has to be set after setEnabled(true).
        setProgress();
        // ウィジェットを再び有効化
        setEnabled(true);
        StringBuilder description = new StringBuilder();
        // When there is no artist, only the title is shown; otherwise the artist comes first in
        // colored HTML, followed by " - " and the title.
        if (mMPService.playingMedia.artist != null) {
            description.append("<font color=\"#4169e1\">" + mMPService.playingMedia.artist + "</font> - ");
        }
        description.append(mMPService.playingMedia.title);
        mDescriptionTextView.setText(Html.fromHtml(description.toString()));
    }

    /**
     * 再生が始まると呼ばれる
     */
    protected void start() {
        setProgress();
        updatePausePlay();
        // Starts the once-a-second progress loop in mHandler.
        mHandler.sendEmptyMessage(1);
    }

    /**
     * 停止すると呼ばれる
     */
    protected void pause() {
        updatePausePlay();
        // Stops the loop so progress no longer updates while paused.
        mHandler.removeMessages(1);
    }

    /**
     * 再生/停止ボタンの画像を変える
     * ic_media_play: 停止中(再生ボタン)
     * ic_media_pause: 再生中(停止ボタン)
     */
    private void updatePausePlay() {
        if (mMPService.isPlaying()) {
            mPlayImageButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mPlayImageButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * シークバーの座標を更新する。
     *
     * @return 現在の再生位置。
     */
    private int setProgress() {
        // With position 90000 and duration 180000, progress becomes 500. A duration of 0 or less
        // leaves the bar unchanged but still updates the labels. The buffer percentage from 0 to
        // 100 is scaled by 10 to match the 0–1000 bar.
        int position = mMPService.mediaPlayer.getCurrentPosition();
        int duration = mMPService.mediaPlayer.getDuration();
        if (duration > 0) {
            long pos = 1000L * position / duration;
            mSeekBar.setProgress((int) pos);
        }
        mSeekBar.setSecondaryProgress(mMPService.currentBufferPercentage * 10);

        mTimeTextView.setText(stringForTime(duration));
        mTimeCurrentTextView.setText(stringForTime(position));

        return position;
    }

    /**
     * ウィジェットの有効/無効を切り替える
     * @param enabled 有効/無効
     */
    private void setEnabled(boolean enabled) {
        mPlayImageButton.setEnabled(enabled);
        mPreviousImageButton.setEnabled(enabled);
        mNextImageButton.setEnabled(enabled);
        // Clears the description on every call, both when disabling and when enabling.
        mDescriptionTextView.setText("");
        mSeekBar.setEnabled(enabled);
    }

    /**
     * 再生可能かを取得する
     * @return 再生可能->true 不可能->false
     */
    public boolean isPlayable() {
        return !allDisabled;
    }

    /**
     * allDisabledのリセットと再生可能指定の再取得を行う。
     */
    public void tryRecovery() {
        // Clears the flag before asking the service to recover, so a new scan that finds nothing
        // enabled can set it again.
        allDisabled = false;
        mMPService.recovery();
    }

    // 時間をテキスト化する
    private String stringForTime(long timeMs) {
        // 3725000 ms gives 3725 s, shown as "1:02:05"; 65000 ms gives "01:05". Any fraction of a
        // second is truncated.
        int totalSeconds = (int)(timeMs / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        // The formatter appends to mFormatBuilder, so the builder is emptied first to keep earlier
        // results out of the string.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
    /**
     * 準備完了時のリスナーを登録する
     * @param listener 準備完了リスナー
     */
    public void setOnMusicServiceConnectedListener(OnMusicServiceConnectedListener listener) {
        // Must be set before the service connects, because onServiceConnected calls this listener
        // without a null check.
        mOnMusicServiceConnectedListener = listener;
    }
    /**
     * 準備完了時のリスナー
     */
    public interface OnMusicServiceConnectedListener {
        /**
         * 準備完了時に呼ばれる
         */
        void onMusicServiceConnected();
    }
}
