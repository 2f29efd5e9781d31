/*
 * Tracks the app's live activities as a Stack. Each created activity is pushed, and on destroy it
 * is removed by equality wherever it sits, which for activities is identity. The top is therefore
 * the most recently created activity still alive.
 */
package app.net;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Stack;

/**
 * The app's live activities: pushed when created, removed when destroyed.
 */
public class ScreenStack extends Stack<Activity> implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        push(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        remove(activity);
    }
}
