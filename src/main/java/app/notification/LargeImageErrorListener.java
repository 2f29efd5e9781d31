/*
 * Volley error callback paired with LargeIconResponseListener. It logs the error message and posts
 * through notifyBuilder, with tag as the notification tag. Its body is the same as
 * ImageErrorListener's, but it is the type used for the icon-plus-image request.
 */
package app.notification;

import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

/**
 * Icon and big image case: a failed icon download posts the notification without either.
 */
public class LargeImageErrorListener implements Response.ErrorListener {

    public final NotificationCompat.Builder builder;
    public final Context context;
    public final String tag;
    public final NotificationUtils utils;

    public LargeImageErrorListener(NotificationUtils utils, NotificationCompat.Builder builder, Context context, String tag) {
        this.utils = utils;
        this.builder = builder;
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        VolleyLog.wtf("%s", volleyError.getMessage());
        utils.notifyBuilder(context, builder, tag);
    }
}
