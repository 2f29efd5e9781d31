/*
 * Stores messages carried by the inapp-message broadcast through InsertMessagesTask. When an
 * activity resumes and nothing is showing, it loads the stored messages, empties the store and
 * shows the first unexpired one. isShowing is set by show and cleared by InAppActivity.onClose,
 * and it is checked both before the load and when the load returns, so a second message is not
 * shown while one is up. HEADER becomes a banner on the resumed activity; every other layout
 * starts InAppActivity with the message as an extra.
 */
package app.inapp;

import app.ActivityCallbacks;
import app.common.async.AsyncCallbackTask;
import app.inapp.data.DeleteAllTask;
import app.inapp.data.InAppRepository;
import app.inapp.data.InsertMessagesTask;
import app.inapp.data.LoadMessagesTask;
import app.inapp.model.InAppMessage;
import app.inapp.type.DisplayType;
import app.inapp.ui.BannerItem;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Date;
import java.util.List;

/**
 * Stores the in-app messages the "inapp-message" broadcast carries, and shows one stored message
 * on the next resumed activity: HEADER as a banner, the other types in InAppActivity.
 */
public class InAppManager implements Application.ActivityLifecycleCallbacks, ActivityCallbacks, InAppHost {

    public final Context context;
    public boolean isShowing = false;

    public InAppManager(Context context) {
        this.context = context;
    }

    @Override
    public void handle(Intent intent) {
        InAppMessage message = (InAppMessage) intent.getSerializableExtra("inapp-message");
        if (message != null) {
            new InsertMessagesTask(InAppRepository.getInstance(context)).execute(message);
        }
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        if (isShowing) {
            return;
        }
        final InAppRepository repository = InAppRepository.getInstance(context);
        new LoadMessagesTask(repository, new AsyncCallbackTask.Callback<List<InAppMessage>>() {
            @Override
            public void onResult(List<InAppMessage> messages) {
                // Checked again because another resumed activity's load may have shown a message
                // while this one was loading.
                if (messages == null || isShowing) {
                    return;
                }
                // The store is emptied as soon as a load returns, so expired messages and those
                // after the one shown are dropped, not kept for a later resume.
                new DeleteAllTask(repository).execute();
                for (InAppMessage message : messages) {
                    // A null expiry never expires. For example, expiresAt an hour ahead is shown,
                    // while one a second in the past is skipped.
                    if (message.expiresAt == null || message.expiresAt.after(new Date())) {
                        show(activity, message);
                        return;
                    }
                }
            }
        }).execute();
    }

    private void show(Activity activity, InAppMessage message) {
        // The flag is set before display so that any resume arriving meanwhile returns early.
        isShowing = true;
        if (message.layout == DisplayType.HEADER) {
            new BannerItem(activity, message, this).show();
        } else {
            Intent intent = new Intent(activity, InAppActivity.class);
            intent.putExtra("InAppActivity.model", message);
            activity.startActivity(intent);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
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
    }
}
