/*
 * Click listener for the banner's close button; a tap calls BannerPopup.dismiss for its popup.
 */
package app.inapp.type;

import android.view.View;

public class CloseButtonListener implements View.OnClickListener{

    public final BannerPopup popup;

    public CloseButtonListener(BannerPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        BannerPopup.dismiss(this.popup);
    }
}
