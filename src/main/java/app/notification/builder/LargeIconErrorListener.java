package app.notification.builder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * This only logs. The large-icon notification is then never shown.
 */
public class LargeIconErrorListener implements Response.ErrorListener {

    public LargeIconErrorListener(LargeIconNotification largeIconNotification) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf(error.getMessage(), "utf-8");
    }
}
