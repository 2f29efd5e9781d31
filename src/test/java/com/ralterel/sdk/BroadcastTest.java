/*
 * Robolectric tests that drive the SDK through the same broadcast intent its receiver listens for.
 * Each test starts a client through TestHost with a configuration of listeners, sends intents, and
 * checks what those listeners recorded. Every listener appends to one list, so the assertions
 * compare a whole ordered history rather than single calls.
 */
package com.ralterel.sdk;

import app.net.request.StorageKey;
import app.sdk.core.AppUtils;

import android.content.Intent;

import com.ralterel.najvasdk.Class.RalterelUserHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The SDK's broadcasts reach the app's listeners; json-data waits in the cache while there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastTest {
    /**
     * JUnit creates a new test instance for each test method, so this list starts empty in every
     * test. Entries appear in the order the listeners run.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * Sends one action with a single extra, then runs the main looper until idle, so the receiver
     * has handled it before the next broadcast goes out. This is what makes the recorded order
     * match the send order.
     */
    private static void broadcast(String action, String extra, String value) {
        Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        intent.putExtra("action", action);
        intent.putExtra(extra, value);
        app().sendBroadcast(intent);
        TestHost.idle();
    }

    @Test
    public void eachActionReachesItsListener() {
        RalterelConfiguration configuration = new RalterelConfiguration()
                .setRalterelJsonDataListener(json -> received.add("json " + json))
                .setNotificationClickListener((messageId, buttonId) -> received.add("click " + messageId + " " + buttonId))
                .setReceiveNotificationListener(messageId -> received.add("receive " + messageId))
                .setUserSubscriptionListener(new RalterelUserHandler() {
                    @Override
                    public void ralterelUserSubscribed(String userId) {
                        received.add("user " + userId);
                    }
                });
        TestHost.startClient(configuration);

        broadcast("json-data", "json-data", "{\"a\":1}");
        broadcast("notification-click", "message_id", "m1");
        broadcast("notification-receiver", "message_id", "m2");
        broadcast("ralterel-token", "ralterel\u0640token", "user-1");
        // No listener handles this action and it adds nothing, so five broadcasts yield four
        // entries.
        broadcast("unknown", "message_id", "m3");

        // The click broadcast carried only a message id, so the click listener reports the button
        // as -1.
        assertEquals(Arrays.asList("json {\"a\":1}", "click m1 -1", "receive m2", "user user-1"), received);
    }

    @Test
    public void jsonDataWithoutListenerIsCachedThenReplayedAndDeleted() {
        RalterelConfiguration configuration = new RalterelConfiguration();
        RalterelClient client = TestHost.startClient(configuration);
        broadcast("json-data", "json-data", "first");
        broadcast("json-data", "json-data", "second");

        client.getCachedJsonData(); // no listener yet: the cache stays
        // Setting the listener on the configuration after start is enough. The next replay sees
        // it, delivers both cached values in arrival order and removes the cache file.
        configuration.setRalterelJsonDataListener(received::add);
        client.getCachedJsonData();

        assertEquals(Arrays.asList("first", "second"), received);
        assertFalse(AppUtils.getFile(app(), StorageKey.RALTEREL_CACHE_FILE_NAME.value, false).exists());
        // The file is gone, so a further replay delivers nothing and the count stays at two.
        client.getCachedJsonData();
        assertEquals(2, received.size());
    }
}
