/*
 * Registers the Firebase token with the push server on this thread and handles the result on the
 * main thread. run writes the sign-up fields into a fresh SharedPreferences file, enqueues a
 * JsonRequestWorker whose input carries that file's name, and observes the work's state. onChanged
 * waits for a finished state and reads the server's user token from the worker's output. It then
 * stores the Firebase token in the token file and a preference, broadcasts the user token, and
 * starts location and remote config. The status field is set in run and read in onChanged, so run
 * must come first.
 */
package app.sdk.core.sync;

import app.location.LocationControllerImpl;
import app.net.request.ApiUrl;
import app.net.request.Logger;
import app.net.request.StorageKey;
import app.remote.config.RemoteConfigThread;
import app.sdk.core.AppUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.core.works.JsonRequestWorker;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Signs the Firebase token up with the push server (JsonRequestWorker). On success it keeps the
 * token, hands the server's user token to the app ("ralterel-token" broadcast) and starts the
 * location controller and the remote-config thread; a failed sign-up saves nothing.
 */
public class TokenSyncTask extends Thread implements Observer<WorkInfo> {
    public final Context context;
    public final LocationControllerImpl locationController;
    public final RemoteConfigThread remoteConfigThread;
    public final Map<String, String> syncData;
    private LiveData<WorkInfo> status;

    public TokenSyncTask(Context context, LocationControllerImpl locationController,
                         RemoteConfigThread remoteConfigThread, Map<String, String> syncData) {
        this.context = context;
        this.locationController = locationController;
        this.remoteConfigThread = remoteConfigThread;
        this.syncData = syncData;
    }

    @Override
    public void run() {
        // The random UUID without dashes gives each sign-up its own preferences file, named "post"
        // plus that name, so two sign-ups never share parameters.
        String name = UUID.randomUUID().toString().replaceAll("-", "");
        SharedPreferences.Editor params = context.getSharedPreferences("post" + name, Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> entry : syncData.entrySet()) {
            params.putString(entry.getKey(), entry.getValue());
        }
        // commit writes the values before it returns, so they are stored before the work request
        // naming this file is enqueued.
        params.commit();
        // The request waits for any connected network and is tagged so it can be found by tag
        // through WorkManager.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JsonRequestWorker.class)
                .setInputData(new Data.Builder()
                        .putString("name", name)
                        .putString("url", ApiUrl.SUBSCRIBE.value)
                        .putInt("method", Request.Method.POST)
                        .build())
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .addTag("ralterel.workmanager")
                .addTag("JsonRequestWorker")
                .build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueue(request);
        status = workManager.getWorkInfoByIdLiveData(request.getId());
        // LiveData.observeForever must be called on the main thread, so registration is posted to
        // the main Looper. LiveData hands the current state to the observer as soon as it
        // registers.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                status.observeForever(TokenSyncTask.this);
            }
        });
    }

    @Override
    public void onChanged(@Nullable WorkInfo workInfo) {
        // Enqueued, blocked and running states are ignored, and the observer stays registered
        // until the state is succeeded, failed or cancelled.
        if (workInfo == null || !workInfo.getState().isFinished()) {
            return;
        }
        // Removing the observer first means the steps below run at most once for this task.
        status.removeObserver(this);
        // A failed or cancelled sign-up stops here and writes no file, preference or broadcast.
        if (workInfo.getState() != WorkInfo.State.SUCCEEDED) {
            Logger.error("TokenSyncTask", "token sign-up failed");
            return;
        }
        String userToken;
        try {
            // The output "response" must be JSON with a "token" string. A missing response reaches
            // JSONObject as null and is caught as NullPointerException, for example the empty
            // success BaseWorker returns for an oversized answer.
            userToken = new JSONObject(workInfo.getOutputData().getString("response")).getString("token");
        } catch (JSONException | NullPointerException e) {
            Logger.error("TokenSyncTask", "unreadable sign-up answer");
            return;
        }
        // The token stored is the one that was sent, taken from syncData, not from the server's
        // answer.
        String token = syncData.get("token");
        File tokenFile = AppUtils.getFile(context, StorageKey.TOKEN_FILE_NAME.value, true);
        try (FileWriter writer = new FileWriter(tokenFile)) {
            writer.write(token);
        } catch (IOException e) {
            Logger.error("TokenSyncTask", "cannot save the token: " + e.getMessage());
            // If the file cannot be written, nothing after this runs, so the preference and
            // broadcast only follow a written file.
            return;
        }
        AppUtils.setPreference(context, StorageKey.FIREBASE_TOKEN.value, token);
        Logger.info("TokenSyncTask", "token signed up");

        // The app's receiver gets the server's user token under the "ralterel-token" action, in
        // the extra key exactly as written.
        Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        intent.putExtra("action", "ralterel-token");
        intent.putExtra("ralterel\u0640token", userToken);
        context.sendBroadcast(intent);

        // Location updates start only when a configuration exists and enables location. The
        // remote-config thread starts on every successful sign-up.
        if (RalterelClient.configuration != null && RalterelClient.configuration.isLocationEnabled()) {
            locationController.start();
        }
        remoteConfigThread.start();
    }
}
