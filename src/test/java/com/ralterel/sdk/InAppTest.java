/*
 * Robolectric tests of in-app messages. A message is broadcast to the started client, stored by
 * InAppRepository, and shown once an activity resumes. It appears either as a banner PopupWindow
 * on that activity or by starting InAppActivity, which the tests then create from the recorded
 * intent. Tests tap the shown views and check the links opened, the activity finishing and the
 * isShowing flag on client.inAppMessaging. The last test reloads stored messages from the database
 * and checks that expired ones are dropped without being shown.
 */
package com.ralterel.sdk;

import app.inapp.InAppActivity;
import app.inapp.data.InAppRepository;
import app.inapp.model.InAppMessage;
import app.inapp.type.DisplayType;
import app.inapp.ui.BannerItem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {
    private PushServerStub stub;
    private RalterelClient client;

    /**
     * Each test gets a fresh stub and a newly started client from TestHost.
     */
    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
        client = TestHost.startClient(new RalterelConfiguration());
    }

    /**
     * Builds a message of the given layout with a title, body, right button and image, all
     * present. It expires one hour (3600000 ms) from now, so it is still eligible to show. The
     * right button's contentDescription is the link its tap opens, and the image is served by the
     * stub.
     */
    private InAppMessage message(DisplayType type, String title) {
        InAppMessage message = new InAppMessage();
        message.layout = type;
        message.position = Color.WHITE;
        message.expiresAt = new Date(System.currentTimeMillis() + 3600000);
        message.title.present = message.title.visible = true;
        message.title.text = title;
        message.title.color = Color.BLACK;
        message.body.present = message.body.visible = true;
        message.body.text = "Details";
        message.rightButton.present = message.rightButton.visible = true;
        message.rightButton.text = "Open";
        message.rightButton.textColor = Color.WHITE;
        message.rightButton.backgroundColor = Color.BLUE;
        message.rightButton.contentDescription = "https://shop.example/offer";
        message.image.present = true;
        message.image.url = stub.baseUrl() + "images/banner.png";
        message.image.link = "https://shop.example/image";
        return message;
    }

    /**
     * Broadcasts the message as a parcelable extra, then waits until the repository returns a
     * non-null list. This ensures the message is stored before the test resumes an activity.
     */
    private void send(InAppMessage message) throws Exception {
        Intent intent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        intent.putExtra("action", "inapp-message");
        intent.putExtra("inapp-message", message);
        app().sendBroadcast(intent);
        TestHost.waitFor("the stored message", () -> InAppRepository.getInstance(app()).getMessages() != null);
    }

    /**
     * setup() takes a plain Activity through create, start and resume; the resume is what lets a
     * stored message be shown.
     */
    private static ActivityController<Activity> resumeAnActivity() {
        return Robolectric.buildActivity(Activity.class).setup();
    }

    /**
     * Waits until the latest popup Robolectric tracks exists and is showing, then returns it.
     * Callers compare it against an earlier popup to tell that a new one appeared.
     */
    private static PopupWindow shownPopup() throws Exception {
        TestHost.waitFor("the popup", () -> shadowOf(app()).getLatestPopupWindow() != null
                && shadowOf(app()).getLatestPopupWindow().isShowing());
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsAsABannerThatItsCloseButtonDismisses() throws Exception {
        InAppMessage header = message(DisplayType.HEADER, "Banner one");
        // message() leaves the left button absent, so it is enabled here to check its text.
        header.leftButton.present = header.leftButton.visible = true;
        header.leftButton.text = "Later";
        send(header);
        resumeAnActivity();
        PopupWindow banner = shownPopup();
        View view = banner.getContentView();
        assertEquals("Banner one", text(view, R.id.text_view_title));
        assertEquals("Open", text(view, R.id.button_right));
        assertEquals("Later", text(view, R.id.button_left));
        assertNotNull(((ImageView) view.findViewById(R.id.button_close)).getDrawable());

        // Closing the banner dismisses the popup and clears isShowing; only then is the second
        // message shown below.
        view.findViewById(R.id.button_close).performClick();
        assertFalse(banner.isShowing());
        assertFalse(client.inAppMessaging.isShowing);

        send(message(DisplayType.HEADER, "Banner two"));
        resumeAnActivity();
        // shownPopup returns the latest popup, so waiting until it differs from the first banner
        // proves that a new one was created.
        TestHost.waitFor("the second banner", () -> shownPopup() != banner);
        PopupWindow second = shownPopup();
        assertEquals("Banner two", text(second.getContentView(), R.id.text_view_title));

        // a banner of another type shows too (at the bottom)
        new BannerItem(resumeAnActivity().get(), message(DisplayType.MODAL, "Bottom"), client.inAppMessaging).show();
        TestHost.waitFor("the bottom banner", () -> shownPopup() != second);
        assertEquals("Bottom", text(shownPopup().getContentView(), R.id.text_view_title));
    }

    /**
     * Sends the message, resumes an activity and waits for isShowing. For these layouts the client
     * starts InAppActivity rather than a popup. Robolectric only records started activities, so
     * the recorded intent is used here to create and resume it.
     */
    private ActivityController<InAppActivity> openInAppActivity(InAppMessage message) throws Exception {
        send(message);
        resumeAnActivity();
        TestHost.waitFor("the in-app activity", () -> client.inAppMessaging.isShowing);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(InAppActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(InAppActivity.class, intent).setup();
    }

    @Test
    public void inAppActivityWithoutAMessageFinishes() {
        // Started with no message extra, the activity finishes during setup.
        InAppActivity activity = Robolectric.buildActivity(InAppActivity.class, new Intent(app(), InAppActivity.class)).setup().get();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void modalShowsItsPartsAndTheCloseIconEndsTheActivity() throws Exception {
        InAppActivity activity = openInAppActivity(message(DisplayType.MODAL, "Modal")).get();
        PopupWindow popup = shownPopup();
        View view = popup.getContentView();
        assertEquals("Modal", text(view, R.id.text_view_title));
        assertEquals("Details", text(view, R.id.text_view_description));
        assertEquals("Open", text(view, R.id.button_right));
        // message() leaves the left button absent, so the modal hides it as GONE.
        assertEquals(View.GONE, view.findViewById(R.id.button_left).getVisibility());

        view.findViewById(R.id.button_close).performClick();
        TestHost.waitFor("the activity to finish", activity::isFinishing);
        assertFalse(popup.isShowing());
        assertFalse(client.inAppMessaging.isShowing);
    }

    @Test
    public void closeTappedJustBeforeTheActivityGoesEndsQuietly() throws Exception {
        ActivityController<InAppActivity> controller = openInAppActivity(message(DisplayType.MODAL, "Modal"));
        shownPopup().getContentView().findViewById(R.id.button_close).performClick();
        // Tearing the activity down before the delayed close runs must leave it not finishing and
        // throw nothing once settle runs the pending work.
        controller.pause().stop().destroy(); // within the close's 300 ms delay
        TestHost.settle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void fullScreenButtonOpensItsLink() throws Exception {
        InAppActivity activity = openInAppActivity(message(DisplayType.FULL, "Full")).get();
        Button button = shownPopup().getContentView().findViewById(R.id.button_right);
        // The tap opens the right button's contentDescription as a link and finishes the activity.
        button.performClick();
        assertEquals("https://shop.example/offer", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void imageLoadsAndOpensItsLink() throws Exception {
        InAppActivity activity = openInAppActivity(message(DisplayType.IMAGE, "Image")).get();
        View view = shownPopup().getContentView();
        assertFalse(view.findViewById(R.id.button_close).hasOnClickListeners()); // not focusable: no close icon
        ImageView image = view.findViewById(R.id.image_view);
        // The image arrives from the stub asynchronously, so the test waits for its drawable
        // before tapping; the tap opens image.link.
        TestHost.waitFor("the image", () -> image.getDrawable() != null);
        image.performClick();
        assertEquals("https://shop.example/image", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedMessagesSurviveARestartAndExpiredOnesAreNotShown() throws Exception {
        InAppMessage stored = message(DisplayType.FULL, "Kept");
        InAppRepository.getInstance(app()).insert(stored);
        // Clearing the singleton forces the next getInstance to read back from the database. This
        // proves that layout, texts, expiry date and image url survived storage.
        InAppRepository.instance = null;
        List<InAppMessage> loaded = InAppRepository.getInstance(app()).getMessages();
        assertEquals(1, loaded.size());
        InAppMessage back = loaded.get(0);
        assertEquals(DisplayType.FULL, back.layout);
        assertEquals("Kept", back.title.text);
        assertEquals("https://shop.example/offer", back.rightButton.contentDescription);
        assertEquals(stored.expiresAt, back.expiresAt);
        assertEquals(stored.image.url, back.image.url);
        // Empties the table, so only the expired message below is stored.
        InAppRepository.getInstance(app()).database.delete("InAppTable", null, null);

        InAppMessage expired = message(DisplayType.MODAL, "Old");
        // Expiry is one second in the past.
        expired.expiresAt = new Date(System.currentTimeMillis() - 1000);
        send(expired);
        resumeAnActivity();
        // getMessages returns null once nothing is stored, so the expired message is removed
        // rather than shown. settle lets pending work run before the checks that no activity was
        // started and that isShowing stayed false.
        TestHost.waitFor("the store to be cleared", () -> InAppRepository.getInstance(app()).getMessages() == null);
        TestHost.settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(client.inAppMessaging.isShowing);
    }
}
