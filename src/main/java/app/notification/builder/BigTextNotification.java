/*
 * Adds a big-text style showing the full body, the title and the "summary" value in the expanded
 * view.
 */
package app.notification.builder;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class BigTextNotification extends DefaultNotification {

    public BigTextNotification(Context context, Map<String, String> data, String sdkToken) {
        super(context, data, sdkToken);
    }

    @Override
    public void customize(NotificationCompat.Builder builder) {
        builder.setStyle(
                new NotificationCompat.BigTextStyle().bigText(
                        data.get("body")
                ).setBigContentTitle(
                        data.get("title")
                ).setSummaryText(
                        data.get("summary")
                )
        );
        // The inherited call sets title, text and colours and then posts, so anything set after it
        // would not appear.
        super.customize(builder);
    }
}
