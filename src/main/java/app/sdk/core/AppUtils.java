package app.sdk.core;

import app.net.request.StorageKey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.work.ListenableWorker;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ralterel.sdk.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers over the SDK's storage: the "ralterel" preferences and the files under
 * filesDir/ralterelFileDir.
 */
public final class AppUtils {
    public static int websiteId;
    /**
     * The Firebase token that getSyncData() signs up; FirebaseRegistrar sets it.
     */
    public static String firebaseToken;
    private static String savedApiKey;

    private static final int[] BUTTON_ICONS = {R.drawable.notif_btn_icon_1, R.drawable.notif_btn_icon_2,
            R.drawable.notif_btn_icon_3, R.drawable.notif_btn_icon_4, R.drawable.notif_btn_icon_5,
            R.drawable.notif_btn_icon_6, R.drawable.notif_btn_icon_7, R.drawable.notif_btn_icon_8,
            R.drawable.notif_btn_icon_9, R.drawable.notif_btn_icon_10, R.drawable.notif_btn_icon_11};

    private AppUtils() {
    }

    public static void saveWebsiteId(int id) {
        websiteId = id;
    }

    /**
     * Stores the key under "api_key" in the "ralterel" preferences, and writes the website-info
     * file (website id line, then key line) that the push handler reads into its click intents.
     */
    public static void saveApiKey(Context context, String key) {
        savedApiKey = key;
        preferences(context).edit().putString("api_key", key).apply();
        File dir = new File(context.getCacheDir(), "ralterelFileDir");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, StorageKey.WEBSITE_API_KEY_INFO_FILE_NAME.value))) {
            writer.write(websiteId + "\n" + key + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public static String getApiKey(Context context) {
        return preferences(context).getString("api_key", null);
    }

    /**
     * What the token sign-up sends: the saved api key, the website id and the Firebase token.
     */
    public static Map<String, String> getSyncData() {
        Map<String, String> data = new HashMap<>();
        data.put("api_key", savedApiKey);
        data.put("website_id", String.valueOf(websiteId));
        data.put("token", firebaseToken);
        return data;
    }

    /**
     * The whole file under filesDir/ralterelFileDir, or null when it does not exist.
     */
    @Nullable
    public static String readFile(Context context, String name) {
        File file = getFile(context, name, false);
        if (!file.exists()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(line);
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }

    public static File getFile(Context context, String name, boolean create) {
        File dir = new File(context.getFilesDir(), "ralterelFileDir");
        dir.mkdirs();
        File file = new File(dir, name);
        if (create && !file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    @Nullable
    public static String getPreference(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void setPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Retry on server (5xx), network and time-out errors; failure on client errors and the rest.
     */
    public static ListenableWorker.Result resultFromError(VolleyError error) {
        if (error instanceof ClientError || error instanceof AuthFailureError) {
            return ListenableWorker.Result.failure();
        }
        if (error instanceof ServerError || error instanceof NetworkError || error instanceof TimeoutError) {
            return ListenableWorker.Result.retry();
        }
        return ListenableWorker.Result.failure();
    }

    /**
     * Button icon number 1 to 11 gives that button drawable; any other number the default one.
     */
    public static int getIconResource(int iconNumber) {
        if (iconNumber >= 1 && iconNumber <= BUTTON_ICONS.length) {
            return BUTTON_ICONS[iconNumber - 1];
        }
        return R.drawable.notif_btn_icon_default;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("ralterel", Context.MODE_PRIVATE);
    }
}
