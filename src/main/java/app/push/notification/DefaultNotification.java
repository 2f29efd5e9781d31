/*
 * Gives a notification the standard look (auto-cancel, small icon, colour, lights, title and body)
 * and posts it immediately. Other styles reuse applySmallIcon, or call this applyStyle after
 * adding their own style.
 */
package app.push.notification;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;

import java.util.Map;

public class DefaultNotification extends BaseNotification {
    public DefaultNotification(Context context, Map<String, String> data, String appToken) {
        super(context, data, appToken);
    }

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

        // Posting here means anything a subclass sets after calling super.applyStyle is not shown.
        show();
    }

    // Uses the configured small icon, else the foreground of an adaptive app icon,
    // else the app icon itself.
    public void applySmallIcon(Notification.Builder builder) {
        // Any configured icon other than the SDK's default resource is used as is.
        if (RalterelClient.configuration.getNotificationSmallIcon() != R.drawable.ralterel_notification_icon) {
            builder.setSmallIcon(RalterelClient.configuration.getNotificationSmallIcon());
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PackageManager packageManager = context.getPackageManager();
            Drawable icon = null;
            try {
                int iconResource = packageManager.getApplicationInfo(
                        context.getPackageName(),
                        PackageManager.GET_META_DATA
                ).icon;
                Drawable drawable = context.getDrawable(iconResource);
                // A drawable that is not adaptive leaves icon null, so the code falls through to
                // the app icon resource.
                if (drawable instanceof AdaptiveIconDrawable) {
                    icon = ((AdaptiveIconDrawable) drawable).getForeground();
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (icon != null) {
                Bitmap bitmap;
                if(icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)icon).getBitmap();
                } else {
                    // Drawables with no intrinsic size report -1, so each dimension is clamped to
                    // 1, giving a 1x1 bitmap.
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth() <= 0? 1 : icon.getIntrinsicWidth(),
                            icon.getIntrinsicHeight() <= 0? 1 : icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    icon.draw(canvas);
                }
                builder.setSmallIcon(Icon.createWithBitmap(bitmap));
                return;
            }
        }

        int iconResource;
        PackageManager packageManager = context.getPackageManager();
        try {
            iconResource = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Used only when the package lookup fails.
            iconResource = R.drawable.ic_notification_icon;
        }

        builder.setSmallIcon(iconResource);
    }
}
