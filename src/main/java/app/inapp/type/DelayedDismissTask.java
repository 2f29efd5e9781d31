package app.inapp.type;

/**
 * Posted by dismissWithDelay; it tells the host activity to close the in-app, unless the fragment
 * has been detached from it in the meantime.
 */
public class DelayedDismissTask implements Runnable {
    public final InAppFragment fragment;

    public DelayedDismissTask(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.listener != null) {
            fragment.listener.onClose();
        }
    }
}
