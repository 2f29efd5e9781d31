package app.remote.config;

import app.sdk.core.AppUtils;
import app.sdk.core.net.NetworkUtils;
import app.net.request.ApiUrl;
import app.net.request.StorageKey;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Runs execute on its own thread when started.
 */
public class RemoteConfigThread extends Thread implements ConfigTask {

    // variables
    public Context context;
    public SimpleDateFormat dateFormat;


    public RemoteConfigThread(Context context) {
        this.context = context;
        // Day precision only. Locale.US keeps the digits ASCII for later parsing.
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    }

    // overridden methods
    @Override
    public void run() {
        execute();
    }

    @Override
    public void execute() {

        // When offline, nothing is requested and no retry is scheduled here.
        if (NetworkUtils.isNetworkAvailable(context)) {
            if (checkLastConfigTime()) {
                FormRequestWorker.FormBuilder form = new FormRequestWorker.FormBuilder(context);
                form.url = ApiUrl.REMOTE_CONFIG.value;
                OneTimeWorkRequest formRequest = form.build();
                WorkManager.getInstance().enqueue(formRequest);

                final LiveData<WorkInfo> status = WorkManager.getInstance().getWorkInfoByIdLiveData(formRequest.getId());
                // observeForever is used because there is no lifecycle owner; it must be called on
                // the main thread, so it is posted there. RemoteConfigObserver removes itself on
                // success.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        status.observeForever(new RemoteConfigObserver(RemoteConfigThread.this, status));
                    }
                });
            }
        }
    }

    // true when no time is stored, or the stored time is over two weeks old
    private boolean checkLastConfigTime() {
        // LAST_CONFIG_TIME is written below and by the observer after each fetch.
        String lastConfigTime = AppUtils.getPreference(context, StorageKey.LAST_CONFIG_TIME.value);
        boolean isTimeForUpdate = false;
        if (lastConfigTime == null || lastConfigTime.isEmpty()) {
            isTimeForUpdate = true;
            String date = dateFormat.format(new Date(System.currentTimeMillis()));
            AppUtils.setPreference(context, StorageKey.LAST_CONFIG_TIME.value, date);
            Log.d("RemoteConfig", "checkLastConfigTime: lastConfigTime isEmpty");

        } else {
            try {
                // An unparsable stored date lands in the catch, and the result stays false.
                Date configTime = dateFormat.parse(lastConfigTime);
                Date twoWeeksAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(14));
                // Example: stored 20/02, now 10/03 (over two weeks) gives true. Stored 01/03, now
                // 10/03 gives false.
                if (configTime.before(twoWeeksAgo))
                    isTimeForUpdate = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isTimeForUpdate;
    }
}
