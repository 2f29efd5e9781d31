/*
 * Turns a Firebase data message into a system notification and routes its clicks back to the SDK.
 * handleMessage first checks, through isRalterelMessage, that the payload's api_key matches the
 * key stored in the "ralterel" preferences. showNotification then builds the notification from
 * string keys in the data map, attaches PendingIntents from createPendingIntent for the body and
 * up to two buttons, and posts it either at once or from Volley image callbacks. When
 * showNotification returns, a receipt broadcast goes out and any "json-data" is handed to the
 * client's listener on the main thread. handleNewToken writes "0" to a subscription status file
 * before passing the token on; that file and the website info file whose lines each click intent
 * carries share one folder in the app's cache.
 */
package com.ralterel.najvasdk.Class;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.najvasdk.R;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import app.net.request.Logger;
import app.net.request.RequestManager;
import app.net.request.StorageKey;
import app.sdk.core.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * Handles push notification input
 */
@SuppressWarnings("unused")
public final class RalterelPushNotificationHandler {

    private RalterelPushNotificationHandler() {
    }

    /**
     * A method to handle notification payload.
     * Use this method to handle message.
     *
     * @param context the context
     * @param message The data
     */
    public static void handleMessage(Context context, RemoteMessage message) {
        // A missing key on either side, or a mismatch, leaves the result false, so such a message
        // is only logged in the else branch.
        if (isRalterelMessage(context, message)) {
            String messageId = message.getMessageId();
            Logger.log("Ralterel push notification received, with messageId: " + messageId);
            final Map<String, String> data;
            data = message.getData();
            // The notification is built and posted, or its image downloads queued, before the
            // receipt and json steps. An exception in showNotification, such as a missing or
            // non-numeric notification_id, therefore stops both of them.
            showNotification(context.getApplicationContext(), data, messageId);
            // the app's receive listener gets the receipt
            Intent receipt = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
            // The "action" extra marks this broadcast as a receipt, and message_id is the same
            // value showNotification uses as the notification's tag.
            receipt.putExtra("action", "notification-receiver");
            receipt.putExtra("message_id", messageId);
            context.sendBroadcast(receipt);
            if (data != null) {
                final String jsonData;
                jsonData = data.get("json-data");
                // Null and empty json-data are both skipped, so the listener is never called with
                // an empty string.
                if (jsonData != null && !jsonData.isEmpty()) {
                    Logger.log("Ralterel json-data is: " + jsonData);
                    // Posting to the main looper makes onReceiveJson run on the UI thread,
                    // whatever thread handleMessage was called on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is read when the runnable runs, not when the message
                            // arrived; if none is registered by then, the json is dropped.
                            RalterelJsonDataListener onReceiveJsonListener = RalterelClient.getInstance().getJsonDataListener();
                            if (onReceiveJsonListener != null) {
                                onReceiveJsonListener.onReceiveJson(jsonData);
                            }
                        }
                    });
                }
            }
        } else {
            Logger.log("Push notification received, but does not belong to ralterel!");
        }
    }

    /**
     * Notify when new token is received from fire base.
     *
     * @param context the application context
     * @param tokenId The new firebase token
     */
    public static void handleNewToken(Context context, String tokenId) {
        Logger.logWithContext(context, "New FCM token: " + tokenId);
        // The status file holds "0" before the new token reaches the client, so the reset is
        // already on disk when setTokenId runs.
        resetSubscriptionStatus(context);
        //update tokenId
        RalterelClient.getInstance().setTokenId(tokenId);
    }

    /**
     * Check if the push notification is from Ralterel for this application or not.
     *
     * @param context the application context
     * @param message push notification
     * @return true if the push notification is from Ralterel, otherwise false
     */
    public static boolean isRalterelMessage(Context context, RemoteMessage message) {
        // ok only becomes true through the assignment inside the last else-if, so every other
        // path, including a null data map, returns false.
        boolean ok = false;
        Map<String, String> data;
        if ((data = message.getData()) != null) {
            String providedApiKey = data.get("api_key");
            // The stored key is checked for null before the provided key, so an uninitialized SDK
            // is reported even when the message also lacks a key.
            SharedPreferences sp = context.getSharedPreferences("ralterel", Context.MODE_PRIVATE);
            String localApiKey = sp.getString("api_key", null);
            if (localApiKey == null) {
                Logger.error("You must call Ralterel.initialize() before using isRalterelMessage method");
            } else if (providedApiKey == null) {
                Logger.error("Provide api_key from message is null, contact support!");
            } else if (!(ok = providedApiKey.equals(localApiKey))) {
                Logger.error("Provide api_key from message is not equal to localApiKey.");
            }
        }
        return ok;
    }

    /**
     * Show push notification
     *
     * @param context       the application context
     * @param data          the data that received
     * @param messageId     the id of the message
     */
    private static void showNotification(final Context context, final Map<String, String> data, final String messageId) {
        // All values are strings from the FCM data map. notification_id must be present and a
        // decimal int, because Integer.parseInt runs on it for the body and for each button, and
        // it throws NumberFormatException for null or text like "12a".
        final String notificationId = data.get("notification_id");
        final String url = data.get("url");
        final String onclickAction = data.get("onclick_action");
        final String priority = data.get("priority");
        String notificationContent;
        // A missing notification_content becomes "", so the click intent always carries a non-null
        // value for it.
        if ((notificationContent = data.get("notification_content")) == null) notificationContent = "";
        // The body's intent uses the original click type and btnId -1, so it carries no button_id
        // extra.
        PendingIntent pendingIntent = createPendingIntent(context, onclickAction, Integer.parseInt(notificationId), url, notificationContent, messageId, StorageKey.ORIGINAL_CLICK_TYPE.getValue(), -1);
        Notification.Builder builder;
        // This one builder is captured by the image callbacks below, which add the style, icons
        // and defaults to it later, after showNotification has returned.
        builder = new Notification.Builder(context);
        builder.setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id comes from a string resource, so every message on Android 8 and up
            // uses one channel, and creating an existing channel again is allowed by
            // NotificationManager.
            String channelId = context.getString(R.string.default_notification_channel_id);
            // On Android 8 and up, "High" in any case gives IMPORTANCE_HIGH, while "Low", null or
            // any other value keeps IMPORTANCE_DEFAULT.
            int priorityConstant = NotificationManager.IMPORTANCE_DEFAULT;
            if (priority != null) {
                if (priority.equalsIgnoreCase("High")) {
                    priorityConstant = NotificationManager.IMPORTANCE_HIGH;
                } else if (priority.equalsIgnoreCase("Low")) {
                    priorityConstant = NotificationManager.IMPORTANCE_DEFAULT;
                }
            }
            // The channel's name and description are the literal strings "title" and "body", not
            // the message's own title and body.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "title", priorityConstant);
            notificationChannel.setDescription("body");
            assert notificationManager != null;
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        } else if (priority != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (priority.equalsIgnoreCase("High")) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else if (priority.equalsIgnoreCase("Low")) {
                builder.setPriority(Notification.PRIORITY_LOW);
            }
        }

        if (pendingIntent != null)
            builder.setContentIntent(pendingIntent);

        PowerManager powerManager;
        // Only the text "true", ignoring case, lights the screen; a null value skips the check.
        if (data.get("light_up_screen") != null && data.get("light_up_screen").equalsIgnoreCase("true")) {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Nothing is acquired when the screen is already on.
            if (!powerManager.isScreenOn()) {
                // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
                // ON_AFTER_RELEASE keeps it on briefly after the lock ends. The timed acquire
                // releases the lock by itself after 1000 ms.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ralterel:MyLock");
                wakeLock.acquire(1000L);
                // The partial lock keeps the CPU running for the same 1000 ms and is also freed by
                // its timeout.
                PowerManager.WakeLock cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel:MyCpuLock");
                cpuWakeLock.acquire(1000L);
            }
        }

        // Buttons are added only on API 23 and up; on older versions every btn1 key is ignored.
        if (data.get("btn1_enabled") != null && data.get("btn1_enabled").equalsIgnoreCase("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String btn1Title = "";
                int btn1Icon = 0;
                // Defaults for absent keys are an empty title, icon resource 0, action "close", id
                // 0, and an empty address and content.
                String btn1Action = "close";
                int btn1Id = 0;
                String btn1FinalAddress = "";
                String btn1Content = "";
                if (data.get("btn1_title") != null) {
                    btn1Title = data.get("btn1_title");
                }
                if (data.get("btn1_icon") != null) {
                    int btn1IconIndex;
                    // A non-numeric btn1_icon falls back to index 0, which is still passed to
                    // getIconResource.
                    try {
                        btn1IconIndex = Integer.valueOf(data.get("btn1_icon"));
                    } catch (Exception e) {
                        btn1IconIndex = 0;
                    }
                    btn1Icon = AppUtils.getIconResource(btn1IconIndex);
                }
                if (data.get("btn1_id") != null) {
                    // Unlike the icon, btn1_id has no fallback: a non-numeric value throws
                    // NumberFormatException and ends showNotification here.
                    btn1Id = Integer.valueOf(data.get("btn1_id"));
                }
                if (data.get("btn1_action") != null) {
                    btn1Action = data.get("btn1_action");
                }
                if (data.get("btn1_final_address") != null) {
                    btn1FinalAddress = data.get("btn1_final_address");
                }
                if (data.get("btn1_content") != null) {
                    btn1Content = data.get("btn1_content");
                }
                // With the default btn1Id of 0 the intent gets no button_id extra, because
                // createPendingIntent adds it only for ids above 0; btn1_id "3", for example,
                // gives button_id 3.
                builder.addAction(btn1Icon, btn1Title, createPendingIntent(context, btn1Action, Integer.parseInt(notificationId), btn1FinalAddress, btn1Content, messageId, StorageKey.BUTTON_CLICK_TYPE.getValue(), btn1Id));
            }
        }

        // The second button is built from the btn2_ keys with the same defaults and parsing as the
        // first. It is added after btn1, so when both are enabled it comes second.
        if (data.get("btn2_enabled") != null && data.get("btn2_enabled").equalsIgnoreCase("true")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String btn2Title = "";
                int btn2Icon = 0;
                String btn2Action = "close";
                int btn2Id = 0;
                String btn2FinalAddress = "";
                String btn2Content = "";
                if (data.get("btn2_title") != null) {
                    btn2Title = data.get("btn2_title");
                }
                if (data.get("btn2_icon") != null) {
                    int btn2IconIndex;
                    try {
                        btn2IconIndex = Integer.valueOf(data.get("btn2_icon"));
                    } catch (Exception e) {
                        btn2IconIndex = 0;
                    }
                    btn2Icon = AppUtils.getIconResource(btn2IconIndex);
                }
                if (data.get("btn2_id") != null) {
                    btn2Id = Integer.valueOf(data.get("btn2_id"));
                }
                if (data.get("btn2_action") != null) {
                    btn2Action = data.get("btn2_action");
                }
                if (data.get("btn2_final_address") != null) {
                    btn2FinalAddress = data.get("btn2_final_address");
                }
                if (data.get("btn2_content") != null) {
                    btn2Content = data.get("btn2_content");
                }
                // Both buttons share the body's notification_id, but each gets its own random
                // request code in createPendingIntent, so their intents stay separate.
                builder.addAction(btn2Icon, btn2Title, createPendingIntent(context, btn2Action, Integer.parseInt(notificationId), btn2FinalAddress, btn2Content, messageId, StorageKey.BUTTON_CLICK_TYPE.getValue(), btn2Id));
            }
        }

        // From here on, notify is called either right away or later from an image callback. Each
        // path sets the small icon, vibration, and a blue light blinking 1000 ms on and 300 ms off
        // before posting. When an image request yields null, the callback posts nothing; when it
        // fails, the notification is posted without that picture.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On API 16 and up, the branch depends on which URLs are present: image only, neither,
            // icon only, or both.
            if (data.get("icon") == null) {
                if (data.get("image") != null) {
                    RequestManager queue = RequestManager.getInstance(context);
                    // Volley decodes the image to at most 1200 by 1200 pixels, center-cropped, in
                    // ARGB_8888.
                    ImageRequest imageRequest = new ImageRequest(data.get("image"), new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (response != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                                            .bigPicture(response)
                                            .setBigContentTitle(data.get("title"))
                                            .setSummaryText(data.get("body"));

                                    // The big-picture style repeats the title and body as its
                                    // expanded title and summary text.
                                    builder.setStyle(style);
                                    builder.setSmallIcon(R.drawable.notif_icon);
                                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                                    builder.setLights(Color.BLUE, 1000, 300);
                                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                    assert notificationManager != null;
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                        notificationManager.notify(messageId, 0, builder.getNotification());
                                    } else {
                                        // With tag messageId and id 0, a second delivery with the
                                        // same message id replaces this notification instead of
                                        // adding another.
                                        notificationManager.notify(messageId, 0, builder.build());
                                    }
                                }
                            }

                        }
                    }
                            , 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // only an error with a message goes to VolleyLog
                            if (error != null && error.getMessage() != null) {
                                VolleyLog.wtf("%s", error.getMessage());
                            }
                            Logger.error("Error response, " + ((error != null) ? error.getMessage() : ""));
                            // The builder already holds the title, text, channel, priority,
                            // content intent and buttons, so a failed download only loses the big
                            // picture.
                            notifyWithoutPicture(context, builder, messageId);
                        }
                    });

                    // Volley starts with a 10000 ms timeout and retries up to 3 times. With the
                    // default backoff multiplier of 1, each retry doubles the timeout, giving
                    // 10000, 20000, 40000 and 80000 ms over the four tries.
                    imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            3,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    // Every download goes through the SDK's one request queue.
                    queue.addToRequestQueue(imageRequest);

                } else {
                    // With no icon and no image there is nothing to download, so the notification
                    // is posted at once.
                    builder.setSmallIcon(R.drawable.notif_icon);
                    builder.setDefaults(Notification.DEFAULT_VIBRATE);
                    builder.setLights(Color.BLUE, 1000, 300);
                    final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    assert notificationManager != null;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        notificationManager.notify(messageId, 0, builder.getNotification());
                    } else {
                        notificationManager.notify(messageId, 0, builder.build());
                    }
                }
            } else {
                // With an icon URL but no image, the downloaded icon becomes the large icon.
                if (data.get("image") == null) {
                    RequestManager queue = RequestManager.getInstance(context);
                    ImageRequest imageRequest = new ImageRequest(data.get("icon"), new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            if (response != null) {
                                builder.setLargeIcon(response);
                                builder.setSmallIcon(R.drawable.notif_icon);
                                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                                builder.setLights(Color.BLUE, 1000, 300);
                                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                assert notificationManager != null;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    notificationManager.notify(messageId, 0, builder.getNotification());
                                } else {
                                    notificationManager.notify(messageId, 0, builder.build());
                                }
                            }

                        }
                    }
                            , 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // only an error with a message goes to VolleyLog
                            if (error != null && error.getMessage() != null) {
                                VolleyLog.wtf("%s", error.getMessage());
                            }
                            Logger.error("Error response, " + ((error != null) ? error.getMessage() : ""));
                            notifyWithoutPicture(context, builder, messageId);
                        }
                    });

                    imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            3,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.addToRequestQueue(imageRequest);
                } else {
                    // Icon and image: the image request starts only inside the icon's success
                    // callback, so if the icon fails, the picture is never fetched and the
                    // notification is posted without either.
                    RequestManager queue = RequestManager.getInstance(context);
                    ImageRequest imageRequest = new ImageRequest(data.get("icon"), new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(final Bitmap bitmap) {
                            // the icon is loaded first, then the big picture
                            if (bitmap != null) {
                                // The inner request has its own local queue and imageRequest,
                                // which shadow the outer ones. bitmap is final so the inner
                                // callbacks can still use the icon.
                                RequestManager queue = RequestManager.getInstance(context);
                                ImageRequest imageRequest = new ImageRequest(data.get("image"), new Response.Listener<Bitmap>() {
                                    @Override
                                    public void onResponse(Bitmap response) {
                                        if (response != null) {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                                Notification.BigPictureStyle style = new Notification.BigPictureStyle()
                                                        .bigPicture(response)
                                                        .setBigContentTitle(data.get("title"))
                                                        .setSummaryText(data.get("body"));

                                                // The icon from the first download and the picture
                                                // from the second are applied together, only once
                                                // both have arrived.
                                                builder.setLargeIcon(bitmap);
                                                builder.setStyle(style);
                                                builder.setSmallIcon(R.drawable.notif_icon);
                                                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                                                builder.setLights(Color.BLUE, 1000, 300);
                                                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                                                assert notificationManager != null;
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                                    notificationManager.notify(messageId, 0, builder.getNotification());
                                                } else {
                                                    notificationManager.notify(messageId, 0, builder.build());
                                                }
                                            }
                                        }

                                    }
                                }
                                        , 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                                    public void onErrorResponse(VolleyError error) {
                                        // only an error with a message goes to VolleyLog
                                        if (error != null && error.getMessage() != null) {
                                            VolleyLog.wtf("%s", error.getMessage());
                                        }
                                        Logger.error("Error response, " + ((error != null) ? error.getMessage() : ""));
                                        // The icon download already succeeded, so the icon is kept
                                        // as the large icon when posting without the picture.
                                        builder.setLargeIcon(bitmap);
                                        notifyWithoutPicture(context, builder, messageId);
                                    }
                                });

                                imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                                        10000,
                                        3,
                                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                                queue.addToRequestQueue(imageRequest);
                            }

                        }
                    }
                            , 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                        public void onErrorResponse(VolleyError error) {
                            // only an error with a message goes to VolleyLog
                            if (error != null && error.getMessage() != null) {
                                VolleyLog.wtf("%s", error.getMessage());
                            }
                            Logger.error("Error response, " + ((error != null) ? error.getMessage() : ""));
                            notifyWithoutPicture(context, builder, messageId);
                        }
                    });

                    imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                            10000,
                            3,
                            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    queue.addToRequestQueue(imageRequest);
                }
            }
        } else {
            // Before API 16 only the icon key matters, and any image URL is ignored. The icon is
            // handled as in the icon-only branch above, with the same size, crop and retry
            // settings.
            if (data.get("icon") != null) {
                RequestManager queue = RequestManager.getInstance(context);
                ImageRequest imageRequest = new ImageRequest(data.get("icon"), new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        if (response != null) {
                            builder.setLargeIcon(response);
                            builder.setSmallIcon(R.drawable.notif_icon);
                            builder.setDefaults(Notification.DEFAULT_VIBRATE);
                            builder.setLights(Color.BLUE, 1000, 300);
                            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            assert notificationManager != null;
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                notificationManager.notify(messageId, 0, builder.getNotification());
                            } else {
                                notificationManager.notify(messageId, 0, builder.build());
                            }
                        }

                    }
                }
                        , 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // only an error with a message goes to VolleyLog
                        if (error != null && error.getMessage() != null) {
                            VolleyLog.wtf("%s", error.getMessage());
                        }
                        Logger.error("Error response, " + ((error != null) ? error.getMessage() : ""));
                        notifyWithoutPicture(context, builder, messageId);
                    }
                });

                imageRequest.setRetryPolicy(new DefaultRetryPolicy(
                        10000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                queue.addToRequestQueue(imageRequest);
            } else {
                // Without an icon URL, the notification is posted at once.
                builder.setSmallIcon(R.drawable.notif_icon);
                builder.setDefaults(Notification.DEFAULT_VIBRATE);
                builder.setLights(Color.BLUE, 1000, 300);
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                assert notificationManager != null;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    notificationManager.notify(messageId, 0, builder.getNotification());
                } else {
                    notificationManager.notify(messageId, 0, builder.build());
                }
            }
        }

    }

    /**
     * Posts the notification as it stands, for a picture download that failed.
     */
    private static void notifyWithoutPicture(Context context, Notification.Builder builder, String messageId) {
        // Applies the same small icon, vibration and light settings as the success paths. A large
        // icon already set by the caller, as after a good icon followed by a failed picture, stays
        // on the builder.
        builder.setSmallIcon(R.drawable.notif_icon);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setLights(Color.BLUE, 1000, 300);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag and id as the success paths, so this replaces any earlier posting for
        // the same message id.
        notificationManager.notify(messageId, 0, builder.build());
    }

    private static void resetSubscriptionStatus(Context context) {
        // The folder lives in the app's cache, which the system may clear.
        File dir = getRalterelFileDir(context);
        FileWriter writer = null;
        try {
            File entry = new File(dir, StorageKey.SUBSCRIPTION_STATUS_FILE_NAME.getValue());
            // FileWriter without append truncates the file, so afterwards it holds only "0".
            writer = new FileWriter(entry);
            writer.write("0");
            writer.flush();
            writer.close();
        } catch (IOException e) {
            // Failures are only printed, and handleNewToken still goes on to update the token.
            e.printStackTrace();
        }
    }

    /**
     * Returns the website info file's lines in order, creating the file empty when it is missing.
     */
    private static ArrayList<String> readWebsiteInfo(Context context) {
        ArrayList<String> data = new ArrayList<>();
        File dir = getRalterelFileDir(context);

        try {
            File entry = new File(dir, StorageKey.WEBSITE_API_KEY_INFO_FILE_NAME.getValue());
            // A newly created file is empty, so the read finds no lines and falls into the
            // two-entry fallback below.
            if (!entry.exists()) {
                entry.createNewFile();
            }
            BufferedReader br = new BufferedReader(new FileReader(entry));
            String line;

            while ((line = br.readLine()) != null) {
                data.add(line);
            }
            br.close();

            // Fewer than two lines are replaced by the pair "0" and null. A file with the single
            // line "abc" yields ["0", null], while three lines come back unchanged as three
            // entries.
            if (data.size() < 2) {
                data.clear();
                data.add("0");
                data.add(null);
            }

            return data;

        } catch (IOException e) {
            // On an IO error the list holds whatever lines were read before it, possibly none, and
            // is returned without the fallback.
            e.printStackTrace();
        }
        return data;
    }

    private static File getRalterelFileDir(Context context) {
        // This single folder under the cache dir is shared by the subscription status file and the
        // website info file.
        File dir = new File(context.getCacheDir(), "ralterelFileDir");
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * onclickAction and finalAddress come straight from the data map for the body, so they may be
     * null there.
     */
    private static PendingIntent createPendingIntent(Context context, String onclickAction, int id, String finalAddress, String notificationContent, String messageId, String clickType, int btnId) {
        // Click data is delivered to RalterelNotificationIntentService. website_info is read from disk each time
        // an intent is built, once for the body and once per button.
        Intent intent = new Intent(context, RalterelNotificationIntentService.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("onclick_action", onclickAction);
        intent.putExtra("final_address", finalAddress);
        // notification_id goes in as an int, already parsed by the caller.
        intent.putExtra("notification_id", id);
        // The ArrayList is stored as a Serializable extra, so the null entry from the fallback
        // travels with it.
        intent.putExtra("website_info", readWebsiteInfo(context));
        intent.putExtra("notification_content", notificationContent);
        intent.putExtra("click_type", clickType);
        // Only positive ids get button_id: the body passes -1, and a button without btn_id passes
        // 0, so neither carries the extra.
        if (btnId > 0)
            intent.putExtra("button_id", btnId);
        //generate random int for each notification!
        int requestCode = new Random().nextInt(543254);
        // Intents that differ only in extras match the same PendingIntent, so the random request
        // code in [0, 543254) keeps body and button intents from replacing one another.
        // FLAG_ONE_SHOT lets each one be sent only once.
        return PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
    }
}
