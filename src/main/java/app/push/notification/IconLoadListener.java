/*
 * Receives the downloaded icon for a notification that has an icon but no image, sets it as the
 * large icon on the shared builder, and posts it under the tag.
 */
package app.push.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class IconLoadListener implements Response.Listener<Bitmap> {
    public final Context context;
    public final NotificationCompat.Builder builder;
    public final String tag;
    public final NotificationUtils notifier;

    public IconLoadListener(NotificationUtils notifier, NotificationCompat.Builder builder, Context context, String tag) {
        this.notifier = notifier;
        this.builder = builder;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onResponse(Bitmap largeIcon) {
        // A null bitmap posts nothing, so that notification is never shown; download failures go
        // to the separate error listener instead.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
            notifier.postNotification(context, builder, tag);
        }
    }
}
