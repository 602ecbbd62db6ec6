// Stand-in for the Unity Ads 1.x SDK, which can't be had here: no network; init fetches a video,
// and show() plays it to its end (a log line, tag "Ads"), uses it up and fetches the next one,
// each step reported to the listener on the main thread.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UnityAds {

    private static IUnityAdsListener listener;
    private static boolean fetched;
    private static Handler handler;

    /**
     * Game ID and activity go unused here; Unity Ads needs the game ID to fetch.
     */
    public static void init(Activity activity, String gameId, IUnityAdsListener listener) {
        handler = new Handler(Looper.getMainLooper());
        setListener(listener);
        fetch();
    }

    private static void fetch() {
        fetched = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFetchCompleted();
            }
        });
    }

    public static void setListener(IUnityAdsListener newListener) {
        listener = newListener;
    }

    /**
     * Empty here; Unity Ads 1.x switches to the given activity.
     */
    public static void changeActivity(Activity activity) {
    }

    public static boolean canShow() {
        return fetched;
    }

    public static boolean canShowAds() {
        return fetched;
    }

    public static boolean show() {
        if (!fetched) return false;
        fetched = false;
        Log.i("Ads", "Unity video shown");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onShow();
                listener.onVideoStarted();
                listener.onVideoCompleted("video", false);
                listener.onHide();
                fetch();
            }
        });
        return true;
    }
}
