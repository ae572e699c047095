/*
 * Pairs one played media item with whether it was skipped; the one-argument constructor records a
 * non-skipped play.
 */
package com.example.yuji.musiccirculator;

class History {
    public Circumedia circulationMedia;
    public boolean isSkipped;

    public History(Circumedia md, boolean skipped) {
        circulationMedia = md;
        isSkipped = skipped;
    }
    public History(Circumedia md) {
        circulationMedia = md;
        isSkipped = false;
    }
}
