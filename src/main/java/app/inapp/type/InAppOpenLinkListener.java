/*
 * Click listener for the in-app's right button. It opens the button model's contentDescription
 * with ACTION_VIEW from the fragment, then calls the host's onClose.
 */
package app.inapp.type;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.inapp.model.ButtonConfig;

public class InAppOpenLinkListener implements View.OnClickListener {

    public final InAppFragment fragment;
    public final ButtonConfig model;

    public InAppOpenLinkListener(InAppFragment fragment, ButtonConfig model) {
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(model.contentDescription));
        fragment.startActivity(intent);
        // The host is notified right away, with no 300 ms delay and no popup dismissal.
        fragment.listener.onClose();
    }

}
