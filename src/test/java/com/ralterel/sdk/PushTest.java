/*
 * Drives the SDK's FCM messaging service with a built data payload and checks the notification it
 * posts, the app listeners it calls and what each tap does. push() builds the payload and
 * deliver() hands it to the service, then waits until the shade holds exactly one notification.
 * The tests then fire that notification's PendingIntents through TestHost.tap. They read the
 * started activities, the shadow NotificationManager and the requests recorded by the stub server.
 * Every test starts from TestHost.setUp, which clears the recorded requests and the SDK
 * singletons, so no push or click carries over.
 */
package com.ralterel.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.najvasdk.service.RalterelMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push through the messaging service, and the clicks on what it posts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Shared server from TestHost.setUp; its recorded requests are cleared for each test, so the
     * counts asserted below count only this test's calls.
     */
    private PushServerStub stub;
    /**
     * The three listeners append tagged strings in the order the SDK calls them, so comparing
     * whole lists also checks that order, for example receive before json.
     */
    private final List<String> received = new ArrayList<>();
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
        // The client must exist and hold TestHost.API_KEY before any push arrives; a push with
        // another key is expected to be dropped.
        TestHost.startClient(new RalterelConfiguration()
                .setRalterelJsonDataListener(json -> received.add("json " + json))
                .setReceiveNotificationListener(messageId -> received.add("receive " + messageId))
                .setNotificationClickListener((messageId, buttonId) -> received.add("click " + messageId + " " + buttonId)));
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the FCM data map, with apiKey as a parameter so one test can send a key the client
     * does not hold. The url is percent-encoded, and the tests expect it decoded when opened. The
     * loop gives button n the id "2"+n and the address "555000"+n, so button 1 is id 21 with
     * 5550001 and button 2 is id 22 with 5550002. The icon and image point at the server's
     * /images/ path, which returns a PNG.
     */
    private Map<String, String> push(String apiKey) {
        Map<String, String> data = new HashMap<>();
        data.put("api_key", apiKey);
        data.put("notification_id", "11");
        data.put("title", "Sale");
        data.put("body", "Everything half price");
        data.put("onclick_action", "open-link");
        data.put("url", "https%3A%2F%2Fshop.example%2Fsale");
        data.put("priority", "High");
        data.put("json-data", "{\"coupon\":\"HALF\"}");
        for (String n : new String[]{"1", "2"}) {
            data.put("btn" + n + "_enabled", "true");
            data.put("btn" + n + "_title", "Button " + n);
            data.put("btn" + n + "_icon", n);
            data.put("btn" + n + "_id", "2" + n);
            data.put("btn" + n + "_action", "open-call");
            data.put("btn" + n + "_final_address", "555000" + n);
        }
        data.put("icon", stub.baseUrl() + "images/icon.png");
        data.put("image", stub.baseUrl() + "images/image.png");
        return data;
    }

    /**
     * setupService creates the service and calls onCreate before the message is handed in. The
     * post waits on the picture downloads, so the loop polls for a count of exactly one. The shade
     * must be empty beforehand, or the wait returns at once with the notification already there.
     */
    private Notification deliver(Map<String, String> data) throws Exception {
        RalterelMessagingService service = Robolectric.setupService(RalterelMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("msg-1").setData(data).build());
        TestHost.waitFor("the notification", () -> shadowOf(notifications).getAllNotifications().size() == 1);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    @Test
    public void pushPostsItsNotificationAndReachesTheAppsListeners() throws Exception {
        Notification notification = deliver(push(TestHost.API_KEY));

        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, notification.actions.length);
        assertEquals("Button 2", notification.actions[1].title.toString());
        assertNotNull(notification.getLargeIcon());
        // The big-picture template is expected only because the image URL loaded; the icon loaded
        // into the large icon.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        // The tag is the FCM message id, which the click listener later reports as "msg-1".
        assertEquals("msg-1", shadowOf(notifications).getActiveNotifications()[0].getTag());
        assertEquals(Arrays.asList("receive msg-1", "json {\"coupon\":\"HALF\"}"), received);

        // the pictures of a further push come through the same request queue
        long dispatchers = volleyDispatchers();
        // Empties the shade so the next deliver waits for the new post instead of finding the
        // first one.
        notifications.cancelAll();
        deliver(push(TestHost.API_KEY));
        // An equal count means the second push reused the existing queue and started no new
        // dispatcher threads.
        assertEquals(dispatchers, volleyDispatchers());
    }

    /**
     * Counts live Volley NetworkDispatcher threads. Each RequestQueue started runs its own
     * dispatchers, so a queue built per push would raise this number.
     */
    private static long volleyDispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    @Test
    public void aPictureThatFailsToLoadLeavesThePushWithoutIt() throws Exception {
        // Only the icon fails. The image path still answers 200, so only the large icon should be
        // missing.
        stub.answer("/images/icon.png", 404);
        Notification notification = deliver(push(TestHost.API_KEY));
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.getLargeIcon());
        assertEquals(2, notification.actions.length);
    }

    @Test
    public void pushForAnotherAppPostsNothing() throws Exception {
        RalterelMessagingService service = Robolectric.setupService(RalterelMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("msg-2").setData(push("other-key")).build());
        // The test asserts that nothing happens, so it runs the looper for a fixed time; waitFor
        // would only time out.
        TestHost.settle();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(received.isEmpty());
    }

    @Test
    public void tapOpensTheLinkReportsTheClickAndTellsTheApp() throws Exception {
        Notification notification = deliver(push(TestHost.API_KEY));
        // Drops the receive and json entries from delivery, so the list below holds only what the
        // tap caused.
        received.clear();

        TestHost.tap(notification.contentIntent);

        // Pops the activity that the click service started. Its data is the decoded form of the
        // payload's url.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());
        TestHost.waitFor("the click report", () -> stub.requests("/v1/notification/click/").size() == 1);
        PushServerStub.Recorded click = stub.requests("/v1/notification/click/").get(0);
        assertEquals("11", click.params.get("notification_id"));
        assertEquals(TestHost.API_KEY, click.params.get("api_key"));
        assertEquals("7", click.params.get("website_id"));
        // A tap on the notification body reports -1 as the button id.
        assertEquals(Arrays.asList("click msg-1 -1"), received);
    }

    @Test
    public void buttonTapCancelsTheNotificationAndReportsTheButton() throws Exception {
        Notification notification = deliver(push(TestHost.API_KEY));
        received.clear();

        // actions[1] is button 2: open-call to 5550002 with id 22.
        TestHost.tap(notification.actions[1].actionIntent);

        assertEquals("tel:5550002", shadowOf(app()).getNextStartedActivity().getDataString());
        assertEquals(0, shadowOf(notifications).getActiveNotifications().length);
        TestHost.waitFor("the button report", () -> stub.requests("/v1/notification/button-click/").size() == 1);
        assertEquals("22", stub.requests("/v1/notification/button-click/").get(0).params.get("button_id"));
        assertEquals(Arrays.asList("click msg-1 22"), received);
    }

    @Test
    public void aTapWithNothingToOpenIsStillReported() throws Exception {
        Map<String, String> data = push(TestHost.API_KEY);
        // The activity class named in url does not exist, and button 1 gets an action the SDK does
        // not know. Neither tap can open anything.
        data.put("onclick_action", "open-activity");
        data.put("url", "com.example.NoSuchActivity");
        data.put("btn1_action", "open-nothing-known");
        Notification notification = deliver(data);

        TestHost.tap(notification.contentIntent);
        TestHost.tap(notification.actions[0].actionIntent);

        // Null means neither tap started an activity, yet both reports are still expected below.
        assertNull(shadowOf(app()).getNextStartedActivity());
        TestHost.waitFor("the click reports", () -> stub.requests("/v1/notification/click/").size() == 1
                && stub.requests("/v1/notification/button-click/").size() == 1);
    }

    @Test
    public void offlineClicksAreLoggedAndSentByTheNextStart() throws Exception {
        Notification notification = deliver(push(TestHost.API_KEY));
        // Offline from here on: two body taps and one button tap are made. The button tap cancels
        // the notification, which leaves the shade empty for the next deliver to wait on.
        TestHost.online(false);
        TestHost.tap(notification.contentIntent);
        TestHost.tap(notification.actions[0].actionIntent);
        Notification again = deliver(push(TestHost.API_KEY));
        TestHost.tap(again.contentIntent);
        TestHost.settle();
        // While offline, nothing may reach the server.
        assertTrue(stub.requests("/v1/notification/click/").isEmpty());

        TestHost.online(true);
        // Clearing the singleton makes startClient build a new client, as a fresh app start would.
        // That start is expected to send all three logged clicks.
        RalterelClient.instance = null;
        TestHost.startClient(new RalterelConfiguration());
        TestHost.waitFor("the logged clicks", () -> stub.requests("/v1/notification/click/").size() == 2
                && stub.requests("/v1/notification/button-click/").size() == 1);
        // The logged button tap was actions[0], which is button 1 with id 21.
        assertEquals("21", stub.requests("/v1/notification/button-click/").get(0).params.get("button_id"));
    }
}
