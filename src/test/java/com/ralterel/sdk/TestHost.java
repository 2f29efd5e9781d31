/*
 * Sets up each test's device and host app. setUp starts the shared server and clears its records.
 * It waits for Firebase registration threads left by the test before, clears the SDK's static
 * singletons, goes online, and reinitialises WorkManager. startClient then builds the client with
 * the fixed API_KEY and WEBSITE_ID and hooks it into the activity lifecycle. tap, waitFor and
 * settle drive the paused main looper that Robolectric runs. waitFor and settle also let real time
 * pass, so background threads can finish.
 */
package com.ralterel.sdk;

import app.inapp.data.InAppRepository;
import app.location.LocationApiWrapper;
import app.manifest.AppInfoCache;
import app.notification.FirebaseRegistrar;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubs.PushServerStub;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the device and the host app for the tests: a fresh app with network, WorkManager
 * started as its start-up provider would, the push-server stand-in, and the SDK's singletons
 * cleared between tests.
 */
public final class TestHost {
    public static final String API_KEY = "test-api-key";
    public static final int WEBSITE_ID = 7;

    private TestHost() {
    }

    public static PushServerStub setUp() throws Exception {
        PushServerStub stub = PushServerStub.start();
        stub.reset();
        // Joins any FirebaseRegistrar still running, for up to 10 seconds each, so it cannot act
        // on the state cleared below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof FirebaseRegistrar) {
                thread.join(10000); // a start's Firebase registration from the test before
            }
        }
        // These statics outlive a single test, so each test must start with none of them set.
        RalterelClient.instance = null;
        RalterelClient.configuration = null;
        AppInfoCache.instance = null;
        InAppRepository.instance = null;
        LocationApiWrapper.instance = null;
        FirebaseApp.clearInstancesForTest();
        Application app = RuntimeEnvironment.getApplication();
        online(true);
        // Clears WorkManagerImpl's static instances, since WorkManager.initialize refuses to run
        // when an instance is already set.
        for (String name : new String[]{"sDefaultInstance", "sDelegatedInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // Default configuration, as WorkManager's own start-up initializer would set up.
        WorkManager.initialize(app, new Configuration.Builder().build());
        return stub;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registering the client as lifecycle callbacks lets activity runs reach it. idle then runs
     * what the start posted to the main looper.
     */
    public static RalterelClient startClient(RalterelConfiguration configuration) {
        RalterelClient client = RalterelClient.getInstance(app(), configuration, API_KEY, WEBSITE_ID);
        app().registerActivityLifecycleCallbacks(client);
        idle();
        return client;
    }

    /**
     * Sets both the legacy NetworkInfo and the capabilities of the active network, so either way
     * of checking connectivity sees the same state.
     */
    public static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(manager).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // When offline, the capabilities lack INTERNET and VALIDATED.
        if (connected) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /**
     * What tapping a notification's PendingIntent does: the system starts the click service with
     * its intent.
     */
    public static void tap(PendingIntent pendingIntent) throws Exception {
        // In Robolectric, send only records the service start. The service is popped from the app
        // and its intent handled synchronously, which is what the system would do on a real
        // device.
        pendingIntent.send();
        Intent intent = shadowOf(app()).getNextStartedService();
        Robolectric.buildIntentService(RalterelNotificationIntentService.class, intent).handleIntent();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (where Volley and LiveData deliver), its clock moving with the real
     * one, until the condition holds.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds of real time.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Moves the paused looper's clock on by 20 ms and runs the tasks now due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            // Real sleep, so network threads and WorkManager threads can progress between checks.
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Runs the main looper for a while, for checks that something does not happen.
     */
    public static void settle() throws Exception {
        // 1.5 seconds, about 37 rounds of idle and sleep.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
