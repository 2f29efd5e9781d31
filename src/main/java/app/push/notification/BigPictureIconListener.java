/*
 * Receives the icon bitmap for a BigPictureNotification, sets it as the large icon, and starts the
 * big picture download. A null bitmap ends the chain, so nothing is shown.
 */
package app.push.notification;

import android.graphics.Bitmap;

import com.android.volley.Response;

public class BigPictureIconListener implements Response.Listener<Bitmap> {
    public final BigPictureNotification notification;

    public BigPictureIconListener(BigPictureNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onResponse(Bitmap response) {
        if (response != null) {
            notification.builder.setLargeIcon(response);
            notification.loadBigPicture(response);
        }
    }
}
