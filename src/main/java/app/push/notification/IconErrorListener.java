package app.push.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class IconErrorListener implements Response.ErrorListener {
    public IconErrorListener(IconNotification notification) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only logs, so when the icon download fails the notification is never shown.
        VolleyLog.wtf(error.getMessage(), "utf-8");
    }
}
