/*
 * Sets up a Firebase app from fixed options, requests its instance-id token and passes the result
 * to sendTokenToRalterel through one of two success listeners. execute chooses which FirebaseApp
 * to query from configuration.isFirebaseEnabled() and the static RalterelClient.initialized flag,
 * which it may set itself. sendTokenToRalterel decides whether the token needs registering. If it
 * does, it sets static AppUtils fields and starts a TokenSyncTask. run lets the registrar be
 * started as a Thread.
 */
package app.notification;

import app.sdk.core.AppUtils;
import app.net.request.Logger;
import app.net.request.StorageKey;
import app.sdk.core.sync.TokenSyncTask;
import app.location.LocationControllerImpl;
import app.remote.config.RemoteConfigThread;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralterel.sdk.RalterelClient;

public class FirebaseRegistrar extends Thread implements PushTokenHandler {

    public final Context context;
    public final String appKey;
    public final int websiteId;
    /**
     * The token known to the caller at construction. When it is null, an incoming token equal to
     * the saved one is still registered if it is not empty.
     */
    public String token;

    public FirebaseRegistrar(@NonNull  Context context, @NonNull String appKey, int websiteId, String token) {
        super();
        this.context = context;
        this.appKey = appKey;
        this.websiteId = websiteId;
        this.token = token;
    }


    @Override
    public void execute() {
        // The options come from StorageKey constants, so the same values apply under either app
        // name below.
        FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
        builder.setApplicationId(StorageKey.FIREBASE_APPLICATION_ID.value);
        builder.setApiKey(StorageKey.FIREBASE_API_KEY.value);
        builder.setDatabaseUrl(StorageKey.FIREBASE_DATABASE_URL.value);

        FirebaseOptions options = builder.build();

        // Applies when Firebase is not enabled in the configuration. If a default app exists, the
        // options register under the name "ralterel". If getInstance() throws, they become the
        // default app and RalterelClient.initialized is set.
        if(!RalterelClient.configuration.isFirebaseEnabled()){
            try {
                FirebaseApp.getInstance();
                Logger.info("FirebaseInitialization", "default firebase app found, registering ralterel in other scope");
                FirebaseApp.initializeApp(context, options, "ralterel");
            }catch (Exception e){
                Logger.info("FirebaseInitialization", "no default firebase app found, initializing ralterel as default");
                FirebaseApp.initializeApp(context, options);
                RalterelClient.initialized = true;
            }
        }

        // Uses the default app when Firebase is enabled or was just initialized here; otherwise
        // uses the "ralterel" app.
        if(RalterelClient.configuration.isFirebaseEnabled() || RalterelClient.initialized){
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new FirebaseTokenSuccessHandler(this, context));
        }else {
            FirebaseApp firebaseApp = FirebaseApp.getInstance("ralterel");
            FirebaseInstanceId.getInstance(firebaseApp).getInstanceId().addOnSuccessListener(new FirebaseTokenSuccessListener(this, context));
        }
    }

    @Override
    public void run() {
        this.execute();
    }

    public final void sendTokenToRalterel(Context context, String token) {
        // Rules: a null token does nothing. A token that differs from the saved preference,
        // including when nothing is saved, registers. An equal token registers only when the
        // constructor token was null and the token is not empty. For example, saved "A" and
        // incoming "A" register when this.token is null but are skipped when it is "A".
        String savedFirebaseToken = AppUtils.getPreference(context, StorageKey.FIREBASE_TOKEN.value);
        boolean shouldRegister = false;
        if (token != null) {
            if (!token.equals(savedFirebaseToken)) {
                shouldRegister = true;
            } else if (this.token == null && !token.isEmpty()) {
                shouldRegister = true;
            }
        }

        if (shouldRegister) {
            Logger.info("PushNotification", "Registering firebase token to ralterel");
            // These static fields are set before TokenSyncTask is built, so AppUtils.getSyncData()
            // is called after they change.
            AppUtils.saveApiKey(context, this.appKey);
            AppUtils.firebaseToken = token;
            AppUtils.websiteId = this.websiteId;
            TokenSyncTask tokenSyncTask = new TokenSyncTask(context, new LocationControllerImpl(context), new RemoteConfigThread(context), AppUtils.getSyncData());
            tokenSyncTask.start();
        }
    }
}
