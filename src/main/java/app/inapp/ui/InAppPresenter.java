/*
 * Binds an InAppMessage onto an InAppFragment's inflated view and opens it in a PopupWindow.
 * bindPopup binds the view parts and then calls bindWindowSettings through the fragment's
 * presenter. The caller must assign settings before bindPopup runs, because bindWindowSettings
 * reads it with no null check.
 */
package app.inapp.ui;

import app.inapp.model.CloseConfig;
import app.inapp.model.CloseType;
import app.inapp.model.InAppMessage;
import app.inapp.type.InAppBackListener;
import app.inapp.type.InAppCloseListener;
import app.inapp.type.InAppDismissListener;
import app.inapp.type.InAppFragment;
import app.inapp.type.LayoutParams;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.PopupWindow;

import com.ralterel.sdk.R;

public class InAppPresenter {

    public InAppMessage message;
    public InAppFragment fragment;
    public LayoutParams settings;

    public InAppPresenter(InAppMessage message, InAppFragment fragment) {
        this.message = message;
        this.fragment = fragment;
    }

    public void bindPopup() {

        Log.d("InAppPresenter", "bindPopup: ");
        // Looks up root_view from the inflated view's root; the background is set only if that
        // view is found.
        View rootView = fragment.inflatedView.getRootView().findViewById(R.id.root_view);
        if (rootView != null) {
            rootView.setBackgroundColor(fragment.model.position);
        }
        // Text and button parts are bound only when they are flagged present; the image is always
        // bound.
        if (message.title.present) {
            fragment.bindTitle(message.title);
        }
        if (message.body.present) {
            fragment.bindDescription(message.body);
        }
        if (message.rightButton.present) {
            fragment.bindRightButton(message.rightButton);
        }
        if (message.leftButton.present) {
            fragment.bindLeftButton(message.leftButton);
        }
        fragment.bindImage(message.image);
        // Called on fragment.presenter rather than on this, so that presenter's message and
        // settings drive the window.
        fragment.presenter.bindWindowSettings();
    }

    private void bindWindowSettings() {
        CloseConfig closeSettings = this.message.closeSettings;

        fragment.rootView.setBackgroundColor(settings.backgroundColor);
        fragment.popupWindow = new PopupWindow(fragment.inflatedView, settings.getWidth(), settings.getHeight());

        // Focusable layouts get a close icon tinted with the close color; other layouts get click
        // listeners on the inflated view and on the frame layout instead.
        if (settings.focusable) {
            fragment.imageView = fragment.inflatedView.findViewById(R.id.button_close);
            fragment.imageView.setColorFilter(closeSettings.color);
            fragment.imageView.setImageDrawable(getDrawable(fragment, closeSettings.type));
            fragment.imageView.setOnClickListener(new InAppCloseListener(fragment));
        } else {
            fragment.inflatedView.setOnClickListener(new InAppBackListener(fragment));
            fragment.frameLayout.setOnClickListener(new InAppDismissListener(fragment));
        }

        // setElevation exists only from API 21 (Lollipop), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fragment.popupWindow.setElevation(20);
        }
        fragment.popupWindow.setAnimationStyle(R.style.Fade);
        // Anchored to the frame layout with settings.gravity and no offset.
        fragment.popupWindow.showAtLocation(fragment.frameLayout, settings.gravity, 0, 0);
    }

    /**
     * Maps each CloseType to its drawable; a null type returns null.
     */
    private Drawable getDrawable(InAppFragment fragment, CloseType type) {
        if (type == CloseType.CLOSE)
            return fragment.getResources().getDrawable(R.drawable.ic_close);
        else if (type == CloseType.CLOSE_CIRCLE)
            return fragment.getResources().getDrawable(R.drawable.ic_close_frame);
        else if (type == CloseType.CLOSE_WINDOW)
            return fragment.getResources().getDrawable(R.drawable.ic_close_window);
        return null;
    }
}
