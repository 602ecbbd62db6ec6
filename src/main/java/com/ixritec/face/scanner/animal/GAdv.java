/*
 * Keeps one interstitial ad loading from construction on and shows it after a delay, starting the
 * next load right after each show.
 */
package com.ixritec.face.scanner.animal;

import android.app.Activity;
import android.os.Handler;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * An interstitial ad of Google's ad network, loaded ahead and again after each show.
 */
public class GAdv {

    private InterstitialAd interstitial;
    /**
     * Bound to the looper of the thread that builds this object; showAD's delayed check runs
     * there.
     */
    private final Handler handler = new Handler();

    public GAdv(Activity activity) {
        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId("GOOGLE_AD_UNIT_ID");
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the loaded ad after delay ms, then loads the next one.
     */
    public void showAD(int delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no ad is loaded at that moment, nothing is shown and no new load is started.
                if (interstitial.isLoaded()) {
                    interstitial.show();
                    interstitial.loadAd(new AdRequest.Builder().build());
                }
            }
        }, delay);
    }
}
