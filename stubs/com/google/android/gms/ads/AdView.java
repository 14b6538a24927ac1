/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service is not rebuilt
 * here; no ad is loaded or shown. A banner view that layouts can hold; loadAd does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
