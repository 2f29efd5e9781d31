/*
 * Runs a host application under Robolectric in one fixed order. App.onCreate starts
 * PushServerStub, sets up a connected device with location permission and a last known fix,
 * initializes WorkManager and registers the client with listeners that append to heard. The single
 * test then drives the steps: location report, first activity, new token, an incoming push, a tap
 * on the notification, a tap on a button, a dismissed notification and an in-app message. Each
 * step waits for the server requests and listener lines it expects, then report prints them and
 * empties heard, so each step's wait on heard starts from an empty list.
 */
package example;

import app.inapp.InAppActivity;
import app.inapp.model.InAppMessage;
import app.inapp.type.DisplayType;
import app.notification.builder.LargeIconNotification;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.najvasdk.Class.RalterelUserHandler;
import com.ralterel.najvasdk.service.RalterelMessagingService;
import com.ralterel.sdk.R;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;
import com.ralterel.sdk.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.PushServerStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * An example host app, run under Robolectric against the push-server stand-in: it starts the SDK
 * in its Application, opens an activity, gets a token and a push (FCM's part), taps and dismisses,
 * and shows an in-app message, printing what each step did.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHostApp.App.class)
public class ExampleHostApp {
    /**
     * Static so that the listener lambdas built in App.onCreate, which run before any test
     * instance exists, and the test itself share one list; report clears it after each step.
     */
    static final List<String> heard = new ArrayList<>();

    /** The host app: starts the SDK with every listener set. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The server is started before the client is created at the end of onCreate; an
            // IOException here aborts application start-up as an IllegalStateException.
            try {
                PushServerStub.start();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            // the device: network up, location allowed, a last known fix
            TestHost.online(true);
            // The location grant and the GPS fix below let the location-enabled configuration find
            // a position; the first step waits for the location request this allows.
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.85);
            fix.setLongitude(2.35);
            shadowOf((LocationManager) getSystemService(LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            // what the SDK's start-up provider does on a device (Robolectric starts no providers)
            AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer.class);
            // Each listener appends a labelled line to heard, so report shows which callbacks
            // fired and the waits in run can count them.
            RalterelConfiguration configuration = new RalterelConfiguration()
                    .setLocationEnabled(true)
                    .setRalterelJsonDataListener(json -> heard.add("json listener: " + json))
                    .setNotificationClickListener((id, button) -> heard.add("click listener: " + id + ", button " + button))
                    .setReceiveNotificationListener(id -> heard.add("receive listener: " + id))
                    .setUserSubscriptionListener(new RalterelUserHandler() {
                        @Override
                        public void ralterelUserSubscribed(String userId) {
                            heard.add("user listener: " + userId);
                        }
                    });
            // The returned client is an ActivityLifecycleCallbacks, so it sees every activity the
            // test builds; run later reaches the same client through the no-argument getInstance
            // and takes its context as the Application.
            registerActivityLifecycleCallbacks(RalterelClient.getInstance(this, configuration, "example-api-key", 1001));
        }
    }

    /**
     * How many recorded server requests report has already printed; it is an index into the
     * server's request list.
     */
    private int seen;

    /**
     * Prints the requests recorded since the previous call, then every heard line, and clears
     * heard. For example, with seen 1 and three recorded requests, only the last two are printed
     * and seen becomes 3. Because seen indexes the server's list, that list must only grow between
     * calls.
     */
    private void report(String step) throws Exception {
        PushServerStub stub = PushServerStub.start();
        List<PushServerStub.Recorded> requests = stub.requests();
        System.out.println("\n== " + step);
        for (PushServerStub.Recorded r : requests.subList(seen, requests.size())) {
            System.out.println("   server got: " + r);
        }
        seen = requests.size();
        for (String line : heard) {
            System.out.println("   app heard:  " + line);
        }
        heard.clear();
    }

