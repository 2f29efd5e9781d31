/*
 * Passes each fetched instance-ID token, with the stored context, to TokenRegistrar.registerToken;
 * TokenRegistrar attaches it to the default FirebaseInstanceId when Firebase is enabled or when it
 * initialized the default app itself.
 */
package app.push.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

public class DefaultTokenListener implements OnSuccessListener<InstanceIdResult> {

    public final Context context;
    public final TokenRegistrar registrar;

    public DefaultTokenListener(TokenRegistrar registrar, Context context) {
        this.registrar = registrar;
        this.context = context;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        String token = instanceIdResult.getToken();
        registrar.registerToken(this.context, token);
    }
}
