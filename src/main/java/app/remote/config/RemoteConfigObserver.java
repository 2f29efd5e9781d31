package app.remote.config;

import app.sdk.core.AppUtils;
import app.net.request.StorageKey;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches one work request. When it succeeds, every remote_config entry is stored as a string in
 * the "name" preferences. Once the work has finished, whatever its end, the observer detaches.
 */
public class RemoteConfigObserver implements Observer<WorkInfo> {

    public final RemoteConfigThread checker;
    public final LiveData liveData;

    public RemoteConfigObserver(RemoteConfigThread checker, LiveData liveData) {
        this.checker = checker;
        this.liveData = liveData;
    }

    @Override
    public void onChanged(@Nullable WorkInfo workInfo) {
        // Running states are ignored. FAILED or CANCELLED only detaches the observer.
        if (workInfo != null) {
            if (workInfo.getState().equals(WorkInfo.State.SUCCEEDED)) {
                String response = workInfo.getOutputData().getString("response");
                String date = checker.dateFormat.format(new Date(System.currentTimeMillis()));
                // The time is stored before parsing, so a malformed response, or none when the
                // answer was too large for work data, still counts as a fetch.
                AppUtils.setPreference(checker.context, StorageKey.LAST_CONFIG_TIME.value, date);
                Log.d("RemoteConfig", "saveRemoteConfig: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Log.d("RemoteConfig", "saveRemoteConfig: " + jsonObject);
                    // If "remote_config" is missing, this throws, nothing is saved, and the
                    // observer is still removed.
                    JSONObject remoteConfig = jsonObject.getJSONObject("remote_config");
                    Log.d("RemoteConfig", "saveRemoteConfig: " + remoteConfig);

                    SharedPreferences preferences = checker.context.getSharedPreferences("name", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    Iterator<String> keys = remoteConfig.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        // getString turns numbers and booleans into their string form.
                        editor.putString(key, remoteConfig.getString(key));
                    }
                    editor.apply();
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                // Needed because observeForever keeps the observer alive until it is removed.
                liveData.removeObserver(this);
            } else if (workInfo.getState().isFinished()) {
                liveData.removeObserver(this);
            }
        }
    }
}
