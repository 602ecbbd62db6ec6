// Stand-in for the Wazz ad SDK, which can't be had here: the activity that names itself to it.
package org.wazzapps.sdk;

public interface WazzTrackedActivity {
    String getActivityName();
}
