package app.inapp.type;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.inapp.model.ImageConfig;

/**
 * Click listener for the in-app image. It opens the image model's link with ACTION_VIEW through
 * the fragment.
 */
public class OpenUrlDialogListener implements View.OnClickListener {

    public final InAppFragment fragment;
    public final ImageConfig model;

    public OpenUrlDialogListener(InAppFragment fragment, ImageConfig model) {
        this.fragment = fragment;
        this.model = model;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(model.link));
        fragment.startActivity(intent);
        // Then it calls the host's onClose directly, with no delay or null check.
        fragment.listener.onClose();
    }

}
