package app.notification.builder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * If the icon fails, the big picture is never requested and nothing is shown.
 */
public class BigPictureErrorListener implements Response.ErrorListener {

    public BigPictureErrorListener(BigPictureNotification bigPictureNotification) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf(error.getMessage(), "utf-8");
    }
}
