/*
 * Click listener that closes an InAppFragment with dismissWithDelay, which closes the popup now
 * and calls the host's onClose after 300 ms.
 */
package app.inapp.type;

import android.view.View;

public class InAppCloseListener implements View.OnClickListener{

    public final InAppFragment fragment;

    public InAppCloseListener(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InAppFragment.dismissWithDelay(fragment);
    }
}
