/*
 * Success callback for the icon request when both an icon and a big image are given. It sets the
 * icon, then starts the big-image download on the same builder. The fields hold everything that
 * second request and the final post need.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class LargeIconResponseListener implements Response.Listener<Bitmap> {

    public final NotificationCompat.Builder builder;
    public final Context context;
    public final String imageUrl;
    public final String title;
    public final String body;
    public final String jsonData;
    public final NotificationUtils utils;

    public LargeIconResponseListener(NotificationUtils utils, NotificationCompat.Builder builder, Context context, String imageUrl, String title, String body, String jsonData) {
        this.utils = utils;
        this.builder = builder;
        this.context = context;
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
        this.jsonData = jsonData;
    }

    @Override
    public void onResponse(Bitmap bitmap) {
        // A null bitmap stops the chain here: no big image is fetched and nothing is posted.
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);

            // The static helper only forwards to utils.showBigPictureNotification, so the builder
            // that now carries the icon also gets the BigPictureStyle.
            NotificationUtils.showBigPictureFor(this.utils, this.context, this.builder, this.imageUrl, this.title, this.body, this.jsonData);

        }
    }
}
