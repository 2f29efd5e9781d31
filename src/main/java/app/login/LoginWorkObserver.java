/*
 * Watches the WorkInfo LiveData of the login request and calls LoginController.saveLoginTime when
 * the work succeeds. It is a Runnable so that LoginController can post it to the main looper,
 * where observeForever must be called.
 */
package app.login;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

public class LoginWorkObserver implements Runnable {

    public final LoginController controller;
    public final LiveData liveData;

    public LoginWorkObserver(LoginController controller, LiveData liveData) {

        this.controller = controller;
        this.liveData = liveData;
    }

    @Override
    public void run() {
        // observeForever binds to no lifecycle owner, so this observer stays attached until
        // onChanged removes it.
        liveData.observeForever(new Observer<WorkInfo>() {
            @Override
            public void onChanged(@Nullable WorkInfo workInfo) {
                // Only SUCCEEDED records the time. Any finished state (SUCCEEDED, FAILED or
                // CANCELLED) detaches the observer; running states keep it attached.
                if (workInfo != null && workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                    controller.saveLoginTime();
                    liveData.removeObserver(this);
                } else if (workInfo != null && workInfo.getState().isFinished()) {
                    liveData.removeObserver(this);
                }
            }
        });
    }
}
