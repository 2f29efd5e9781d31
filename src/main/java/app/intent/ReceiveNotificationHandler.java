/*
 * Passes the "message_id" extra of a received-notification intent to the configured receive
 * listener; when no listener is set, nothing happens and nothing is kept.
 */
package app.intent;

import app.ActivityCallbacks;

import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

public class ReceiveNotificationHandler implements ActivityCallbacks {
    @Override
    public void handle(Intent intent) {
        //required to react to notification receive as listener
        if (RalterelClient.configuration.getReceiveNotificationListener() != null) {
            RalterelClient.configuration.getReceiveNotificationListener().
                    onReceiveNotification(intent.getStringExtra("message_id"));
        }
    }
}
