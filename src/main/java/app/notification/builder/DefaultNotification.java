package app.notification.builder;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;

import java.util.Map;

/**
 * Text-only notification. It is posted right away from customize, once prepare has set priority,
 * defaults, intents and buttons.
 */
public class DefaultNotification extends BaseNotification {

    public DefaultNotification(Context context, Map<String, String> data, String sdkToken) {
        super(context, data, sdkToken);
    }

    @Override
    public void customize(NotificationCompat.Builder builder) {
        builder.setAutoCancel(true);
        builder.setSmallIcon(RalterelClient.configuration.getNotificationSmallIcon());
        builder.setColorized(true);
        builder.setColor(ContextCompat.getColor(context, R.color.ralterel));
        builder.setLights(ContextCompat.getColor(context, R.color.ralterel) , 500, 500);
        builder.setContentTitle(data.get("title"));
        builder.setContentText(data.get("body"));
        // show() builds and posts here. Subclasses that call super.customize must set their own
        // style before this call.
        show();
    }
}
