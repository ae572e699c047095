/*
 * Keeps a LinkedList near a fixed size by removing an element from the opposite end whenever offer
 * or offerFirst finds it full.
 */
package com.example.yuji.musiccirculator;

import java.util.LinkedList;

public class BoundedLinkList<E> extends LinkedList<E> {

    private int mMaxSize;

    public BoundedLinkList(int m) {
        mMaxSize = m;
    }

    @Override
    public boolean offerFirst(E e) {
        // At the cap, drop the tail first: with cap 3, [a,b,c] plus offerFirst(d) gives [d,a,b].
        if (size() >= mMaxSize) {
            pollLast();
        }
        return super.offerFirst(e);
    }

    @Override
    public boolean offer(E e) {
        // At the cap, drop the head so the new tail element fits.
        if(size() >= mMaxSize) {
            poll();
        }
        return super.offer(e);
    }
}
