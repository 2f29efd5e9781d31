/*
 * Hosts one in-app message. onCreate copies the serialized message from the launch intent into the
 * arguments of a new InAppFragment and adds that fragment over the content view. onClose, called
 * back by that fragment, finishes the activity and clears the client's showing flag, so a later
 * resumed activity can show another message.
 */
package app.inapp;

import app.inapp.model.InAppMessage;
import app.inapp.type.InAppFragment;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ralterel.sdk.RalterelClient;

/**
 * Shows a MODAL, FULL or IMAGE in-app message (extra "InAppActivity.model") in InAppFragment.
 */
public class InAppActivity extends FragmentActivity implements InAppFragment.InAppCloseCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on a fresh start, because after recreation the fragment
        // manager restores it and adding again would stack a second copy.
        if (savedInstanceState == null) {
            InAppMessage message = (InAppMessage) getIntent().getSerializableExtra("InAppActivity.model");
            Bundle arguments = new Bundle();
            arguments.putSerializable("InAppActivity.model", message);
            InAppFragment fragment = new InAppFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void onClose() {
        finish();
        // Guarded because the client may not exist; without clearing the flag, InAppManager would
        // skip every later resume.
        if (RalterelClient.instance != null) {
            RalterelClient.instance.inAppMessaging.isShowing = false;
        }
    }
}
