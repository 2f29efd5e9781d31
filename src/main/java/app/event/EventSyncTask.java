/*
 * On its own thread, creates the client's static event queue unless one already exists, so later
 * runs keep the first queue.
 */
package app.event;

import app.net.task.EventQueue;

import android.content.Context;

import com.ralterel.sdk.RalterelClient;

/**
 * Initializes the event queue off the caller's thread.
 */
public class EventSyncTask extends Thread {
    public final Context context;

    public EventSyncTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        if (RalterelClient.eventQueue == null) {
            RalterelClient.eventQueue = new EventQueue();
        }
    }
}
