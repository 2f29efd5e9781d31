/*
 * Volley success callback for the icon: a non-null bitmap becomes the large icon and is passed on
 * to loadBigPicture, which then downloads the big picture.
 */
package app.notification.builder;

import android.graphics.Bitmap;

import com.android.volley.Response;

public class BigPictureListener implements Response.Listener<Bitmap> {

    public final BigPictureNotification notification;

    public BigPictureListener(BigPictureNotification notification) {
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
