package app.common.async;

import android.os.AsyncTask;

/**
 * An AsyncTask that hands its result to a callback on the main thread.
 */
public abstract class AsyncCallbackTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public interface Callback<Result> {
        void onResult(Result result);
    }

    private final Callback<Result> callback;

    public AsyncCallbackTask(Callback<Result> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
