package app.push.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class BigPictureErrorListener implements Response.ErrorListener{

    public BigPictureErrorListener(BigPictureNotification notification) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only logs. If the icon fails, the big picture is never requested and nothing is shown.
        VolleyLog.wtf(error.getMessage(), "utf-8");

    }
}
