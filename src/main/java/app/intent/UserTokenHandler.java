/*
 * Reads a token extra under a fixed key and passes it to the configured subscription listener;
 * getStringExtra yields null when the extra is absent, and with no listener the token is dropped.
 */
package app.intent;

import app.ActivityCallbacks;

import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

public class UserTokenHandler implements ActivityCallbacks {
    @Override
    public void handle(Intent intent) {
        final String userSubscriptionKey = "ralterel\u0640token";
        String token = intent.getStringExtra(userSubscriptionKey);
        if (RalterelClient.configuration.getUserSubscriptionListener() != null) {
            RalterelClient.configuration.getUserSubscriptionListener().ralterelUserSubscribed(token);
        }

    }
}
