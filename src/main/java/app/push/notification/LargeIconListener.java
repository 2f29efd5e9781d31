/*
 * Sets the downloaded bitmap as the large icon of an IconNotification and posts it. A null bitmap
 * means the notification is never shown.
 */
package app.push.notification;

import android.graphics.Bitmap;

import com.android.volley.Response;

public class LargeIconListener implements Response.Listener<Bitmap> {
    public final IconNotification notification;

    public LargeIconListener(IconNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onResponse(Bitmap response) {
        if (response != null) {
            notification.builder.setLargeIcon(response);
            notification.show();
        }
    }
}
