/*
 * Serves as the error listener for the icon request that NotificationUtils makes when a message
 * has both an icon and an image.
 */
package app.push.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Logs a failed icon download when an image was also requested, and posts the notification
 * without either.
 */
public class ImageErrorListener implements Response.ErrorListener {
    public final Context context;
    public final NotificationCompat.Builder builder;
    public final NotificationUtils notifier;
    public final String tag;

    public ImageErrorListener(NotificationUtils notifier, NotificationCompat.Builder builder, Context context, String tag) {
        this.notifier = notifier;
        this.builder = builder;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf("%s", error.getMessage());
        // The big picture is only requested after the icon loads, so an icon failure skips the
        // image download and posts the builder as it stands, under the same tag.
        notifier.postNotification(context, builder, tag);
    }
}
