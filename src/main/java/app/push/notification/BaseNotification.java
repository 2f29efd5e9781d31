/*
 * Turns a push payload map into a system notification. buildNotification picks a channel, attaches
 * a body-click intent, a dismiss broadcast and one action per valid button entry, may wake the
 * screen, and then hands the builder to the subclass through applyStyle. The subclass decides when
 * show() posts it: at once, or after image downloads finish. buildNotification must run before
 * show(), because builder stays null until then. Each click intent, for the body or a button,
 * targets the same notification intent service with the same payload fields plus a click type.
 */
package app.push.notification;

import app.push.core.AppUtils;
import app.push.core.net.request.ClickType;
import app.net.request.Logger;
import app.notification.NotificationBuilderFactory;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class that builds a push notification and shows it.
 */
public abstract class BaseNotification {
    /**
     * notification_id must hold a decimal int, because both buildNotification and
     * createClickIntent parse it.
     */
    public final Map<String, String> data;
    public final Context context;
    public final String appToken;
    /**
     * It is public and non-final, so another factory can be set before buildNotification, which is
     * the only place that reads it.
     */
    public NotificationBuilderFactory builderFactory;
    /**
     * Null until buildNotification assigns it; show() and the image listeners dereference it.
     */
    public Notification.Builder builder;

    public BaseNotification(Context context, Map<String, String> data, String appToken) {
        this.context = context;
        this.data = data;
        this.appToken = appToken;
        this.builderFactory = new NotificationBuilderFactory();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void buildNotification() {
        // An explicit channel wins. Otherwise priority "low" in any case, for example "LOW", gives
        // the low channel, and a missing or other value gives the high one.
        String channel = data.get("channel");
        if (channel == null) {
            String priority = data.get("priority");
            if (priority != null && priority.equalsIgnoreCase("Low")) {
                channel = "Ralterel_low_priority";
            } else {
                channel = "Ralterel_high_priority";
            }
        }

        builder = builderFactory.createNotificationBuilder(context, channel);

        // A body click carries button id -1 and the raw "json" payload, while buttons pass null.
        builder.setContentIntent(createClickIntent(ClickType.ORIGINAL_CLICK_TYPE.value,
                -1, data.get("json")));

        // A missing or non-numeric id throws NumberFormatException out of buildNotification before
        // buttons or style are applied.
        int notificationId = Integer.parseInt(data.get("notification_id"));
        Intent deleteIntent = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
        deleteIntent.putExtra("notification_id", notificationId);
        // The notification id is the request code, and FLAG_CANCEL_CURRENT replaces an older
        // matching PendingIntent so the newest extra is delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, deleteIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(pendingIntent);


        // Adding buttons
        try {
            // A missing or malformed "buttons" value ends up in the outer catch, so the
            // notification is posted without buttons.
            JSONArray buttons = new JSONArray(data.get("buttons"));
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.getJSONObject(i);
                // Only JSONException is caught per button. For example, with three buttons where
                // the second has id "x", the first is added, parseInt throws, the outer catch ends
                // the loop, and the third is dropped.
                try {
                    String buttonId = button.getString("id");
                    String buttonTitle = button.getString("title");
                    String buttonIconNumber = button.getString("icon_number");

                    int icon = AppUtils.convertIcon(Integer.parseInt(buttonIconNumber));
                    PendingIntent buttonPendingIntent = createClickIntent(ClickType.BUTTON_CLICK_TYPE.value,
                            Integer.parseInt(buttonId), null);
                    Notification.Action buttonAction =
                            new Notification.Action(icon, buttonTitle, buttonPendingIntent);
                    builder.addAction(buttonAction);
                    Logger.log("NotificationHandler", "adding button");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        // Only when the screen is off: the full lock turns the screen on, and the partial lock
        // keeps the CPU running.
        if (!isScreenOn) {
            PowerManager.WakeLock wakeLock =
                    powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.ON_AFTER_RELEASE,
                            "ralterel::wakelog");
            // The timed acquire releases the lock by itself after 10 seconds.
            wakeLock.acquire(10000);

            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ralterel::wakelog");
            wakeLock.acquire(10000);
        }

        // Called last so subclasses see channel, intents and actions already set.
        applyStyle(builder);
    }

    public abstract void applyStyle(Notification.Builder builder);

    public void show() {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tagged with the app token the click intents carry as the message id, so each message
        // keeps its own notification.
        notificationManager.notify(appToken, /*NotificationId*/0, builder.build());
    }

    public final PendingIntent createClickIntent(@NonNull String clickType, int buttonId, @Nullable String pushJson) {
        String message = data.get("notification_content");
        if (message == null) {
            message = "";
        }

        Intent serviceIntent = RalterelNotificationIntentService.createServiceIntent(
                context, data.get("onclick_action"), Integer.valueOf(data.get("notification_id")),
                getWebsiteInfo(), data.get("url"), message, appToken, clickType, buttonId, pushJson
        );
        // Extras are not compared when PendingIntents are matched, so distinct random codes in [0,
        // 543254) keep the body and button intents apart, and FLAG_ONE_SHOT lets each fire once.
        int requestCode = new Random().nextInt(543254);
        return PendingIntent.getService(context,
                requestCode,
                serviceIntent, PendingIntent.FLAG_ONE_SHOT);
    }


    /**
     * Order matters: index 0 holds the device info key as text, index 1 the app token read through
     * AppUtils rather than the appToken field.
     */
    private ArrayList<String> getWebsiteInfo() {
        ArrayList<String> websiteInfo = new ArrayList<>();
        websiteInfo.add(String.valueOf(AppUtils.deviceInfoKey));
        websiteInfo.add(AppUtils.getAppToken(context));
        return websiteInfo;
    }

}
