/*
 * Shows a notification whose large icon is downloaded from the "icon" field. applyStyle sets the
 * standard look and queues the request. LargeIconListener or IconErrorListener then decides
 * whether show() runs.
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

import com.android.volley.toolbox.ImageRequest;
import com.ralterel.sdk.R;

import java.util.Map;

public class IconNotification extends DefaultNotification {
    public IconNotification(Context context, Map<String, String> data, String appToken) {
        super(context, data, appToken);
    }

    /**
     * Does not call super.applyStyle, so nothing is shown here. LargeIconListener shows the
     * notification once the icon download succeeds, IconErrorListener when it fails.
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

        // Decoded to at most 1200 by 1200 with center crop in ARGB_8888, then set as the large
        // icon by LargeIconListener.
        ImageRequest iconRequest = new ImageRequest(
                data.get("icon"), new LargeIconListener(this),
                1200, 1200,
                ImageView.ScaleType.CENTER_CROP,
                Bitmap.Config.ARGB_8888,
                new IconErrorListener(this));

        RequestManager.getInstance(context).addToRequestQueue(iconRequest);
    }

}
