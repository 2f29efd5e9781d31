/*
 * Sets up the SDK once per process and then forwards activity events to its parts. The constructor
 * sets the static configuration and takes the API key and website id from its arguments or from
 * manifest metadata, then saves both. It starts location and push only when the configuration
 * enables them, always starts event sync and the background task, and registers an
 * IntentDispatcher that routes SDK broadcasts to the intent handlers. As an
 * ActivityLifecycleCallbacks it forwards each activity event to the lifecycleCallbacks list, where
 * in-app messaging, if enabled, comes before the ScreenStack, and it starts login when the first
 * activity is created. The getInstance overloads keep a single static instance, and only the first
 * call's arguments take effect.
 */
package com.ralterel.sdk;

import app.ActivityCallbacks;
import app.sdk.core.AppUtils;
import app.IntentDispatcher;
import app.event.EventSyncTask;
import app.net.ActivityMonitor;
import app.net.ScreenStack;
import app.net.task.BackgroundTask;
import app.net.task.EventQueue;
import app.inapp.InAppManager;
import app.intent.JsonDataHandler;
import app.intent.NotificationClickHandler;
import app.intent.ReceiveNotificationHandler;
import app.intent.UserTokenHandler;
import app.location.LocationControllerImpl;
import app.login.LoginController;
import app.manifest.AppInfoCache;
import app.net.request.JsonDataCache;
import app.net.request.Logger;
import app.net.request.StorageKey;
import app.notification.FirebaseRegistrar;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralterel.najvasdk.Class.RalterelJsonDataListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * (Singleton) Main client Class of RalterelSDK,
 * This is a singleton class with different ways of getting instance,
 * Check {@link #getInstance(Context appContext, RalterelConfiguration configuration)} and
 * {@link #getInstance()} for more info
 */
public class RalterelClient implements Application.ActivityLifecycleCallbacks {

    /**
     * Static singleton set by the getInstance overloads; the no-argument getInstance throws until
     * one of them has run.
     */
    public static RalterelClient instance;
    public String apiKey;
    public int websiteId;
    public Context context;
    /**
     * Receivers of every activity lifecycle event this client forwards, called in the order they
     * were added.
     */
    public List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks;
    /**
     * Tracks open activities; an empty stack marks the first created and the last destroyed
     * activity.
     */
    public ScreenStack activityStack;
    public static EventQueue eventQueue;
    public InAppManager inAppMessaging;
    /**
     * Shared by every intent handler through RalterelClient.configuration; each constructor run
     * overwrites it, so the configuration of the last client constructed wins.
     */
    public static RalterelConfiguration configuration;
    /**
     * Kept so that onAppTerminated can unregister the same receiver object.
     */
    public IntentDispatcher intentReceiver;
    public static boolean initialized = false;

    public static RalterelClient getInstance() {
        if (RalterelClient.instance != null) {
            return RalterelClient.instance;
        } else {
            throw new RuntimeException("You must call RalterelClient.getInstance(Context appContext," +
                    " RalterelConfiguration configuration); first.");
        }
    }

    /**
     * Only the first call builds the client; later calls return the existing instance and ignore
     * their arguments. A null configuration yields the defaults of new RalterelConfiguration().
     */
    @NonNull
    public static RalterelClient getInstance(@NonNull Context context,
                                          @Nullable RalterelConfiguration configuration) {
        if (instance == null) {
            if (configuration == null) {
                instance = new RalterelClient(context);
            } else {
                instance = new RalterelClient(context, configuration);
            }

        }

        return instance;
    }

    /**
     * Same rule as the two-argument overload; an apiKey of null or a websiteId of 0 makes the
     * constructor read that value from manifest metadata.
     */
    public static RalterelClient getInstance(@NonNull
                                                  Context context,
                                          @Nullable RalterelConfiguration configuration,
                                          @NonNull  String apiKey,
                                          int websiteId
    ) {
        if (instance == null) {
            if (configuration == null) {
                instance = new RalterelClient(context,apiKey, websiteId);
            } else {
                instance =
                        new RalterelClient(context, configuration, apiKey, websiteId);
            }
        }

        return instance;
    }

    @Deprecated
    public RalterelClient(Context appContext) {
        this(appContext, new RalterelConfiguration());
    }

    @Deprecated
    public RalterelClient(Context appContext, RalterelConfiguration configuration) {
        // Passes null and 0 so that the constructor reads both the API key and the website id from
        // manifest metadata.
        this(appContext, configuration, null,0);
    }

    public RalterelClient(Context appContext, String apiKey, int websiteId) {
        this(appContext, new RalterelConfiguration(), apiKey, websiteId);
    }

    public RalterelClient(Context appContext,
                        RalterelConfiguration configuration,
                        String apiKey,
                        int websiteId) {
        lifecycleCallbacks = new ArrayList<>();
        context = appContext;
        inAppMessaging = new InAppManager(appContext);
        // Set before the enabled checks below and before the intent handlers read
        // RalterelClient.configuration.
        RalterelClient.configuration = configuration;

        // logs initialized
        Logger.loggerFilePath =
                Uri.fromFile(appContext.getFilesDir()).buildUpon().appendPath(StorageKey.LOGGER_FILE.value).build().getPath();

        // Both Logger paths point into the app's files directory and are set before the first
        // logInfo call below.
        Logger.indexFilePath =
                Uri.fromFile(appContext.getFilesDir()).buildUpon().appendPath(StorageKey.INDEX_FILE.value).build().getPath();

        Logger.logInfo("RalterelClient", "Logger initialized");



        // A null apiKey means it is read from the manifest; the application metadata key
        // com.ralterel.sdk.metadata.API_KEY must hold a string, or construction fails with a
        // RuntimeException.
        if (apiKey == null){
            // Fetched with GET_META_DATA so that the metaData bundle is filled. AppInfoCache keeps
            // only the first ApplicationInfo, so the website id lookup below reuses the same
            // object.
            String metaData = AppInfoCache.getInstance(getApplicationInfo(appContext)).
                    packageInfo.metaData.getString("com.ralterel.sdk.metadata.API_KEY");

            if (metaData == null) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            } else {
                this.apiKey = metaData;
            }
        }
        else
            this.apiKey = apiKey;

        // 0 counts as "not given", and the id is then read with getInt, which also returns 0 when
        // the key is absent, so a missing entry throws. Example: getInstance(ctx, null, "k", 0)
        // keeps "k" as the key but takes the id from the manifest.
        if (websiteId == 0) {
            int metaData = AppInfoCache.getInstance(getApplicationInfo(appContext)).
                    packageInfo.metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");

            if (metaData == 0) {
                throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
            } else {
                this.websiteId = metaData;
            }
        } else {
            this.websiteId = websiteId;
        }


        // Saved only after both values are resolved, so the stored values are the final ones.
        AppUtils.saveWebsiteId(this.websiteId);
        AppUtils.saveApiKey(appContext, this.apiKey);

        Logger.logInfo("RalterelClient", "Manifest metadata has been read");
        Logger.logInfo("RalterelClient", "ApiKey: " + this.apiKey);
        Logger.logInfo("RalterelClient", "WebsiteId: " + this.websiteId +"");

        // location initialized
        if (RalterelClient.configuration.isLocationEnabled()) {
            new LocationControllerImpl(appContext).start();
            Logger.logInfo("RalterelClient", "Location initialized");
        }
        // Passes the saved token, or null when none is saved, so the registrar knows the token
        // that is currently subscribed.
        if(RalterelClient.configuration.isPushNotificationEnabled()){
            new FirebaseRegistrar(appContext, this.apiKey, this.websiteId,
                    getSubscribedToken()).start();
        }

        //initializing event Queue
        new EventSyncTask(appContext).start();
        // This flag only adds a log line here.
        if (RalterelClient.configuration.isScanForTagsEnabled()) {
            Logger.logInfo("RalterelClient", "Initializing event manager");
        }

        // In-app messaging joins lifecycleCallbacks ahead of activityStack, so it sees each
        // activity event first.
        if (RalterelClient.configuration.isInAppMessagingEnabled()) {
            Logger.logInfo("RalterelClient", "Initializing In-App messaging");
            lifecycleCallbacks.add(inAppMessaging);
        }


        //intent actions
        Map<String, ActivityCallbacks> receiverMap = new HashMap<>();
        // Handlers handed to IntentDispatcher; inAppMessaging is the same object that also
        // receives lifecycle events.
        receiverMap.put("json-data", new JsonDataHandler(appContext));
        receiverMap.put("ralterel-token", new UserTokenHandler());
        receiverMap.put("notification-receiver", new ReceiveNotificationHandler());
        receiverMap.put("notification-click", new NotificationClickHandler());
        receiverMap.put("inapp-message", inAppMessaging);

        intentReceiver = new IntentDispatcher(receiverMap);

        // Only broadcasts with this exact action reach intentReceiver.
        IntentFilter receiverFilter = new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // Broadcasts from other apps do not reach the receiver: from API 33 it is registered as not
        // exported, before that it takes only senders holding the app's own signature permission
        // (declared in the manifest).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(intentReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(intentReceiver, receiverFilter,
                    appContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        // Added last, after any in-app callback.
        activityStack = new ScreenStack();
        lifecycleCallbacks.add(activityStack);


        // creating notification channels
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)
                    appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            assert nm != null;
            // Two fixed channel ids, one at default and one at high importance, with the same
            // badge, light and vibration settings; creating a channel whose id already exists does
            // not add a second one.
            NotificationChannel low = new NotificationChannel("Ralterel_low_priority",
                    "Low Priority", NotificationManager.IMPORTANCE_DEFAULT);

            low.setShowBadge(true);
            low.enableLights(true);
            low.enableVibration(true);
            low.setLightColor(Color.CYAN);
            nm.createNotificationChannel(low);

            NotificationChannel high = new NotificationChannel("Ralterel_high_priority",
                    "High Priority", NotificationManager.IMPORTANCE_HIGH);

            high.setShowBadge(true);
            high.enableLights(true);
            high.enableVibration(true);
            high.setLightColor(Color.CYAN);
            nm.createNotificationChannel(high);
        }


        Logger.logInfo("RalterelClient",
                "Ralterel Initialization complete with config: " + configuration.toString());

        // Started at the end, once the keys, the receiver and the channels are set up.
        new BackgroundTask(appContext).execute();
    }

    /**
     * Returns null both when the token file is absent and when it is empty, so callers need only
     * one null check.
     */
    @Nullable
    public String getSubscribedToken() {
        String token;
        if ((token = AppUtils.readFile(context, StorageKey.TOKEN_FILE_NAME.value)) != null
                && !token.isEmpty()) {
            return token;
        } else {
            return null;
        }
    }

    /**
     * The app's json-data listener from the configuration, or null.
     */
    @Nullable
    public RalterelJsonDataListener getJsonDataListener() {
        return configuration.getRalterelJsonDataListener();
    }

    /**
     * Signs a new Firebase token up with the server, unless it is the one already signed up.
     */
    public void setTokenId(String token) {
        // Builds a fresh registrar on each call with the token saved at that moment, then sends
        // the new token through it.
        new FirebaseRegistrar(context, apiKey, websiteId, getSubscribedToken()).sendTokenToRalterel(context, token);
    }

    /**
     * getCachedJsonData delivers the json data that was cached while there
     * was no listener to the json data listener, call this in any activity
     * you need to handle the json data
     */
    public void getCachedJsonData() {
        // Without a listener the cache is left untouched for a later call.
        boolean hasJsonDataListener = configuration.hasJsonDataListener();
        if (!hasJsonDataListener) {
            return;
        }

        if(JsonDataCache.instance == null) {
            JsonDataCache.instance = new JsonDataCache();
        }

        // A null array means nothing is cached, so the method returns without deleting anything.
        JSONArray data = JsonDataCache.instance.getCachedData(context);
        if (data == null) return;

        // A JSONException stops the loop before the delete, so the file stays and entries already
        // delivered remain cached for the next call.
        try {
            // Entries reach the listener in stored order; for ["a","b"] it gets "a" then "b", and
            // only after the last one is the cache file deleted.
            for (int i = 0; i < data.length(); ++i) {
                String jsonString = data.getString(i);
                configuration.getRalterelJsonDataListener().onReceiveJson(jsonString);
            }
            File cacheFile = AppUtils.getFile(context, StorageKey.RALTEREL_CACHE_FILE_NAME.value, true);
            cacheFile.delete();
        } catch (JSONException e) {
            ;
        }
    }
    // region activity callbacks methods

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Notifies ActivityMonitor before anything else.
        ActivityMonitor.getInstance().onCreated();

        // Checked before the loop below lets activityStack record this activity, so empty means
        // this is the first one and login starts.
        if (activityStack.empty()) {
            // empty means first activity
            new LoginController(context, apiKey, websiteId).start();

        }

        // Forwards the event to each callback in the order added; every event below uses the same
        // loop.
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityCreated(activity, bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivitySaveInstanceState(activity, bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        for (Application.ActivityLifecycleCallbacks activityCallbacks : lifecycleCallbacks) {
            activityCallbacks.onActivityDestroyed(activity);
        }
        // Checked after activityStack has dropped this activity, so empty means the last
        // activity is gone.
        if (activityStack.isEmpty()) {
            ActivityMonitor.getInstance().onDestroyed();
        }
    }

    /**
     * Unregisters the dispatcher; a second call throws IllegalArgumentException because the
     * receiver is no longer registered.
     */
    public void onAppTerminated() {

        context.unregisterReceiver(intentReceiver);
    }

    /**
     * GET_META_DATA fills ApplicationInfo.metaData, which the constructor reads; an unknown
     * package name prints the stack trace and returns null.
     */
    public final ApplicationInfo getApplicationInfo(@NonNull Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
