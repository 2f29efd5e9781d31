package app;

import android.content.Intent;

/**
 * Handles one kind of the SDK's broadcasts (chosen by the intent's "action" extra).
 */
public interface ActivityCallbacks {
    void handle(Intent intent);
}
