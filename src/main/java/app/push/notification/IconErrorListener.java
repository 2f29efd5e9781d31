package app.push.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class IconErrorListener implements Response.ErrorListener {
    public final IconNotification notification;

    public IconErrorListener(IconNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // When the icon download fails the notification is shown without it.
        VolleyLog.wtf("%s", error.getMessage());
        notification.show();
    }
}
