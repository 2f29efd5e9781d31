package com.ralterel.sdk;

/**
 * ReceiveNotificationListener listens for received notifications and delivers
 * the notification id (message id)
 */
public interface ReceiveNotificationListener {
    /**
     * messageId may be null when the receipt carried no message id.
     */
    void onReceiveNotification(String messageId);
}
