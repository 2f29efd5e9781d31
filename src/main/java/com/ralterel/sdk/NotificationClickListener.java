package com.ralterel.sdk;

/**
 * NotificationClickListener listens for notification clicks and delivers
 * the notification id (message id) and the clicked button id (-1 when
 * no button was clicked)
 */
public interface NotificationClickListener {
    /**
     * messageId may be null when the click intent carried no message id.
     */
    void onClickNotification(String messageId, int buttonId);
}
