package app.net;

import app.net.request.Logger;

/**
 * Notes in the log when the app's activities are created and when the last one is gone.
 */
public class ActivityMonitor {
    private static ActivityMonitor instance;

    public static synchronized ActivityMonitor getInstance() {
        if (instance == null) {
            instance = new ActivityMonitor();
        }
        return instance;
    }

    public void onCreated() {
        Logger.debug("ActivityMonitor", "activity created");
    }

    public void onDestroyed() {
        Logger.debug("ActivityMonitor", "last activity destroyed");
    }
}
