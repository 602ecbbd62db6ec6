// Stand-in for Google's ad SDK, which can't be had here: no network; a loaded interstitial is
// ready, and showing it writes a log line (tag "Ads") and uses it up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Ready at once, unlike Google's SDK, which loads asynchronously.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        Log.i("Ads", "Google interstitial " + adUnitId + " shown");
    }
}
