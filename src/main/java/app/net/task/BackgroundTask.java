/*
 * Sends, when a network is up, the click records that the notification service appended to its two
 * offline log files, then deletes each file. doInBackground handles the plain-click log first and
 * the button-click log second. Both go through sendLog, which splits each file into
 * colon-separated records and enqueues one form POST work request per record with WorkManager.
 */
package app.net.task;

import app.net.request.ApiUrl;
import app.net.request.CookieFactory;
import app.net.request.Logger;
import app.net.request.StorageKey;
import app.sdk.core.AppUtils;
import app.sdk.core.net.NetworkUtils;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the clicks the click service logged while offline (one record a line: api key, website
 * id, notification id and, for buttons, button id), then clears the logs.
 */
public class BackgroundTask extends AsyncTask<Void, Void, Void> {
    public final Context context;

    public BackgroundTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // With no network, both logs stay on disk untouched for a later run.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return null;
        }
        sendLog(StorageKey.CLICK_LOGS_FILE_NAME, ApiUrl.CLICK_LOG);
        sendLog(StorageKey.BUTTON_CLICK_LOGS_FILE_NAME, ApiUrl.BUTTON_CLICK_LOG);
        return null;
    }

    private void sendLog(StorageKey logFile, ApiUrl endpoint) {
        String log = AppUtils.readFile(context, logFile.value);
        if (log == null || log.isEmpty()) {
            return;
        }
        String cookie = CookieFactory.getCookieStore(context).getToken();
        // Records look like "apiKey:websiteId:notificationId", with ":buttonId" added for button
        // clicks. A line with fewer than three fields is skipped.
        for (String record : log.split("\n")) {
            String[] fields = record.split(":");
            if (fields.length < 3) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put("api_key", fields[0]);
            params.put("website_id", fields[1]);
            params.put("notification_id", fields[2]);
            if (fields.length > 3) {
                params.put("button_id", fields[3]);
            } else if (cookie != null && cookie.length() > 12) {
                params.put("ralterel_token", cookie.substring(12, cookie.length() - 1));
            }
            FormRequestWorker.FormBuilder builder = new FormRequestWorker.FormBuilder(context);
            builder.method = Request.Method.POST;
            builder.url = endpoint.value;
            builder.putParams(params);
            WorkManager.getInstance(context).enqueue(builder.build());
        }
        // The file is deleted as soon as every record is enqueued, so delivery from here on rests
        // on WorkManager alone.
        AppUtils.getFile(context, logFile.value, false).delete();
        Logger.info("BackgroundTask", "sent the offline " + logFile.value);
    }
}
