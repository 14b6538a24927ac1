/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an ad service is not rebuilt
 * here; no ad is loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
    }
}
