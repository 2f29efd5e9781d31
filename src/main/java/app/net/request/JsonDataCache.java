/*
 * Appends json-data strings to a JSON array kept in a cache file. cacheData reads the current
 * array through getCachedData, adds the new string and rewrites the whole file. Both methods
 * synchronize on the instance, so calls through one instance never interleave a read with a
 * rewrite. An empty or unreadable file counts as no cache, and the next cacheData writes a fresh
 * one-item array over it.
 */
package app.net.request;

import app.sdk.core.AppUtils;

import android.content.Context;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps json-data that arrived while the app had no listener, as a JSON array in the
 * RALTEREL_CACHE_FILE_NAME file.
 */
public class JsonDataCache {
    public static JsonDataCache instance;

    public synchronized void cacheData(Context context, String jsonData) {
        JSONArray data = getCachedData(context);
        if (data == null) {
            data = new JSONArray();
        }
        // The value is stored as a JSON string, not parsed, so {"coupon":"SPRING"} becomes one
        // escaped string element.
        data.put(jsonData);
        File file = AppUtils.getFile(context, StorageKey.RALTEREL_CACHE_FILE_NAME.value, true);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(data.toString());
        } catch (IOException e) {
            Logger.error("JsonDataCache", "cannot cache json data: " + e.getMessage());
        }
    }

    /**
     * The cached items, or null when nothing is cached.
     */
    @Nullable
    public synchronized JSONArray getCachedData(Context context) {
        String text = AppUtils.readFile(context, StorageKey.RALTEREL_CACHE_FILE_NAME.value);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            Logger.error("JsonDataCache", "unreadable cache: " + e.getMessage());
            return null;
        }
    }
}
