package app.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class ImageErrorListener implements Response.ErrorListener {

    public ImageErrorListener(NotificationUtils utils) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only logs, so the notification waiting on this icon is never posted.
        VolleyLog.wtf(volleyError.getMessage(), "utf-8");
    }
}
