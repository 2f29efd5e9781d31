/*
 * Chains two Volley requests on the shared builder: customize queues the icon download,
 * BigPictureListener hands the icon to loadBigPicture, and the image callbacks post.
 */
package app.notification.builder;

import app.net.request.RequestManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;

import java.util.Map;

/**
 * This does two downloads in sequence, "icon" then "image". The notification is posted once both
 * succeed; when a download fails, it is posted without what did not load.
 */
public class BigPictureNotification extends DefaultNotification {

    public BigPictureNotification(Context context, Map<String, String> data, String sdkToken) {
        super(context, data, sdkToken);
    }

    /**
     * Does not call super, whose show would post at once; the notification stays unposted until an
     * icon or image callback calls show.
     */
    @Override
    public void customize(NotificationCompat.Builder builder) {
        builder.setAutoCancel(true);
        builder.setSmallIcon(RalterelClient.configuration.getNotificationSmallIcon());
        builder.setColorized(true);
        builder.setColor(ContextCompat.getColor(context, R.color.ralterel));
        builder.setLights(ContextCompat.getColor(context, R.color.ralterel) , 500, 500);
        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("body"));
        // Volley decodes the bitmap scaled to fit within 1200 by 1200 with center crop and
        // ARGB_8888; the same sizing is used for the big picture.
        ImageRequest imageRequest = new ImageRequest(
                data.get("icon"),
                new BigPictureListener(this),
                1200, 1200,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new BigPictureErrorListener(this));
        RequestManager.getInstance(context).addToRequestQueue(imageRequest);
    }

    /**
     * The downloaded icon is reused as the large icon of the expanded view, since the style
     * carries its own.
     */
    public final void loadBigPicture(Bitmap largeIcon) {
        ImageRequest imageRequest = new ImageRequest(
                data.get("image"),
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        if (response != null) {
                            // The style must be set before show, because show builds the
                            // notification from the builder's current state.
                            builder.setStyle(
                                    new NotificationCompat.BigPictureStyle()
                                            .bigLargeIcon(largeIcon)
                                            .bigPicture(response)
                                            .setBigContentTitle(data.get("title"))
                                            .setSummaryText(data.get("body"))
                            );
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
                        VolleyLog.wtf("%s", error.getMessage());
                        // The image failed, so the notification is posted with the large icon
                        // already set but without the big-picture style.
                        show();
                    }
                });
        RequestManager.getInstance(context).addToRequestQueue(imageRequest);
    }
}
