// Stand-in for Google Play services' AdMob AdView (an ad service, not rebuilt here):
// a plain View that can be inflated from a layout and takes ad requests, showing no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the request, unlike AdMob's AdView, which loads an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
