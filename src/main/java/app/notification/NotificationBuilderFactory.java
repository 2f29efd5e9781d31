/*
 * Wraps the two notification builder constructors so callers can get a NotificationCompat builder
 * or, on newer APIs, a platform builder for a given channel id.
 */
package app.notification;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

public class NotificationBuilderFactory {

    public NotificationCompat.Builder createCompatBuilder(@NonNull Context context, String channelId){
        return new NotificationCompat.Builder(context,channelId);
    }

    /**
     * Notification.Builder(Context, String) exists only from API 26, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder createNotificationBuilder(@NonNull Context context, String channelId){
        return new Notification.Builder(context, channelId);
    }
}
