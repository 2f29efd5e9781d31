/*
 * Click listener for the in-app's left button. It opens the button model's contentDescription with
 * ACTION_VIEW through the fragment.
 */
package app.inapp.type;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.inapp.model.ButtonConfig;

public class InAppOpenUrlListener implements View.OnClickListener {

    public final InAppFragment fragment;
    public final ButtonConfig model;

    public InAppOpenUrlListener(InAppFragment fragment, ButtonConfig model) {
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(model.contentDescription));
        fragment.startActivity(intent);
        // Then it calls the host's onClose at once, with no delay and no popup dismissal.
        fragment.listener.onClose();
    }

}
