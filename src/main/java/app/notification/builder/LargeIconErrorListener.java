/*
 * Volley error callback for the large-icon download: logs the message at wtf level and posts the
 * notification as prepare and customize left it.
 */
package app.notification.builder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * A failed icon download shows the large-icon notification without its icon.
 */
public class LargeIconErrorListener implements Response.ErrorListener {

    public final LargeIconNotification notification;

    public LargeIconErrorListener(LargeIconNotification largeIconNotification) {
        this.notification = largeIconNotification;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf("%s", error.getMessage());
        notification.show();
    }
}
