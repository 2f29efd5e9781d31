package app.notification.builder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * If the icon fails, the big picture is not requested and the notification is shown without
 * either.
 */
public class BigPictureErrorListener implements Response.ErrorListener {

    public final BigPictureNotification notification;

    public BigPictureErrorListener(BigPictureNotification bigPictureNotification) {
        this.notification = bigPictureNotification;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf("%s", error.getMessage());
        notification.show();
    }
}
