/*
 * First step of the icon-plus-image chain: on a non-null icon it sets the large icon, then hands
 * the same builder to NotificationUtils.loadBigPicture, which downloads the image and posts.
 */
package app.push.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class ImageLoadListener implements Response.Listener<Bitmap> {
    /**
     * body, title and imageUrl are kept only to start that second download; they reach
     * loadBigPicture unchanged.
     */
    public final String body;
    public final String title;
    public final String imageUrl;
    public final Context context;
    public final NotificationCompat.Builder builder;
    public final NotificationUtils notifier;
    public final String tag;

    public ImageLoadListener(NotificationUtils notifier, NotificationCompat.Builder builder, Context context, String imageUrl, String title, String body, String tag) {
        this.notifier = notifier;
        this.builder = builder;
        this.context = context;
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
        this.tag = tag;
    }

    @Override
    public void onResponse(Bitmap largeIcon) {
        // A null icon stops the chain, so neither the image request nor the notification happens.
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
            notifier.loadBigPicture(this.context, this.builder, this.imageUrl, this.title, this.body, this.tag);
        }
    }
}
