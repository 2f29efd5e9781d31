/*
 * Click listener that closes its BannerPopup through BannerPopup.dismiss; BannerPopup's link
 * listener extends it and calls it after opening the link.
 */
package app.inapp.type;

import android.view.View;

public class DismissPopupListener implements View.OnClickListener{

    public final BannerPopup popup;

    public DismissPopupListener(BannerPopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        BannerPopup.dismiss(popup);
    }
}
