package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * The SDK's receiver: hands each broadcast to the handler its "action" extra names.
 */
public class IntentDispatcher extends BroadcastReceiver {
    private final Map<String, ActivityCallbacks> handlers;

    public IntentDispatcher(Map<String, ActivityCallbacks> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ActivityCallbacks handler = handlers.get(intent.getStringExtra("action"));
        if (handler != null) {
            handler.handle(intent);
        }
    }
}
