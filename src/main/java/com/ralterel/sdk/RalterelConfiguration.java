/*
 * Holds the switches the app sets for the SDK and the listeners the SDK calls back. Every setter
 * returns this so calls chain, e.g. new
 * RalterelConfiguration().setLocationEnabled(true).setFirebaseEnabled(true). Push and in-app
 * messaging start on; location, tag scanning and Firebase start off. TokenSyncTask reads
 * isLocationEnabled through RalterelClient.configuration after a successful sign-up to decide
 * whether location updates start.
 */
package com.ralterel.sdk;

import com.ralterel.najvasdk.Class.RalterelJsonDataListener;
import com.ralterel.najvasdk.Class.RalterelUserHandler;

/**
 * What the app turns on in the SDK and the listeners it hands the SDK's events to.
 */
public class RalterelConfiguration {
    /**
     * When true, a successful token sign-up starts the location controller.
     */
    private boolean locationEnabled = false;
    private boolean pushNotificationEnabled = true;
    private boolean scanForTagsEnabled = false;
    private boolean inAppMessagingEnabled = true;
    /** The app runs its own Firebase (default app); the SDK then uses it. */
    private boolean firebaseEnabled = false;
    /**
     * Used unless the app passes another resource id. The setter accepts any int and does not
     * check that it names a drawable.
     */
    private int notificationSmallIcon = R.drawable.ralterel_notification_icon;
    /**
     * All four listeners stay null until set, and their getters then return null.
     * hasJsonDataListener lets callers test this one without fetching it.
     */
    private RalterelJsonDataListener jsonDataListener;
    private NotificationClickListener notificationClickListener;
    private ReceiveNotificationListener receiveNotificationListener;
    private RalterelUserHandler userSubscriptionListener;

    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    public RalterelConfiguration setLocationEnabled(boolean enabled) {
        locationEnabled = enabled;
        return this;
    }

    public boolean isPushNotificationEnabled() {
        return pushNotificationEnabled;
    }

    public RalterelConfiguration setPushNotificationEnabled(boolean enabled) {
        pushNotificationEnabled = enabled;
        return this;
    }

    public boolean isScanForTagsEnabled() {
        return scanForTagsEnabled;
    }

    public RalterelConfiguration setScanForTagsEnabled(boolean enabled) {
        scanForTagsEnabled = enabled;
        return this;
    }

    public boolean isInAppMessagingEnabled() {
        return inAppMessagingEnabled;
    }

    public RalterelConfiguration setInAppMessagingEnabled(boolean enabled) {
        inAppMessagingEnabled = enabled;
        return this;
    }

    public boolean isFirebaseEnabled() {
        return firebaseEnabled;
    }

    public RalterelConfiguration setFirebaseEnabled(boolean enabled) {
        firebaseEnabled = enabled;
        return this;
    }

    public int getNotificationSmallIcon() {
        return notificationSmallIcon;
    }

    public RalterelConfiguration setNotificationSmallIcon(int drawableRes) {
        notificationSmallIcon = drawableRes;
        return this;
    }

    /**
     * True only when a JSON data listener has been set; toString reports this instead of the
     * listener itself.
     */
    public boolean hasJsonDataListener() {
        return jsonDataListener != null;
    }

    public RalterelJsonDataListener getRalterelJsonDataListener() {
        return jsonDataListener;
    }

    /**
     * Passing null clears the listener, and hasJsonDataListener then returns false.
     */
    public RalterelConfiguration setRalterelJsonDataListener(RalterelJsonDataListener listener) {
        jsonDataListener = listener;
        return this;
    }

    public NotificationClickListener getNotificationClickListener() {
        return notificationClickListener;
    }

    public RalterelConfiguration setNotificationClickListener(NotificationClickListener listener) {
        notificationClickListener = listener;
        return this;
    }

    public ReceiveNotificationListener getReceiveNotificationListener() {
        return receiveNotificationListener;
    }

    public RalterelConfiguration setReceiveNotificationListener(ReceiveNotificationListener listener) {
        receiveNotificationListener = listener;
        return this;
    }

    public RalterelUserHandler getUserSubscriptionListener() {
        return userSubscriptionListener;
    }

    public RalterelConfiguration setUserSubscriptionListener(RalterelUserHandler listener) {
        userSubscriptionListener = listener;
        return this;
    }

    @Override
    public String toString() {
        // The three other listeners are left out of the text, and the small icon is not shown
        // either.
        return "RalterelConfiguration{location=" + locationEnabled
                + ", pushNotification=" + pushNotificationEnabled
                + ", scanForTags=" + scanForTagsEnabled
                + ", inAppMessaging=" + inAppMessagingEnabled
                + ", firebase=" + firebaseEnabled
                + ", jsonDataListener=" + hasJsonDataListener() + "}";
    }
}
