/*
 * Success callback used by FirebaseRegistrar.execute when Firebase is enabled or
 * RalterelClient.initialized is set. It passes each token, with the context given at construction,
 * to the owning registrar.
 */
package app.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

/**
 * Forwards the default app's instance-id token to sendTokenToRalterel.
 */
public class FirebaseTokenSuccessHandler implements OnSuccessListener<InstanceIdResult> {

    public final FirebaseRegistrar owner;
    public final Context context;

    public FirebaseTokenSuccessHandler(FirebaseRegistrar owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        // The token goes on unchecked. sendTokenToRalterel does nothing for a null token.
        String token = instanceIdResult.getToken();
        owner.sendTokenToRalterel(context, token);
    }
}
