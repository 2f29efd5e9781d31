/*
 * Turns a push message's data map into a posted notification. showNotification reads the fields,
 * builds click and delete intents, picks channel and priority, adds action buttons, may wake the
 * screen, and then takes one of four image paths. Those paths queue Volley ImageRequests whose
 * listener classes call back into notifyBuilder or showBigPictureNotification on this same
 * instance, so one builder is changed across several callbacks. createClickIntent serves both the
 * body tap and each button. isRalterelMessage is a separate check of the message's api_key against
 * the stored one.
 */
package app.notification;

import app.sdk.core.AppUtils;
import app.net.request.Logger;
import app.net.request.RequestManager;
import app.net.request.StorageKey;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;
import com.ralterel.sdk.R;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and posts push notifications from message data. Variants with images are posted once
 * Volley delivers the bitmap, or without it when the download fails.
 */
public class NotificationUtils {


    /**
     * Static entry point that LargeIconResponseListener uses to reach the instance method on a
     * given utils.
     */
    public static void showBigPictureFor(NotificationUtils utils, Context context, NotificationCompat.Builder builder, String imageUrl, String title, String body, String jsonData) {
        utils.showBigPictureNotification(context, builder, imageUrl, title, body, jsonData);
    }

    /**
     * Show notification.
     */
    public void showNotification(@NonNull Context context, @NonNull Map<String, String> data, @NonNull String jsonData) {
        String notificationId = data.get("notification_id");
        String finalAddress = data.get("url");
        final String onclickAction = data.get("onclick_action");
        String content = data.get("notification_content");
        String priority = data.get("priority");

        Logger.debug("NotificationUtils", data.toString());

        // createClickIntent takes content as non-null, so a missing value becomes the empty
        // string.
        if (content == null) {
            content = "";
        }

        // Java assertions are off unless enabled, so these lines do not stop a missing key. A
        // missing notification_id instead throws NumberFormatException in parseInt, and a missing
        // priority throws NullPointerException at equalsIgnoreCase.
        assert onclickAction != null;
        assert notificationId != null;
        assert finalAddress != null;

        // buttonId -1 and ORIGINAL_CLICK_TYPE mark a tap on the body. Only this intent carries the
        // raw "json" value, because buttons pass null.
        PendingIntent pendingIntent = createClickIntent(context, onclickAction, Integer.parseInt(notificationId), finalAddress, content, jsonData, StorageKey.ORIGINAL_CLICK_TYPE.value, -1, data.get("json"));

        String title = data.get("title");
        String body = data.get("body");

        assert title != null;
        assert body != null;
        assert priority != null;

        String notificationChannel = "Ralterel_high_priority";
        // Any value other than "High", ignoring case, picks the low channel. For example, "normal"
        // gives Ralterel_low_priority, so the initial value is always overwritten.
        if(priority.equalsIgnoreCase("High")){
            notificationChannel = "Ralterel_high_priority";
        }else{
            notificationChannel = "Ralterel_low_priority";
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);
        // A body of 50 or more characters gets BigTextStyle, and a 49-character body does not. A
        // big picture set later replaces this style.
        if (body.length() >= 50) {
            Logger.debug("NotificationUtils", "big text");
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title));
        }

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            // Only "High" and "Low" set a builder priority. A value like "normal" keeps the
            // builder default even though it was sent to the low channel.
            if (priority.equalsIgnoreCase("High")) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else if (priority.equalsIgnoreCase("Low")) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        int id = Integer.parseInt(notificationId);
        Intent intentOnDelete = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
        intentOnDelete.putExtra("notification_id", id);
        // The notification id is both the request code and an extra. FLAG_CANCEL_CURRENT replaces
        // an earlier delete intent with the same id, so its receiver gets the latest extras.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(context, id, intentOnDelete, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingDeleteIntent);

        String lightUpScreen = data.get("light_up_screen");
        // Only the text "true", in any case, turns this on.
        if (lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            if (!isScreenOn) {
                // Both locks are released by their 10000 ms timeout, not explicitly. The full lock
                // turns the screen on, and the partial lock keeps the CPU running for the same
                // time.
                final PowerManager.WakeLock wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "ralterel::wakelog");
                wakeLock.acquire(10000);
                PowerManager.WakeLock cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                cpuWakeLock.acquire(10000);
            }
        }

        // Buttons need API 20, matching addButton's @RequiresApi. Missing or malformed buttons JSON
        // is logged, and the notification shows without buttons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                // new JSONArray(null) throws NullPointerException, which is why that is caught
                // with a missing "buttons" key. Buttons are added in array order. A non-object
                // element throws JSONException here and stops the loop, but the buttons added
                // before it stay.
                JSONArray buttons = new JSONArray(data.get("buttons"));
                for (int positionIndex = 0; positionIndex < buttons.length(); positionIndex++) {
                    addButton(context, builder, Integer.parseInt(notificationId), jsonData, buttons.getJSONObject(positionIndex));
                }
            } catch (JSONException | NullPointerException ignored) {
                Logger.debug("NotificationUtils", "Notification has no buttons");
            }
        }

        // Both image paths pass jsonData as the tag that their listeners hand to notifyBuilder.
        String imageUrl = data.get("icon");
        String bigImageUrl = data.get("image");

        // There are four cases. With neither image, post now; with image only, fetch the big
        // picture; with icon only, fetch the icon; with both, fetch the icon then the big picture.
        // A failed download posts the notification without that picture.
        if (imageUrl == null) {
            if (bigImageUrl == null) {
                notifyBuilder(context, builder, jsonData);
            } else {
                showBigPictureNotification(context, builder, bigImageUrl, title, body, jsonData);
            }
        } else {
            if (bigImageUrl == null) {
                // Volley decodes the icon as ARGB_8888, scaled to fit within 1200 by 1200.
                ImageRequest request = new ImageRequest(imageUrl,
                        new ImageLoadListener(this, builder, context, jsonData),
                        1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new ImageErrorListener(this, builder, context, jsonData));
                RequestManager.getInstance(context).addToRequestQueue(request);
            } else {
                ImageRequest request = new ImageRequest(imageUrl,
                        new LargeIconResponseListener(this, builder, context, bigImageUrl, title, body, jsonData),
                        1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new LargeImageErrorListener(this, builder, context, jsonData));
                RequestManager.getInstance(context).addToRequestQueue(request);
            }
        }
    }

    /**
     * Add button to notification.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    public void addButton(Context context, NotificationCompat.Builder builder, int notificationId, String jsonData, JSONObject button) {
        try {

            // A missing id, title, icon_number, content, onclick_action or final_address throws
            // JSONException, which skips only this button. A non-numeric id or icon_number throws
            // NumberFormatException, which neither this method nor showNotification catches.
            String id = button.getString("id");
            String title = button.getString("title");
            int icon = AppUtils.getIconResource(Integer.parseInt(button.getString("icon_number")));
            String content = button.getString("content");


            // The button's parsed id and BUTTON_CLICK_TYPE set this intent apart from the body
            // tap, and no raw JSON is attached.
            PendingIntent pendingIntent = createClickIntent(context,
                    button.getString("onclick_action"),
                    notificationId,
                    button.getString("final_address"),
                    content,
                    jsonData,
                    StorageKey.BUTTON_CLICK_TYPE.value,
                    Integer.parseInt(id), null);

            builder.addAction(new NotificationCompat.Action(icon, title, pendingIntent));
        } catch (JSONException ignored) {
            Logger.debug("NotificationUtils", "button signature is wrong");
        }
    }

    /**
     * Show notification that is created.
     */
    public void notifyBuilder(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull String jsonData) {
        // Falls back to the bundled icon when RalterelClient.configuration is null.
        RalterelConfiguration configuration = RalterelClient.configuration;
        int notificationSmallIcon;
        if(configuration == null){
            notificationSmallIcon = R.drawable.ralterel_notification_icon;
        }else{
            notificationSmallIcon = configuration.getNotificationSmallIcon();
        }
        // Every path in this class posts through here, so the small icon, vibration and lights are
        // applied just before the builder is built.
        builder.setSmallIcon(notificationSmallIcon);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);

        // Blue light on for 1000 ms and off for 300 ms.
        builder.setLights(Color.BLUE, 1000, 300);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert manager != null;

        // The tag is jsonData and the id is always 0. A later message with identical jsonData
        // therefore replaces the earlier notification instead of adding a second one.
        manager.notify(jsonData, 0, builder.build());
    }

    /**
     * Ensure that provided remote message is Ralterel or not.
     */
    public boolean isRalterelMessage(@NonNull Context context, @NonNull RemoteMessage message) {
        // Returns true only when a local key exists, the message has a key, and the two are equal.
        // The order of the checks decides which reason is logged, so a missing local key is
        // reported even if the message key is also missing.
        String apiKey = message.getData().get("api_key");
        String localApiKey = AppUtils.getApiKey(context);

        if (localApiKey == null) {
            Logger.error("NotificationUtils", "You must call Ralterel.initialize() before using isRalterelMessage method");
            return false;
        } else if (apiKey == null) {
            Logger.error("NotificationUtils", "Provide api_key from message is null, contact support!");
            return false;
        } else if (!apiKey.equals(localApiKey)) {
            Logger.error("NotificationUtils", "Provide api_key from message is not equal to localApiKey.");
            return false;
        }
        return true;
    }

    public final PendingIntent createClickIntent(@NonNull Context context, @NonNull String onclickAction, int notificationId, @NonNull String finalAddress, @NonNull String content, @NonNull String jsonData, @NonNull String clickType, int buttonId, @Nullable String rawJson) {
        // The extras list holds the website id first, then the stored API key.
        List<String> extraData = new ArrayList<>();

        extraData.add(String.valueOf(AppUtils.websiteId));
        extraData.add(AppUtils.getApiKey(context));

        Intent intent = RalterelNotificationIntentService.createIntent(context, onclickAction, notificationId, extraData, finalAddress, content, jsonData, clickType, buttonId, rawJson);

        // A random request code in [0, 543254) keeps the PendingIntents of different notifications
        // and buttons apart, so each keeps its own extras. FLAG_ONE_SHOT lets each be sent once.
        return PendingIntent.getService(context, new Random().nextInt(543254), intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Fetches imageUrl and posts it with BigPictureStyle. Below API 16, or on a null image, nothing
     * is posted; a failed download posts the notification without it.
     */
    public final void showBigPictureNotification(@NonNull final Context context, @NonNull final NotificationCompat.Builder builder, @NonNull final String imageUrl, @NonNull final String title, @NonNull final String body, @NonNull final String jsonData) {

        ImageRequest imageRequest = new ImageRequest(imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        if (bitmap != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                                        .bigPicture(bitmap)
                                        .setBigContentTitle(title)
                                        .setSummaryText(body);
                                // This replaces any BigTextStyle that showNotification set for a
                                // long body.
                                builder.setStyle(style);
                                notifyBuilder(context, builder, jsonData);
                            }
                        }
                    }
                },
                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.wtf("%s", volleyError.getMessage());
                        Logger.log("NotificationUtils", "Failed to load notification image", "W");
                        // The builder is posted with whatever style it already had, for example
                        // BigTextStyle for a body of 50 or more characters.
                        notifyBuilder(context, builder, jsonData);
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(imageRequest);
    }

}
