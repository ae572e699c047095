/*
 * Repeats doInInterval on the Handler's thread. start posts one message, and each handled message
 * runs the work, calls the doing listener, then posts the next message mInterval milliseconds
 * later. stop sets isStopping and removes queued messages. handleMessage checks that flag first,
 * so a message delivered after stop does nothing.
 */
package com.example.yuji.musiccirculator;

import android.os.Handler;
import android.os.Message;

public abstract class IntervalHandler extends Handler implements IntervalHandlerInterface {
    private static final int MESSAGE_ID = 2;
    private volatile boolean mIsDoing = false;
    private volatile boolean isStopping = true;
    private int mInterval;
    private OnDoingListener mOnDoingListener;
    private OnStartedListener mOnStartedListener;
    private OnStoppedListener mOnStoppedListener;
    public static final int DEFAULT_INTERVAL = 200;

    public IntervalHandler() {
        mInterval = DEFAULT_INTERVAL;
    }

    public IntervalHandler(int interval) {
        mInterval = interval;
    }

    @Override
    public void handleMessage(Message msg) {
        if (!isStopping) {
            mIsDoing = true;
            doInInterval();
            if (mOnDoingListener != null) {
                mOnDoingListener.onDoing();
            }
            // The delay starts after the work and listener finish, so each period is their run
            // time plus mInterval.
            sendMessageDelayed(obtainMessage(MESSAGE_ID), mInterval);
        }
    }

    /**
     * Each call posts a new message, so a second start without a stop in between begins a second
     * chain.
     */
    public void start() {
        if (mOnStartedListener != null) {
            mOnStartedListener.onStarted();
        }
        isStopping = false;
        sendEmptyMessage(MESSAGE_ID);
    }

    /**
     * Returns whether at least one tick ran since the previous stop. The stopped listener fires
     * after the flags are cleared.
     */
    public boolean stop() {
        boolean b = mIsDoing;
        mIsDoing = false;
        isStopping = true;
        removeMessages(MESSAGE_ID);
        if (mOnStoppedListener != null) {
            mOnStoppedListener.onStopped();
        }
        return b;
    }

    public boolean isDoing() {
        return mIsDoing;
    }

    public void setOnDoingListener(OnDoingListener listener) {
        mOnDoingListener = listener;
    }

    public void setOnStartedListener(OnStartedListener listener) {
        mOnStartedListener = listener;
    }

    public void setOnStoppedListener(OnStoppedListener listener) {
        mOnStoppedListener = listener;
    }

    public interface OnDoingListener {
        void onDoing();
    }

    public interface OnStartedListener {
        void onStarted();
    }

    public interface OnStoppedListener {
        void onStopped();
    }
}
