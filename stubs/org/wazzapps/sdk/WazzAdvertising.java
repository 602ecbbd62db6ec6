// Stand-in for the Wazz ad SDK, which can't be had here: no network; a loaded ad is ready, and
// showing it writes a log line (tag "Ads") and uses it up.
package org.wazzapps.sdk;

import android.app.Activity;
import android.util.Log;

public class WazzAdvertising {

    private final Activity activity;
    private boolean ready;

    public WazzAdvertising(Activity activity) {
        this.activity = activity;
    }

    public void loadAd() {
        ready = true;
    }

    public boolean isAdReady() {
        return ready;
    }

    public void showAd() {
        if (!ready) return;
        ready = false;
        Log.i("Ads", "Wazz ad shown in " + ((WazzTrackedActivity) activity).getActivityName());
    }
}
