package app.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class LargeImageErrorListener implements Response.ErrorListener {

    public LargeImageErrorListener(NotificationUtils utils) {
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // Only logs; neither the icon nor the big picture follows, so nothing is posted.
        VolleyLog.wtf(volleyError.getMessage(), "utf-8");
    }
}
