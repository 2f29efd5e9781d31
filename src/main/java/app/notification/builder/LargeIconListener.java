package app.notification.builder;

import android.graphics.Bitmap;

import com.android.volley.Response;

/**
 * The notification is posted here once the large icon arrives (LargeIconErrorListener posts it
 * when the download fails).
 */
public class LargeIconListener implements Response.Listener<Bitmap> {

    public final LargeIconNotification notification;

    public LargeIconListener(LargeIconNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onResponse(Bitmap response) {
        // With a null bitmap, nothing is posted.
        if (response != null) {
            notification.builder.setLargeIcon(response);
            notification.show();
        }
    }
}
