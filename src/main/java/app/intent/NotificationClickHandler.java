/*
 * Passes a notification click to the configured click listener, with the "message_id" extra and
 * the "button_id" extra; the button id reads as -1 when the intent carries none, and with no
 * listener set the click is dropped.
 */
package app.intent;

import app.ActivityCallbacks;

import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

public class NotificationClickHandler  implements ActivityCallbacks {
    @Override
    public void handle(Intent intent) {
        //required to react to notification click as listener
        if (RalterelClient.configuration.getNotificationClickListener() != null) {
            RalterelClient.configuration.getNotificationClickListener().
                    onClickNotification(intent.getStringExtra("message_id"),
                            intent.getIntExtra("button_id", -1));
        }

    }
}
