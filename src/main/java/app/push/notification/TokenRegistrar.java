package app.push.notification;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralterel.sdk.RalterelClient;

import app.push.sdk.ClientData;
import app.push.sdk.base.util.Constants;
import app.push.sdk.base.util.Logger;
import app.push.sdk.push.PushNetworkManager;
import app.push.sdk.signup.SignupHandler;
import app.push.sdk.user.UserNetworkManager;

/**
 * Initializes Firebase and registers the device token.
 */

public class TokenRegistrar extends Thread implements NotificationHandler {
    public final String apiKey;
    public final Context context;
    public final int clientId;
    public String token;


    /**
     * @param context  a Context to get things up!
     * @param apiKey   key identifying the application; stored before signup.
     * @param clientId client id stored before signup.
     * @param token    previously known token, may be null.
     */
    public TokenRegistrar(@NonNull Context context, @NonNull String apiKey, int clientId, String token) {
        this.context = context;
        this.apiKey = apiKey;
        this.clientId = clientId;
        this.token = token;
    }

    /**
     * When the host app does not use Firebase, registers this SDK's options. If a default app
     * already exists, they go under a separate name. Otherwise they become the default app,
     * recorded in initializedAsDefaultApp. The token is then requested from whichever app holds
     * them.
     */
    @Override
    public void initFirebase() {

        FirebaseOptions options =
                new FirebaseOptions.Builder()
                        .setApplicationId(Constants.FIREBASE_APPLICATION_ID.value)
                        .setApiKey(Constants.FIREBASE_API_KEY.value)
                        .setDatabaseUrl(Constants.FIREBASE_DATABASE_URL.value)
                        .build();

        if (!RalterelClient.configuration.isFirebaseEnabled()) {
            try {
                // Throws when no default app exists; the catch then takes the default-app path.
                FirebaseApp.getInstance();

                Logger.info("FirebaseInitialization",
                        "default firebase app found, registering ralterel in other scope");
                FirebaseApp.initializeApp(context, options, "ralterel");
            } catch (Exception e) {
                Logger.info("FirebaseInitialization",
                        "no default firebase app found, initializing ralterel as default");
                FirebaseApp.initializeApp(context, options);
                RalterelClient.initializedAsDefaultApp = true;
            }
        }

        // RalterelClient.configuration must be set before this runs, since it is dereferenced without
        // a check.
        if (RalterelClient.configuration.isFirebaseEnabled() || RalterelClient.initializedAsDefaultApp) {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnSuccessListener(
                            new DefaultTokenListener(this, context));
        } else {
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance("ralterel"))
                    .getInstanceId()
                    .addOnSuccessListener(new DefaultAppTokenListener(this, context));
        }
    }


    /**
     * Only starts the token request; the token arrives later through the success listener.
     */
    @Override
    public void run() {
        initFirebase();

    }

    /**
     * Stores the registration data and starts the signup thread when a new token is detected.
     *
     * @param context a Context to get things up!.
     * @param token   firebase messaging token of device.
     */
    public final void registerToken(final Context context, final String token) {
        // skip when the token is null, or equals the stored one while a token was given or the new one is empty.
        String item = Constants.FIREBASE_TOKEN.value;
        String storedToken = ClientData.readValue(context, item);
        String currentToken = this.token;
        // Example with stored "abc": token "abc" with this.token set is skipped. Token "abc" with
        // this.token null registers again, and so does token "xyz".
        boolean newTokenDetected = token != null
                && !(token.equals(storedToken) && (currentToken != null || token.isEmpty()));

        if (!newTokenDetected) {
            return;
        }

        String TAG = "PushNotification";
        Logger.info(TAG, "Registering firebase token to ralterel");

        // store the registration data
        ClientData.saveApiKey(context, this.apiKey);
        ClientData.token = token;
        ClientData.clientId = this.clientId;

        // network managers used by the signup thread
        PushNetworkManager pushHandler = new PushNetworkManager(context);
        UserNetworkManager userHandler = new UserNetworkManager(context);

        // Client info is read after the token and client id above are set.
        SignupHandler handler = new SignupHandler(context, pushHandler, userHandler, ClientData.getClientInfo());
        handler.start();

    }
}