    @Test
    public void run() throws Exception {
        Application app = (Application) RalterelClient.getInstance().context;
        PushServerStub stub = PushServerStub.start();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The location request is the first thing the scenario checks, and it comes from app start
        // alone, before any activity exists.
        TestHost.waitFor("the location report", () -> !stub.requests("/v1/location/").isEmpty());
        System.out.println("Example host app against the push-server stand-in at " + stub.baseUrl());
        // Reads the api key from the "ralterel" preferences in private mode (0) and counts the
        // notification channels that exist before any push arrives.
        System.out.println("   api key saved: " + app.getSharedPreferences("ralterel", 0).getString("api_key", null)
                + ", channels: " + notifications.getNotificationChannels().size());
        report("app start: location report");

        // A plain activity reaching the client's lifecycle callbacks; the wait below expects a
        // current-user request to follow it.
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.waitFor("the login report", () -> !stub.requests("/v1/current-user/").isEmpty());
        report("first activity: login report");

        Robolectric.setupService(RalterelMessagingService.class).onNewToken("example-fcm-token");
        // Needs exactly one heard line, from the user subscription, and exactly one request at the
        // root path. Both counts work only because report emptied heard and nothing else has
        // requested that path yet.
        TestHost.waitFor("the user token", () -> heard.size() == 1 && stub.requests("/").size() == 1);
        report("new token: sign-up, then remote config");

        Map<String, String> data = new HashMap<>();
        data.put("api_key", "example-api-key");
        data.put("notification_id", "501");
        data.put("title", "Spring sale");
        data.put("body", "Half price today");
        data.put("onclick_action", "open-link");
        data.put("url", "https://shop.example/sale");
        data.put("json-data", "{\"coupon\":\"SPRING\"}");
        // Adds the same six keys for each button. For example, n = "2" gives btn2_title "Text us",
        // btn2_id "72" and btn2_action "open-sms", while both buttons share btn_final_address
        // "5550100".
        for (String n : new String[]{"1", "2"}) {
            data.put("btn" + n + "_enabled", "true");
            data.put("btn" + n + "_title", n.equals("1") ? "Call us" : "Text us");
            data.put("btn" + n + "_icon", n);
            data.put("btn" + n + "_id", "7" + n);
            data.put("btn" + n + "_action", n.equals("1") ? "open-call" : "open-sms");
            data.put("btn" + n + "_final_address", "5550100");
        }
        // The icon and image URLs point at the server, so the notification's image downloads show
        // up among its recorded requests.
        data.put("icon", stub.baseUrl() + "images/icon.png");
        data.put("image", stub.baseUrl() + "images/sale.png");
        Robolectric.setupService(RalterelMessagingService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm").setMessageId("m-501").setData(data).build());
        // Waits for the single posted notification and for two listener lines; heard was empty
        // after the last report.
        TestHost.waitFor("the notification", () -> notifications.getActiveNotifications().length == 1 && heard.size() == 2);
        Notification shown = notifications.getActiveNotifications()[0].getNotification();
        System.out.println("\n   notification: \"" + shown.extras.getString(Notification.EXTRA_TITLE) + "\", "
                + shown.actions.length + " buttons, large icon " + (shown.getLargeIcon() != null)
                + ", style " + shown.extras.getString(Notification.EXTRA_TEMPLATE));
        report("push with json-data, two buttons, icon and image");

        // Sends the notification's content intent as a tap would. The intent it starts is read
        // back from the shadow, because Robolectric records started activities rather than
        // launching them.
        TestHost.tap(shown.contentIntent);
        Intent opened = shadowOf(app).getNextStartedActivity();
        TestHost.waitFor("the click report", () -> !stub.requests("/v1/notification/click/").isEmpty() && !heard.isEmpty());
        System.out.println("\n   opened: " + opened.getAction() + " " + opened.getData());
        report("tap on the notification");

        // The second action is the second button. The count of active notifications printed below
        // shows whether the tap removed the notification.
        TestHost.tap(shown.actions[1].actionIntent);
        opened = shadowOf(app).getNextStartedActivity();
        TestHost.waitFor("the button report", () -> !stub.requests("/v1/notification/button-click/").isEmpty() && !heard.isEmpty());
        System.out.println("\n   opened: " + opened.getAction() + " " + opened.getData() + ", notifications left: " + notifications.getActiveNotifications().length);
        report("tap on a button");

        // A copy of the push data with id 502 and an empty buttons list, posted straight through
        // LargeIconNotification with message id "m-502". The wait for exactly one active
        // notification needs the earlier one to be gone by now.
        Map<String, String> news = new HashMap<>(data);
        news.put("notification_id", "502");
        news.put("buttons", "[]");
        new LargeIconNotification(app, news, "m-502").prepare();
        TestHost.waitFor("the library notification", () -> notifications.getActiveNotifications().length == 1);
        // Sending the delete intent does what a swipe-dismiss fires, and should produce the delete
        // request the next wait looks for.
        notifications.getActiveNotifications()[0].getNotification().deleteIntent.send();
        TestHost.waitFor("the dismiss report", () -> !stub.requests("/v1/notification/delete/").isEmpty());
        report("a library notification posted, then dismissed");

        // MODAL makes InAppManager.show start InAppActivity instead of a banner. expiresAt one
        // hour ahead (3600000 ms) passes the unexpired check made on resume.
        InAppMessage message = new InAppMessage();
        message.layout = DisplayType.MODAL;
        message.position = Color.WHITE;
        message.expiresAt = new Date(System.currentTimeMillis() + 3600000);
        message.title.present = message.title.visible = true;
        message.title.text = "Welcome back";
        message.title.color = Color.BLACK;
        Intent broadcast = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // The "action" extra is what IntentDispatcher uses to pick InAppManager.handle, which
        // stores the message extra below.
        broadcast.putExtra("action", "inapp-message");
        broadcast.putExtra("inapp-message", message);
        app.sendBroadcast(broadcast);
        // Settling first matters because the store insert runs as a separate task, and the
        // activity resumed next loads whatever has been stored by then.
        TestHost.settle();
        // Resuming this activity makes InAppManager load and show the stored message, and show
        // sets isShowing before it starts InAppActivity.
        Robolectric.buildActivity(Activity.class).setup();
        TestHost.waitFor("the in-app activity", () -> RalterelClient.getInstance().inAppMessaging.isShowing);
        // Builds InAppActivity from the intent show started, since Robolectric does not launch it
        // on its own.
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TestHost.waitFor("the popup", () -> shadowOf(app).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        System.out.println("\n== in-app message: shown " + popup.isShowing() + ", title \""
                + ((TextView) popup.getContentView().findViewById(R.id.text_view_title)).getText() + "\"");
        // Clicking close is expected to reach InAppActivity.onClose, which finishes the activity;
        // the wait below checks isFinishing.
        popup.getContentView().findViewById(R.id.button_close).performClick();
        TestHost.waitFor("the close", inApp::isFinishing);
        System.out.println("   closed: popup showing " + popup.isShowing() + ", activity finishing " + inApp.isFinishing());
    }
}
