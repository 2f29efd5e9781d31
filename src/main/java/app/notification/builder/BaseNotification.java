/*
 * Turns a push payload map into a posted notification. prepare picks the channel and priority from
 * "priority", then attaches a tap intent, a delete broadcast and one action per valid "buttons"
 * entry. It then hands the builder to the subclass's customize, which sets content and calls show,
 * either at once or from a download callback. If the screen is off, timed wake locks are taken
 * after customize returns.
 */
package app.notification.builder;

import app.sdk.core.AppUtils;
import app.net.request.StorageKey;
import app.notification.NotificationBuilderFactory;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for push notifications built from a string payload map. prepare sets the channel,
 * priority, intents and buttons, then subclasses fill in content and post in customize.
 */
public abstract class BaseNotification {
    public final Context context;
    public final Map<String, String> data;
    public final String sdkToken;
    public NotificationBuilderFactory channelHelper;
    /**
     * Null until prepare runs; customize and the image listeners keep writing to this same builder
     * until show builds it.
     */
    public NotificationCompat.Builder builder;

    public BaseNotification(Context context, Map<String, String> data, String sdkToken) {
        this.context = context;
        this.data = data;
        this.sdkToken = sdkToken;
        channelHelper = new NotificationBuilderFactory();
    }

    public abstract void customize(NotificationCompat.Builder builder);

    /**
     * Order: the builder is created, priority, defaults, intents and buttons are set, and then
     * customize runs, so whatever a subclass posts from it carries them.
     */
    public void prepare(){
        // Only "Low", in any case, selects the low channel; a missing key or any other value, e.g.
        // "normal", selects high.
        String channelId;
        if (data.get("priority") != null && data.get("priority").equalsIgnoreCase("Low"))
            channelId = "Ralterel_low_priority";
        else
            channelId = "Ralterel_high_priority";
        builder = channelHelper.createCompatBuilder(context, channelId);

        // Same test with the constant first, so a null value counts as not Low: "low" gives
        // PRIORITY_DEFAULT, anything else PRIORITY_HIGH.
        builder.setPriority("Low".equalsIgnoreCase(data.get("priority")) ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_HIGH);

        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        // A plain tap carries button id -1 and the raw "json" payload; the button intents below
        // pass their own id and no payload.
        builder.setContentIntent(createPendingIntent(StorageKey.ORIGINAL_CLICK_TYPE.value, -1 , data.get("json")));

        // notification_id must be a decimal int; otherwise parseInt throws out of prepare before
        // customize runs, and nothing is posted.
        int notificationId = Integer.parseInt(data.get("notification_id"));
        Intent intentDelete = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
        intentDelete.putExtra("notification_id", notificationId);
        // The notification id is the request code, so each id has its own delete intent;
        // FLAG_CANCEL_CURRENT replaces an older one with the same id.
        PendingIntent pendingIntentDelete = PendingIntent.getBroadcast(context, notificationId, intentDelete, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingIntentDelete);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                // A missing or malformed "buttons" value throws here, and the outer catch leaves
                // the notification with no buttons.
                JSONArray buttons = new JSONArray(data.get("buttons"));
                for (int i = 0; i < buttons.length(); i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    // A JSONException skips only this entry, but a non-numeric id or icon_number
                    // throws NumberFormatException to the outer catch and ends the loop: for ids
                    // "1", "x", "3", only button 1 is added.
                    try {
                        String id = button.getString("id");
                        String title = button.getString("title");
                        @DrawableRes int icon = AppUtils.getIconResource(Integer.parseInt(button.getString("icon_number")));
                        PendingIntent action = this.createPendingIntent(StorageKey.BUTTON_CLICK_TYPE.value, Integer.parseInt(id), null);
                        builder.addAction(new NotificationCompat.Action(icon, title, action));
                    } catch (JSONException e) {
                        continue;
                    }
                }
            } catch (Exception e) {
                // any other failure stops adding the remaining buttons
            }
        }
        this.customize(builder);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (!pm.isScreenOn()) {
            // turn the screen on for ten seconds
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "pushsdk::wakelog");
            wakeLock.acquire(10000);
            // Both locks use a timed acquire, so each releases itself after 10000 ms; this one
            // keeps the CPU running.
            PowerManager.WakeLock cpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pushsdk::wakelog");
            cpuWakeLock.acquire(10000);
        }
    }

    public void show() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged with the message's token (the click service cancels a button's notification by
        // that tag and id 0), so each message keeps its own notification.
        notificationManager.notify(sdkToken, 0, builder.build());
    }

    public final PendingIntent createPendingIntent(@NonNull String clickType ,int buttonId, @Nullable String fullPayload) {
        String notificationContent = data.get("notification_content");
        if (notificationContent == null) notificationContent = "";
        ArrayList<String> websiteInfo = new ArrayList<>();
        websiteInfo.add(String.valueOf(AppUtils.websiteId));
        websiteInfo.add(AppUtils.getApiKey(context));
        Intent intent = RalterelNotificationIntentService.createIntent(context, data.get("onclick_action"),
                Integer.valueOf(data.get("notification_id")),
                websiteInfo, data.get("url"), notificationContent, sdkToken, clickType, buttonId, fullPayload);


        Random random = new Random();
        // A random request code from 0 to 543253 gives each call its own PendingIntent rather than
        // matching an earlier one with an equal Intent; FLAG_ONE_SHOT lets each be sent only once.
        int randomRequestCode = random.nextInt(543254);
        return PendingIntent.getService(context, randomRequestCode, intent, PendingIntent.FLAG_ONE_SHOT);
    }
}
