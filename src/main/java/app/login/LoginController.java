/*
 * Decides from a stored timestamp whether the current user's login must be reported, and if so
 * sends it as a one-time WorkManager job. execute reads the saved time and treats a missing,
 * unparseable or stale value as a new report. When the device is online, it appends the parameters
 * to the current-user URL, enqueues a FormRequestWorker request and posts a LoginWorkObserver to
 * the main looper. In this flow that observer calls saveLoginTime only when the work succeeds, so
 * a failed send leaves the old timestamp and the next call tries again.
 */
package app.login;

import app.sdk.core.AppUtils;
import app.sdk.core.net.NetworkUtils;
import app.net.request.ApiUrl;
import app.net.request.CookieFactory;
import app.net.request.Logger;
import app.net.request.StorageKey;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Extending Thread lets callers use start(), which runs execute through run off the calling
 * thread.
 */
public class LoginController extends Thread implements LoginJob {

    public final Context context;
    public final int websiteId;
    public final String apiKey;


    public LoginController(Context context, String apiKey, int websiteId) {
        this.context = context;
        this.apiKey = apiKey;
        this.websiteId = websiteId;
    }

    /**
     * Reports the user's login to the server unless it was already reported today.
     */
    @Override
    public void execute() {

        Logger.info("LoginController", "updateLastLogin: initialized");

        boolean firstTime = false;
        // This pattern must match the one in saveLoginTime; otherwise every parse throws and every
        // call reports again.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
        String lastLoginTime = AppUtils.getPreference(context, StorageKey.LAST_UPDATE_LOGIN_TIME.value);
        // A null value means no report was ever saved, so the request is sent.
        if (lastLoginTime == null) {
            firstTime = true;
        } else {
            try {
                Date date = formatter.parse(lastLoginTime);
                // already sent within the last 24 hours and on the same day
                Date start = new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24));
                // Both tests must hold to skip the request. For example, a value saved Monday at
                // 10:00 and checked Tuesday at 09:00 is within 24 hours, but getDay differs, so
                // the request is sent again.
                if (start.before(date) && (date.getDay() == (new Date(System.currentTimeMillis())).getDay()) && (date.getMonth() == (new Date(System.currentTimeMillis())).getMonth()) && (date.getYear() == (new Date(System.currentTimeMillis())).getYear())) {
                    firstTime = false;
                } else {
                    firstTime = true;
                }
            } catch (ParseException e) {
                // An unreadable stored value counts as no value, so the request is sent and a
                // later success overwrites it.
                firstTime = true;
            }
        }

        // When offline nothing is queued and nothing is saved, so the next execute checks again.
        if (firstTime && NetworkUtils.isOnline(this.context)) {
            String url = ApiUrl.API_CURRENT_USER.value;
            StringBuilder urlBuilder = new StringBuilder(url + "?");
            Map<String, String> data = new HashMap<>();
            data.put("update_time", "1");
            data.put("get_token", "1");
            data.put("api_key", apiKey);
            data.put("website", String.valueOf(this.websiteId));

            String cookie = CookieFactory.getCookieStore(context).getToken();
            if (cookie != null) {
                try {
                    // Drops the first 12 characters and the last one. A 13-character value gives
                    // an empty string, and a value shorter than 13 throws, which is caught below.
                    String ralterelToken = cookie.substring(12, cookie.length() - 1);
                    data.put("ralterel\u0640token", ralterelToken);
                } catch (Exception e) {
                    // malformed token, sent without it
                }
            }

            // HashMap has no fixed order, so the order of the parameters can differ between calls.
            for (String key : data.keySet()) {
                urlBuilder.append(key).append("=").append(data.get(key)).append("&");
            }
            // Removes the trailing '&'. The map always holds at least the four entries above, so
            // this branch always runs.
            if (data.size() > 0) {
                urlBuilder.deleteCharAt(urlBuilder.length() - 1);
            }

            FormRequestWorker.FormBuilder formBuilder = new FormRequestWorker.FormBuilder(context);
            formBuilder.url = urlBuilder.toString();
            OneTimeWorkRequest loginRequest = formBuilder.build();

            WorkManager.getInstance(this.context).enqueue(loginRequest);

            LiveData liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(loginRequest.getId());
            // observeForever must be called on the main thread, and execute normally runs on this
            // Thread, so the observer is posted to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new LoginWorkObserver(this, liveData));
        }
    }

    @Override
    public void run() {
        this.execute();
    }

    /**
     * Writes the current time in the same pattern that execute parses, under the same preference
     * key.
     */
    public final void saveLoginTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
        String date = formatter.format(new Date(System.currentTimeMillis()));
        AppUtils.setPreference(this.context, StorageKey.LAST_UPDATE_LOGIN_TIME.value, date);
    }
}
