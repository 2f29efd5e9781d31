/*
 * Robolectric tests of the notification builders and NotificationUtils against a started client
 * whose JSON and click listeners append to heard. One shared data() map describes a message with
 * one button and a stub-served icon and image. Each builder is given that map and posts through
 * the system NotificationManager. The tests inspect the posted Notification, tap its content
 * intent or fire its delete intent, then check the links opened, the listener calls and the
 * dismiss report the stub receives.
 */
package com.ralterel.sdk;

import app.notification.NotificationUtils;
import app.notification.builder.BaseNotification;
import app.notification.builder.BigPictureNotification;
import app.notification.builder.BigTextNotification;
import app.notification.builder.DefaultNotification;
import app.notification.builder.LargeIconNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's notification classes, and dismissing what they post.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryNotificationTest {
    private PushServerStub stub;
    private NotificationManager notifications;
    /**
     * Listener calls in the order they occur; the tap test compares the whole list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
        TestHost.startClient(new RalterelConfiguration()
                .setRalterelJsonDataListener(json -> heard.add("json " + json))
                .setNotificationClickListener((messageId, buttonId) -> heard.add("click " + messageId + " " + buttonId)));
        notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The "Low" priority puts notifications on the low-priority channel. The buttons JSON holds
     * one button, so builders that add buttons give one action. The icon and image point at the
     * stub so their downloads can be made to fail.
     */
    private Map<String, String> data() {
        Map<String, String> data = new HashMap<>();
        data.put("api_key", TestHost.API_KEY);
        data.put("notification_id", "31");
        data.put("title", "News");
        data.put("body", "A new article");
        data.put("priority", "Low");
        data.put("onclick_action", "open-link");
        data.put("url", "https://news.example/");
        data.put("buttons", "[{\"id\":\"1\",\"title\":\"Read\",\"icon_number\":\"3\",\"content\":\"\","
                + "\"onclick_action\":\"open-link\",\"final_address\":\"https://news.example/1\"}]");
        data.put("icon", stub.baseUrl() + "images/icon.png");
        data.put("image", stub.baseUrl() + "images/image.png");
        return data;
    }

    /**
     * Clears both Robolectric's record and the active notifications, then builds and posts. The
     * wait covers builders that post only after downloading images, and exactly one active
     * notification means it is the one just built.
     */
    private Notification posted(BaseNotification notification) throws Exception {
        shadowOf(notifications).getAllNotifications().clear();
        notifications.cancelAll();
        notification.prepare();
        TestHost.waitFor("the notification", () -> notifications.getActiveNotifications().length == 1);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void eachBuilderPostsItsNotification() throws Exception {
        Notification plain = posted(new DefaultNotification(app(), data(), "sdk-token"));
        assertEquals("News", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ralterel_low_priority", plain.getChannelId());

        Notification bigText = posted(new BigTextNotification(app(), data(), "sdk-token"));
        assertEquals(NotificationCompat.BigTextStyle.class.getName(), bigText.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));

        Notification largeIcon = posted(new LargeIconNotification(app(), data(), "sdk-token"));
        assertNotNull(largeIcon.getLargeIcon());
        assertEquals(1, largeIcon.actions.length);

        Notification bigPicture = posted(new BigPictureNotification(app(), data(), "sdk-token"));
        assertEquals(NotificationCompat.BigPictureStyle.class.getName(), bigPicture.extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));

        // another message's notification stands beside it
        new DefaultNotification(app(), data(), "sdk-token-2").prepare();
        assertEquals(2, notifications.getActiveNotifications().length);
    }

    @Test
    public void aFailedPictureDownloadStillPostsTheNotification() throws Exception {
        // With the icon answering 404, the large-icon notification has no large icon and the
        // big-picture one has no style template, yet both are still posted.
        stub.answer("/images/icon.png", 404);
        assertNull(posted(new LargeIconNotification(app(), data(), "sdk-token")).getLargeIcon());
        assertNull(posted(new BigPictureNotification(app(), data(), "sdk-token")).extras.getString(NotificationCompat.EXTRA_COMPAT_TEMPLATE));

        Map<String, String> data = data();
        data.remove("image");
        notifications.cancelAll();
        // With the image removed, NotificationUtils still posts, with no large icon.
        new NotificationUtils().showNotification(app(), data, "{\"k\":2}");
        TestHost.waitFor("the notification", () -> notifications.getActiveNotifications().length == 1);
        assertNull(notifications.getActiveNotifications()[0].getNotification().getLargeIcon());
    }

    @Test
    public void defaultNotificationTapOpensItsUrlAndShowsItsButtons() throws Exception {
        Notification notification = posted(new DefaultNotification(app(), data(), "sdk-token"));
        assertEquals(1, notification.actions.length);

        TestHost.tap(notification.contentIntent);
        assertEquals("https://news.example/", shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void notificationUtilsChecksTheKeyAndPostsUnderTheJsonTag() throws Exception {
        NotificationUtils utils = new NotificationUtils();
        Map<String, String> data = data();
        data.remove("icon");
        data.remove("image");
        // A message counts as this SDK's only when its api_key equals the key the client started
        // with; "other" is rejected.
        assertTrue(utils.isRalterelMessage(app(), new RemoteMessage.Builder("s").setData(data).build()));
        data.put("api_key", "other");
        assertFalse(utils.isRalterelMessage(app(), new RemoteMessage.Builder("s").setData(data).build()));

        utils.showNotification(app(), data, "{\"k\":1}");
        // The json argument becomes the posted notification's tag.
        assertEquals("{\"k\":1}", notifications.getActiveNotifications()[0].getTag());
        assertEquals(1, notifications.getActiveNotifications()[0].getNotification().actions.length);

        data.remove("buttons");
        notifications.cancelAll();
        utils.showNotification(app(), data, "{\"k\":1}");
        // Without buttons, the notification has no actions array at all.
        assertNull(notifications.getActiveNotifications()[0].getNotification().actions);
    }

    @Test
    public void tapHandsTheJsonPayloadAndTheClickToTheApp() throws Exception {
        Map<String, String> data = data();
        data.put("json", "{\"page\":\"news\"}");
        Notification notification = posted(new LargeIconNotification(app(), data, "sdk-token"));

        TestHost.tap(notification.contentIntent);

        assertEquals("https://news.example/", shadowOf(app()).getNextStartedActivity().getDataString());
        // The click reaches its listener first, with the token given to the builder as the message
        // id and -1 as the button, followed by the json value from the data.
        assertEquals(Arrays.asList("click sdk-token -1", "json {\"page\":\"news\"}"), heard);
    }

    @Test
    public void dismissReportsTheNotificationToTheServer() throws Exception {
        Notification notification = posted(new LargeIconNotification(app(), data(), "sdk-token"));

        // Firing the delete intent, as clearing the notification would, sends a delete report. Its
        // params carry the notification id from data(), website id "7" and the key.
        notification.deleteIntent.send();
        TestHost.waitFor("the dismiss report", () -> stub.requests("/v1/notification/delete/").size() == 1);
        PushServerStub.Recorded report = stub.requests("/v1/notification/delete/").get(0);
        assertEquals("31", report.params.get("notification_id"));
        assertEquals("7", report.params.get("website_id"));
        assertEquals(TestHost.API_KEY, report.params.get("api_key"));
    }
}
