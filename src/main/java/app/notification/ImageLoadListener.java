/*
 * Volley success callback for the icon-only ImageRequest that NotificationUtils.showNotification
 * builds. It sets the bitmap as the large icon, then posts through notifyBuilder with tag as the
 * notification tag.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class ImageLoadListener implements Response.Listener<Bitmap> {

    public final NotificationCompat.Builder builder;
    public final Context context;
    public final String tag;
    public final NotificationUtils utils;

    public ImageLoadListener(NotificationUtils utils, NotificationCompat.Builder builder, Context context, String tag) {
        this.utils = utils;
        this.builder = builder;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        // On a null bitmap this listener posts nothing, and the paired error listener is not
        // called.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
            this.utils.notifyBuilder(context, builder, tag);
        }
    }
}
