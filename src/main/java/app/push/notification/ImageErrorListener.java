package app.push.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Logs a failed icon download when an image was also requested; the notification is then never
 * posted.
 */
public class ImageErrorListener implements Response.ErrorListener {
    public ImageErrorListener(NotificationUtils notifier) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf(error.getMessage(), "utf-8");
    }
}
