/*
 * Broadcasts jsonData under the "json-data" extra, with "json-data" also as the "action" extra. As
 * a Runnable it can be posted to a Handler or run directly.
 */
package app.notification;

import android.content.Context;
import android.content.Intent;

public final class JsonDataBroadcaster implements Runnable {

    public final String jsonData;
    public final Context context;

    public JsonDataBroadcaster(String jsonData, Context context) {
        this.jsonData = jsonData;
        this.context = context;
    }

    @Override
    public void run() {
        Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        intent.putExtra("action", "json-data");
        intent.putExtra("json-data", jsonData);
        context.sendBroadcast(intent);
    }
}
