/*
 * Click listener that closes an InAppFragment with dismissWithDelay: the popup closes at once, and
 * the host is told 300 ms later.
 */
package app.inapp.type;

import android.view.View;

public class InAppBackListener implements View.OnClickListener{
    public final InAppFragment fragment;

    public InAppBackListener(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        InAppFragment.dismissWithDelay(fragment);
    }
}
