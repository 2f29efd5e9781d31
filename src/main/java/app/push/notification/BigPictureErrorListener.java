package app.push.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class BigPictureErrorListener implements Response.ErrorListener{

    public final BigPictureNotification notification;

    public BigPictureErrorListener(BigPictureNotification notification) {
        this.notification = notification;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // If the icon fails, the big picture is not requested and the notification is shown
        // without either.
        VolleyLog.wtf("%s", error.getMessage());
        notification.show();

    }
}
