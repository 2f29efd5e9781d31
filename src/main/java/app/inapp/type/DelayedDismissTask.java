package app.inapp.type;

/**
 * Posted by dismissWithDelay; it tells the host activity to close the in-app.
 */
public class DelayedDismissTask implements Runnable {
    public final InAppFragment fragment;

    public DelayedDismissTask(InAppFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.listener.onClose();
    }
}
