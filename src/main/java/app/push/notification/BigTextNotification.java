/*
 * Adds an expanded text style built from the body, title and summary fields, then defers to
 * DefaultNotification, which applies the common look and posts the notification at once.
 */
package app.push.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.Map;

public class BigTextNotification extends DefaultNotification{

    public BigTextNotification(Context context, Map<String, String> data, String appToken) {
        super(context, data, appToken);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void applyStyle(Notification.Builder builder) {
        builder.setStyle(new Notification.BigTextStyle()
                .bigText(data.get("body"))
                .setBigContentTitle(data.get("title"))
                .setSummaryText(data.get("summary")));
        // Must come after setStyle, because the parent call ends with show().
        super.applyStyle(builder);
    }
}
