/*
 * Forwards the token from a successful instance-ID fetch to TokenRegistrar.registerToken, along
 * with the context given at construction; TokenRegistrar attaches it to the instance ID of the
 * Firebase app named "ralterel".
 */
package app.push.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

public class DefaultAppTokenListener implements OnSuccessListener<InstanceIdResult> {

    public final Context context;
    public final TokenRegistrar registrar;

    public DefaultAppTokenListener(TokenRegistrar registrar, Context context) {
        this.registrar = registrar;
        this.context = context;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        String token = instanceIdResult.getToken();
        registrar.registerToken(this.context, token);
    }
}
