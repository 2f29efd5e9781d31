/*
 * Builds and posts push notifications from a Firebase data map. showNotification reads the map and
 * fills one NotificationCompat.Builder with text, a priority channel, tap and delete intents and
 * action buttons, and it may also wake the screen. It then picks one of four image paths.
 * Downloads are Volley ImageRequests on RequestManager's queue, and their listeners keep mutating
 * the same builder before calling back into postNotification, which sets the small icon and
 * notifies. isSdkMessage is a separate check of a message's api_key against the stored key.
 */
package app.push.notification;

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
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import app.push.sdk.ClientData;
import app.push.sdk.base.util.Constants;
import app.push.sdk.base.util.Logger;
import app.push.sdk.base.util.RequestManager;

import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {

    /**
     * notification_id, url, onclick_action, title, body and priority are required. The asserts
     * only fire when assertions are enabled; otherwise a missing notification_id fails in
     * Integer.parseInt with NumberFormatException, and a missing priority fails with
     * NullPointerException at the channel choice.
     */
    public void showNotification(@NonNull Context context, @NonNull Map<String, String> data, @NonNull String tag) {

        String notificationIdStr = data.get("notification_id");
        String url = data.get("url");
        String onClickAction = data.get("onclick_action");
        String notificationContentStr = data.get("notification_content");
        String priority = data.get("priority");

        Logger.debug("NotificationUtils", data.toString());

        // A missing notification_content becomes "", so createIntent never receives null for it.
        notificationContentStr = notificationContentStr != null ? notificationContentStr : "";
        assert onClickAction != null;
        assert notificationIdStr != null;
        assert url != null;
        // A non-numeric id such as "12a" throws NumberFormatException here. The same string is
        // parsed again for the delete request code and for each button.
        int notificationId = Integer.parseInt(notificationIdStr);
        // A tap on the notification body is marked with ORIGINAL_CLICK_TYPE and button id -1.
        // Button taps are marked with BUTTON_CLICK_TYPE and the button's own id.
        String clickType = Constants.ORIGINAL_CLICK_TYPE.value;
        int buttonId = -1;
        String json = data.get("json");

        // createIntent receives this list positionally: the client id first, the api key second.
        ArrayList<String> extraData = new ArrayList<>();
        extraData.add(String.valueOf(ClientData.getClientId()));
        extraData.add(ClientData.getApiKey(context));

        Intent tapIntent = RalterelNotificationIntentService.createIntent(
                context,
                onClickAction,
                notificationId,
                extraData,
                url,
                notificationContentStr,
                tag,
                clickType,
                buttonId,
                json
        );

        PendingIntent pendingIntent;
        // Extras are not part of PendingIntent matching, so a fixed request code could reuse an
        // earlier notification's tap intent. A random code in 0..543253 makes such a collision
        // unlikely, though still possible; FLAG_ONE_SHOT lets the intent fire once.
        pendingIntent = PendingIntent.getService(context,
                new Random().nextInt(543254),
                tapIntent,
                PendingIntent.FLAG_ONE_SHOT);

        String title = data.get("title");
        String body = data.get("body");
        assert title != null;
        assert body != null;
        assert priority != null;

        NotificationCompat.Builder builder;
        String channelId;

        // The match is case-insensitive, so "high" or "HIGH" select the high channel. Every other
        // value, including "Low", goes to the low-priority channel.
        if (priority.equalsIgnoreCase("High")) {
            channelId = "Ralterel_high_priority";
        } else {
            channelId = "Ralterel_low_priority";
        }

        builder = new NotificationCompat.Builder(context, channelId);
        builder
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);


        // A body of 50 or more characters gets BigTextStyle; a 49-character body keeps the default
        // style. A big picture loaded later replaces this style, because the builder holds only
        // one style.
        if (body.length() >= 50) {
            String TAG = "NotificationUtils";
            Logger.debug(TAG, "big text");
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle()
                    .setBigContentTitle(title));
        }


        // Only "High" and "Low" set a priority; any other value keeps the builder's default. On
        // Android 8 and later the channel's importance governs instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (priority.equalsIgnoreCase("High")) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else if (priority.equalsIgnoreCase("Low")) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        // Broadcast when the notification is dismissed by the user.
        int requestCode = Integer.parseInt(notificationIdStr);
        // The notification id is the request code, and FLAG_CANCEL_CURRENT replaces an existing
        // intent for that id. A second notification with id 7 therefore gets a fresh delete intent
        // carrying its own extras.
        Intent on_deleted_intent = new Intent("com.ralterel.sdk.receiver.NOTIFICATION_DELETED");
        on_deleted_intent.putExtra("notification_id", requestCode);
        PendingIntent onDeletePendingIntent =
                PendingIntent.getBroadcast(context, requestCode, on_deleted_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setDeleteIntent(onDeletePendingIntent);

        String lightUpScreen = data.get("light_up_screen");

        // Only a case-insensitive "true" lights the screen, and only while the screen is off. Both
        // wake locks use a 10000 ms timeout, so they release themselves after ten seconds without
        // an explicit release.
        if (lightUpScreen != null && lightUpScreen.equalsIgnoreCase("true")) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = pm.isScreenOn();

            if (!isScreenOn) {
                PowerManager.WakeLock lock;

                lock = pm.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                        "ralterel::wakelog");
                lock.acquire(10000L);

                PowerManager.WakeLock partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "ralterel::wakelog");
                partialWakeLock.acquire(10000L);
            }
        }

        // Buttons need API 20 or higher, matching the RequiresApi on addButton; older devices get
        // no buttons.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                String buttons = data.get("buttons");
                // A missing or malformed buttons value lands in the catch, and the notification goes
                // out without buttons. A bad entry partway through the array skips the remaining
                // entries.
                JSONArray array = new JSONArray(buttons);
                for (int i = 0; i < array.length(); i++) {

                    JSONObject object = array.getJSONObject(i);
                    addButton(context, builder, Integer.parseInt(notificationIdStr), tag, object);
                }
            } catch (JSONException | NullPointerException e) {
                Logger.debug("NotificationUtils", "Notification has no buttons");
            }
        }

        String image;
        String icon;

        icon = data.get("icon");
        image = data.get("image");


        // Four paths. No icon and no image posts at once. Image only posts after the big picture
        // loads. Icon only posts after the icon loads. Both loads the icon, then the image, then
        // posts. A null download leaves the notification unposted; a failed one posts it without
        // that picture.
        if (icon == null) {
            if (image != null) {
                loadBigPicture(context, builder, image, title, body, tag);
            } else {
                postNotification(context, builder, tag);
            }
            return;
        }

        if (image == null) {
            // Caps the decoded bitmap at 1200 by 1200 with CENTER_CROP. The error listener
            // receives only this NotificationUtils, not the builder or the tag.
            ImageRequest request = new ImageRequest(icon,
                    new IconLoadListener(this, builder, context, tag),
                    1200, 1200,
                    ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                    new IconErrorListener(this));

            RequestManager.getInstance(context).addToRequestQueue(request);
        } else {


            // These map lookups return the same values as the icon, image, title and body locals
            // above. The icon's success starts the image download through ImageLoadListener.
            ImageRequest request = new ImageRequest(data.get("icon"),
                    new ImageLoadListener(this, builder, context, data.get("image"), data.get("title"), data.get("body"), tag),
                    1200, 1200,
                    ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                    new ImageErrorListener(this, builder, context, tag));
            RequestManager.getInstance(context).addToRequestQueue(request);
        }

    }

    /**
     * All ten keys must be present, because getString throws JSONException on a missing one; that
     * exception is caught here, so only this button is dropped. A non-numeric id throws
     * NumberFormatException, which neither this catch nor the one in showNotification handles.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    public void addButton(Context context, NotificationCompat.Builder builder,
                          int notificationId, String tag, JSONObject button) {
        NotificationCompat.Action action;


        try {
            String id = button.getString("id");
            String button_id = button.getString("button_id");
            String notification_report_id = button.getString("notification_report_id");
            String utm = button.getString("utm");
            String uuid = button.getString("uuid");
            String url = button.getString("url");
            String title = button.getString("title");
            String content = button.getString("content");
            String onclickAction = button.getString("onclick_action");
            String complete_url = button.getString("complete_url");


            String clickType = Constants.BUTTON_CLICK_TYPE.value;
            int buttonId = Integer.parseInt(id);

            int drawable_id = R.drawable.notif_btn_icon_default;
            // The switch is on the constant 0, which matches none of cases 1 to 11, so every
            // button gets notif_btn_icon_default.
            switch (0) {
                case 1:
                    drawable_id = R.drawable.notif_btn_icon_1;
                    break;
                case 2:
                    drawable_id = R.drawable.notif_btn_icon_2;
                    break;
                case 3:
                    drawable_id = R.drawable.notif_btn_icon_3;
                    break;
                case 4:
                    drawable_id = R.drawable.notif_btn_icon_4;
                    break;
                case 5:
                    drawable_id = R.drawable.notif_btn_icon_5;
                    break;
                case 6:
                    drawable_id = R.drawable.notif_btn_icon_6;
                    break;
                case 7:
                    drawable_id = R.drawable.notif_btn_icon_7;
                    break;
                case 8:
                    drawable_id = R.drawable.notif_btn_icon_8;
                    break;
                case 9:
                    drawable_id = R.drawable.notif_btn_icon_9;
                    break;
                case 10:
                    drawable_id = R.drawable.notif_btn_icon_10;
                    break;
                case 11:
                    drawable_id = R.drawable.notif_btn_icon_11;
                    break;
            }


            // Only the title and the drawable reach the action, and its PendingIntent argument is
            // null.
            action = new NotificationCompat.Action(drawable_id, title, null);
            builder.addAction(action);

        } catch (JSONException e) {
            Logger.debug("NotificationUtils", "button signature is wrong");
        }

    }

    /**
     * Called last on every posting path, after all listeners have finished with the builder. The
     * small icon comes from RalterelClient.configuration when it is set, otherwise the SDK
     * default. Vibration and a blue light (1000 ms on, 300 ms off) are applied.
     */
    public void postNotification(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull String tag) {
        int smallIcon = RalterelClient.configuration == null ? R.drawable.ralterel_notification_icon
                : RalterelClient.configuration.getNotificationSmallIcon();
        builder.setSmallIcon(smallIcon);
        builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        builder.setLights(Color.BLUE, 1000, 300);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert notificationManager != null;
        // The id is always 0, so the tag alone tells notifications apart. Posting again under the
        // same tag replaces the earlier notification, and the notification_id from the data is not
        // used here.
        notificationManager.notify(tag, 0, builder.build());
    }

    /**
     * Returns true only when the message carries an api_key equal to the stored one. The stored
     * key is checked first, so before initialization every message is rejected, whatever it
     * carries.
     */
    public boolean isSdkMessage(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {

        String messageApiKey = remoteMessage.getData().get("api_key");
        String localApiKey = ClientData.getApiKey(context);

        String TAG = "NotificationUtils";
        if (localApiKey == null) {
            Logger.error(TAG, "You must call Ralterel.initialize() before using isRalterelMessage method");
            return false;
        }
        if (messageApiKey == null) {
            Logger.error(TAG, "Provide api_key from message is null, contact support!");
            return false;

        } else if (!messageApiKey.equals(localApiKey)) {
            Logger.error(TAG, "Provide api_key from message is not equal to localApiKey.");
            return false;
        }
        return true;
    }

    /**
     * Downloads url and posts the notification with it as a big picture, with title as the
     * expanded title and body as the summary. Nothing is posted when the bitmap is null or the
     * device is below API 16; a failed download posts the notification without it.
     */
    public final void loadBigPicture(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull String url, @NonNull String title, @NonNull String body, @NonNull String tag) {
        Response.Listener<Bitmap> listener = new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap image) {
                // On API 16 and above, a non-null image becomes the big picture, the title becomes
                // the expanded title and the body becomes the summary.
                if (image != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .bigPicture(image)
                            .setBigContentTitle(title)
                            .setSummaryText(body);
                    // Replaces any BigTextStyle set in showNotification. A large icon set earlier
                    // by ImageLoadListener stays on the builder.
                    builder.setStyle(bigPictureStyle);
                    postNotification(context, builder, tag);
                }
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.wtf("%s", error.getMessage());
                Logger.log("NotificationUtils", "Failed to load notification image", "W");
                // A failed image still posts, with whatever the builder already holds, including a
                // large icon from the icon step.
                postNotification(context, builder, tag);
            }
        };

        // Uses the same 1200 by 1200 CENTER_CROP ARGB_8888 decode as the icon requests in
        // showNotification.
        ImageRequest request = new ImageRequest(url, listener, 1200, 1200,
                ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, errorListener);
        RequestManager.getInstance(context).addToRequestQueue(request);
    }
}
