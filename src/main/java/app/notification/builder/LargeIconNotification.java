/*
 * Same content as the text notification, plus a large icon downloaded from the "icon" URL through
 * the shared request manager before posting.
 */
package app.notification.builder;

import app.net.request.RequestManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.ImageRequest;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;

import java.util.Map;

/**
 * customize does not call super, so nothing is posted until the "icon" download ends; a failed
 * download posts the notification without the icon.
 */
public class LargeIconNotification extends DefaultNotification {

    public LargeIconNotification(Context context, Map<String, String> data, String sdkToken) {
        super(context, data, sdkToken);
    }

    /**
     * Repeats DefaultNotification's content settings instead of calling super, whose show would
     * post before the icon is set.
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
        // The bitmap is scaled to fit 1200 by 1200 with center crop; LargeIconListener sets it and
        // posts, while LargeIconErrorListener posts without it.
        ImageRequest imageRequest = new ImageRequest(
                data.get("icon"),
                new LargeIconListener(this),
                1200, 1200,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new LargeIconErrorListener(this));
        RequestManager.getInstance(context).addToRequestQueue(imageRequest);
    }
}
