/*
 * Shows one message as a banner popup. Static fields hold the banner state and the host of the
 * item created last. show() builds the popup, binds the title, the image and any present buttons,
 * displays it and marks the state running. onClosed() marks it closed and clears the host's
 * showing flag.
 */
package app.inapp.ui;

import app.inapp.InAppHost;
import app.inapp.InAppManager;
import app.inapp.model.InAppMessage;
import app.inapp.model.ViewState;
import app.inapp.type.BannerPopup;
import app.inapp.type.LayoutParams;

import android.app.Activity;
import android.util.Log;

public class BannerItem implements Banner {
    public final InAppMessage message;
    /**
     * Static, so all instances share it, and getState reports the same value for any item.
     */
    public static ViewState state;
    public static InAppHost host;
    public BannerPopup bannerView;
    public LayoutParams settings;
    public Activity activity;


    static {
        state = ViewState.NON_EXIST;
    }

    public BannerItem(Activity activity, InAppMessage inAppMessage, InAppHost host) {
        this.activity = activity;
        this.message = inAppMessage;
        // The static host is replaced by each new item; onClosed casts it to InAppManager.
        BannerItem.host = host;
    }

    public void show() {

        bannerView = new BannerPopup();
        // Layout params are built from the message layout before inflation and are passed to
        // show() at the end.
        settings = bannerView.createLayoutParams(message.layout);
        bannerView.inflateView(activity, message.position);

        bannerView.bindTitle(message.title);

        if (message.rightButton.present) {
            bannerView.bindRightButton(message.rightButton);
        }
        if (message.leftButton.present) {
            bannerView.bindLeftButton(message.leftButton);
        }
        bannerView.bindImage(activity, message.image);

        bannerView.show(settings, activity, message.closeSettings);

        BannerItem.state = ViewState.IS_RUNNING;
    }

    public static void onClosed() {
        Log.d("BannerItem", "inAppClosed: ");
        state = ViewState.CLOSED;
        ((InAppManager) BannerItem.host).isShowing = false;
    }

    public final ViewState getState() {

        return state;
    }
}
