/*
 * Relays Firebase Cloud Messaging callbacks: each received message and each new registration token
 * goes, with the application context, to the push notification handler.
 */
package com.ralterel.najvasdk.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.najvasdk.Class.RalterelPushNotificationHandler;

public class RalterelMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Passes the application context, which outlives this service instance.
        RalterelPushNotificationHandler.handleMessage(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        RalterelPushNotificationHandler.handleNewToken(getApplicationContext(), token);
    }
}
