/*
 * Shows a notification with a downloaded large icon and an expanded big picture. applyStyle sets
 * the common look and queues the icon request. The icon listener then calls loadBigPicture, and
 * the picture callbacks call show(). Since applyStyle never posts anything, the notification
 * appears only once one of those callbacks runs.
 */
package app.push.notification;

import app.net.request.RequestManager;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.ralterel.sdk.R;

import java.util.Map;

public class BigPictureNotification extends DefaultNotification {
    public BigPictureNotification(Context context, Map<String, String> data, String appToken) {
        super(context, data, appToken);
    }


    /**
     * Two downloads run in sequence, icon then image. Showing waits for both, and a failure
     * shows the notification without what did not load. super.applyStyle is not called because it
     * would show at once.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void applyStyle(Notification.Builder builder) {
        builder.setAutoCancel(true);

        applySmallIcon(builder);

        builder.setColorized(true);
        builder.setColor(ContextCompat.getColor(context, R.color.ralterel));
        builder.setLights(ContextCompat.getColor(context, R.color.ralterel), 500, 500);


        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("body"));

        // Requests the "icon" URL, decoded to at most 1200 by 1200 with center crop in ARGB_8888.
        // BigPictureIconListener continues the chain on success, and BigPictureErrorListener shows
        // the notification on failure.
        ImageRequest iconRequest = new ImageRequest(
                data.get("icon"), new BigPictureIconListener(this),
                1200, 1200,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new BigPictureErrorListener(this));

        RequestManager.getInstance(context).addToRequestQueue(iconRequest);
    }

    /**
     * largeIcon is the bitmap already downloaded, passed again so the expanded view keeps the same
     * icon.
     */
    public final void loadBigPicture(Bitmap largeIcon) {

            ImageRequest bigPictureImageRequest = new ImageRequest(
                    data.get("image"), new Response.Listener<Bitmap>() {
                @Override
                public void onResponse(Bitmap response) {
                    // A null bitmap skips show(), so the notification is never posted on this
                    // path.
                    if (response != null) {
                        builder.setStyle(new Notification.BigPictureStyle()
                                .bigLargeIcon(largeIcon)
                                .bigPicture(response));

                        show();
                    }
                }
            },
                    1200, 1200,
                    ImageView.ScaleType.CENTER_CROP,
                    Bitmap.Config.ARGB_8888,
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failure shows the notification without the big picture.
                            VolleyLog.wtf("%s", error.getMessage());
                            show();

                        }
                    });
            RequestManager.getInstance(context).addToRequestQueue(bigPictureImageRequest);


    }
}
