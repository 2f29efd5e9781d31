/*
 * Delivers the "json-data" string extra of an intent to the configured json-data listener when one
 * is set. Otherwise it hands the string to the shared JsonDataCache so that
 * RalterelClient.getCachedJsonData can replay it later.
 */
package app.intent;

import app.ActivityCallbacks;
import app.net.request.JsonDataCache;

import android.content.Context;
import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

public class JsonDataHandler implements ActivityCallbacks {

    public Context context;

    public JsonDataHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(Intent intent) {
        //get json data
        String jsonData = intent.getStringExtra("json-data");

        if (RalterelClient.configuration.getRalterelJsonDataListener() != null) {
            RalterelClient.configuration.getRalterelJsonDataListener().onReceiveJson(jsonData);
        } else {
            // The static cache is created lazily on first use, either here or in
            // getCachedJsonData.
            if (JsonDataCache.instance == null) {
                JsonDataCache.instance = new JsonDataCache();
            }

            JsonDataCache.instance.cacheData(context, jsonData);

        }
    }
}
