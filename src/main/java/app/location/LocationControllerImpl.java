/*
 * Schedules periodic location work from its own thread: run calls execute, which reads an interval
 * in minutes from preferences. It then enqueues LocationRequestWorker with WorkManager as unique
 * periodic work that only runs while a network is connected.
 */
package app.location;

import app.net.request.Logger;
import app.net.request.StorageKey;

import app.sdk.core.AppUtils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.LocationRequestWorker;

import java.util.concurrent.TimeUnit;

public class LocationControllerImpl extends Thread implements LocationController {

    public final Context context;

    public LocationControllerImpl(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        execute();
    }

    @Override
    public void execute() {
        Logger.debug("LocationControllerImpl","setLocationRequest: location initialized");

        // The value stored under the configuration file name key is read as the period in minutes.
        String ralterelFileConfig = AppUtils.getPreference(context, StorageKey.RALTEREL_CONFIGURATION_FILE_NAME.value);

        long locationPeriodicValue;
        try {
            locationPeriodicValue = Long.parseLong(ralterelFileConfig);
        } catch (Exception e) {
            // A missing or non-numeric value falls back to 720 minutes (12 hours); a stored "60"
            // gives an hourly period.
            locationPeriodicValue = 720;
        }

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // WorkManager raises any period below its 15-minute minimum to that minimum.
        PeriodicWorkRequest locationRequest =
                new PeriodicWorkRequest.Builder(LocationRequestWorker.class, locationPeriodicValue, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .addTag("ralterel.workmanager")
                        .addTag("LocationRequestWorker")
                        .build();

        // With KEEP, if "locationWorker" is already scheduled, this request, including any new
        // interval, is dropped and the existing work keeps running.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("locationWorker", ExistingPeriodicWorkPolicy.KEEP, locationRequest);
    }
}
