package app.inapp.type;

import android.view.View;

/**
 * Click listener that hands its InAppFragment to dismissWithDelay, so the popup closes at once and
 * the host activity is told to close 300 ms later.
 */
public class InAppDismissListener implements View.OnClickListener{
    public final InAppFragment fragment;

    public InAppDismissListener(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InAppFragment.dismissWithDelay(fragment);
    }
}
