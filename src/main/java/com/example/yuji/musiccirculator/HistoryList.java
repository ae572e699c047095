/*
 * Wraps a BoundedLinkList of History entries with a cursor, mLocation, that marks the current
 * entry. Moving to the previous entry looks at higher indices, and moving to the next looks at
 * lower ones. Both moves pass over entries whose media is not playable. offerFirst leaves
 * mLocation unchanged.
 */
package com.example.yuji.musiccirculator;

import android.util.Log;

import java.util.Iterator;

class HistoryList implements Iterable<History> {
    private BoundedLinkList<History> mHistories;
    private int mLocation;

    public HistoryList(int maxSize) {
        mLocation = 0;
        mHistories = new BoundedLinkList<>(maxSize);
    }

    public void showAll() {
        Log.d("showAll", "Location:" + mLocation);
        for (int i = 0; i < mHistories.size(); i++) {
            Log.d("showAll", i + ":" + mHistories.get(i).circulationMedia.title);
        }
    }

    public History offerFirst(Circumedia circulationMedia, boolean isSkipped) {
        return offerFirst(new History(circulationMedia, isSkipped));
    }

    public History offerFirst(Circumedia circulationMedia) {
        return offerFirst(new History(circulationMedia));
    }

    public History offerFirst(History his) {
        mHistories.offerFirst(his);
        return his;
    }

    public History current() {
        return mHistories.get(mLocation);
    }

    /**
     * Scans upward from the slot after the cursor and returns the first playable index, or null if
     * the scan runs off the end. Example: with size 5, cursor 1, entries 2 and 3 unplayable and
     * entry 4 playable, the result is 4.
     */
    private Integer getPlayablePreviousIndex() {
        int i;
        for (i = mLocation + 1; i < mHistories.size(); i++) {
            if (mHistories.get(i).circulationMedia.isPlayable()) {
                break;
            }
        }
        return i < mHistories.size() ? i : null;
    }

    public boolean hasPlayablePrevious() {
        return getPlayablePreviousIndex() != null;
    }

    /**
     * The cursor moves only when a playable entry is found; otherwise null is returned and the
     * cursor stays where it was.
     */
    public History playablePrevious() {
        History history = null;
        Integer i = getPlayablePreviousIndex();
        if (i != null) {
            mLocation = i;
            history = mHistories.get(mLocation);
        }
        return history;
    }

    /**
     * Mirror of getPlayablePreviousIndex, scanning down from mLocation - 1 to 0.
     */
    private Integer getPlayableNextIndex() {
        int i;
        for (i = mLocation - 1; i >= 0; i--) {
            if (mHistories.get(i).circulationMedia.isPlayable()) {
                break;
            }
        }
        return i >= 0 ? i : null;
    }

    public boolean hasPlayableNext() {
        return getPlayableNextIndex() != null;
    }

    public History playableNext() {
        History history = null;
        Integer i = getPlayableNextIndex();
        if (i != null) {
            mLocation = i;
            history = mHistories.get(mLocation);
        }
        return history;
    }

    /**
     * Clamps the location into 0..size()-1. Example: with 4 entries, 9 becomes 3 and -2 becomes 0.
     */
    public void setLocation(int location) {
        if (location > size() - 1) {
            mLocation = size() - 1;
        } else if (location < 0) {
            mLocation = 0;
        } else {
            mLocation = location;
        }
    }

    public int getLocation() {
        return mLocation;
    }

    @Override
    public Iterator<History> iterator() {
        return mHistories.iterator();
    }

    public Iterator<History> descendingIterator() {
        return mHistories.descendingIterator();
    }

    public int size() {
        return mHistories.size();
    }

    public History get(int location) {
        return mHistories.get(location);
    }

    /**
     * True if any of the first last entries is the same media by equals, or carries the same
     * non-null hash. last must not exceed size(); for example, last 3 checks indices 0, 1 and 2.
     */
    public boolean match(Circumedia circulationMedia, int last) {
        boolean result = false;
        for (int i=0; i<last; i++) {
            Circumedia cmh = mHistories.get(i).circulationMedia;
            if (cmh.equals(circulationMedia) || (cmh.hash != null && circulationMedia.hash != null && cmh.hash.equals(circulationMedia.hash))) {
                result = true;
                break;
            }
        }
        return result;
    }
}
