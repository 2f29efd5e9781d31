/*
 * Checks three background reports against the stub server. The first is the login report a client
 * sends when an activity runs, at most once a day and only while online. The second is the
 * remote-config fetch by RemoteConfigThread, whose entries land in the "name" preferences and
 * whose saved fetch time blocks a refetch until due. The third is the location report sent from
 * the last known GPS fix. The tests signal "done" through stored preferences, recorded requests or
 * WorkManager state, then poll those with TestHost.waitFor. Where a test checks that something
 * does not happen, it runs the looper for a fixed time with settle.
 */
package com.ralterel.sdk;

import app.location.LocationControllerImpl;
import app.net.request.StorageKey;
import app.remote.config.RemoteConfigThread;
import app.sdk.core.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.LocationRequestWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Daily login report, remote config and location report.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private PushServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
    }

    /**
     * Runs one activity through create, start, resume, pause, stop and destroy, so the client's
     * registered lifecycle callbacks see a whole run of the app.
     */
    private static void firstActivityOfARun() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause().stop().destroy();
    }

    @Test
    public void firstActivityReportsTheLoginOnceADay() throws Exception {
        // The session cookie file is written before the client starts, and the report must carry
        // its id both as a param and as the Cookie header.
        try (FileWriter session = new FileWriter(AppUtils.getFile(app(), StorageKey.RALTEREL_COOKIE_FILE_NAME.value, true))) {
            session.write("ralterel_id=user-7-abc;\n");
        }
        TestHost.startClient(new RalterelConfiguration());
        firstActivityOfARun();
        // The saved login time marks the end of the report, so the request should already be
        // recorded once it appears.
        TestHost.waitFor("the login time", () -> AppUtils.getPreference(app(), StorageKey.LAST_UPDATE_LOGIN_TIME.value) != null);
        assertEquals(1, stub.requests("/v1/current-user/").size());
        PushServerStub.Recorded report = stub.requests("/v1/current-user/").get(0);
        assertEquals(TestHost.API_KEY, report.params.get("api_key"));
        // "7" is TestHost.WEBSITE_ID.
        assertEquals("7", report.params.get("website"));
        assertEquals("user-7-abc", report.params.get("ralterel\u0640token"));
        // The header equals the file's line without its trailing newline.
        assertEquals("ralterel_id=user-7-abc;", report.cookie);

        // A second run on the same day finds the saved time and must send no second report.
        firstActivityOfARun();
        TestHost.settle();
        assertEquals(1, stub.requests("/v1/current-user/").size());
    }

    @Test
    public void offlineRunSendsNothingAndSavesNoTime() throws Exception {
        TestHost.startClient(new RalterelConfiguration());
        // Goes offline after the client starts but before the activity runs.
        TestHost.online(false);
        firstActivityOfARun();
        TestHost.settle();
        assertTrue(stub.requests("/v1/current-user/").isEmpty());
        // No time is saved while offline, so a later online run still counts as the first of the
        // day.
        assertNull(AppUtils.getPreference(app(), StorageKey.LAST_UPDATE_LOGIN_TIME.value));
    }

    @Test
    public void remoteConfigIsStoredAndNotFetchedAgainWhileNotDue() throws Exception {
        stub.remoteConfig.put("theme", "dark");
        stub.remoteConfig.put("interval", "30");
        // The thread is started on its own, without a client.
        new RemoteConfigThread(app()).start();
        TestHost.waitFor("the config entries", () -> app().getSharedPreferences("name", Context.MODE_PRIVATE).contains("interval"));
        assertEquals("dark", app().getSharedPreferences("name", Context.MODE_PRIVATE).getString("theme", null));
        // The remote config is served at the root path, so "/" counts the fetches.
        assertEquals(1, stub.requests("/").size());

        // LAST_CONFIG_TIME now holds today, so this start must not fetch again.
        new RemoteConfigThread(app()).start();
        TestHost.settle();
        assertEquals(1, stub.requests("/").size());
    }

    @Test
    public void remoteConfigAnswerTooLargeForWorkDataStoresNothing() throws Exception {
        // 12288 characters exceed WorkManager's 10240-byte limit for a Data object.
        stub.remoteConfig.put("banner_text", "x".repeat(12288));
        stub.remoteConfig.put("max_items", "7");
        new RemoteConfigThread(app()).start();
        // The fetch time is expected to be saved even though no entry is stored, so the test waits
        // on it and then settles before checking.
        TestHost.waitFor("the config time", () -> AppUtils.getPreference(app(), StorageKey.LAST_CONFIG_TIME.value) != null);
        TestHost.settle();
        assertTrue(app().getSharedPreferences("name", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void configFetchedOverTwoWeeksAgoInThePreviousMonthIsFetchedAgain() throws Exception {
        // Picks a date 20 days back that lies in the previous month. For example, on day 25,
        // stepping back 20 days gives day 5 of this month. Subtracting 5 more days then lands on
        // the last day of the previous month. On day 10, stepping back 20 days already lands in
        // the previous month, so the date is kept.
        Calendar stored = Calendar.getInstance();
        stored.add(Calendar.DAY_OF_MONTH, -20);
        // 20 days ago, or the last day of the month before when that is still this month
        if (stored.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH)) {
            stored.add(Calendar.DAY_OF_MONTH, -stored.get(Calendar.DAY_OF_MONTH));
        }
        // The config time is stored as dd/MM/yyyy.
        AppUtils.setPreference(app(), StorageKey.LAST_CONFIG_TIME.value,
                new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(stored.getTime()));
        new RemoteConfigThread(app()).start();
        TestHost.waitFor("the config fetch", () -> stub.requests("/").size() == 1);
    }

    @Test
    public void loginReportDoesNotMakeRemoteConfigNotDue() throws Exception {
        // A login time saved today under its own key, in another format, must not stop the config
        // fetch.
        String loginTime = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US).format(new Date());
        AppUtils.setPreference(app(), StorageKey.LAST_UPDATE_LOGIN_TIME.value, loginTime);
        new RemoteConfigThread(app()).start();
        TestHost.waitFor("the config fetch", () -> stub.requests("/").size() == 1);
        TestHost.waitFor("the config time", () -> AppUtils.getPreference(app(), StorageKey.LAST_CONFIG_TIME.value) != null);
    }

    private static Location fix() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.7);
        location.setLongitude(51.4);
        // The fix is stamped with the current time, so it counts as recent.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void locationWorkSendsTheLastKnownLocation() throws Exception {
        // Grants fine location permission and sets a last known GPS fix before anything asks for
        // one.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        // The client is started first; the report is expected to carry its API_KEY and WEBSITE_ID.
        TestHost.startClient(new RalterelConfiguration());

        new LocationControllerImpl(app()).start();
        TestHost.waitFor("the location report", () -> !stub.requests("/v1/location/").isEmpty());
        PushServerStub.Recorded report = stub.requests("/v1/location/").get(0);
        // The coordinates arrive as the doubles print, so 35.7 comes through as "35.7".
        assertEquals("35.7", report.params.get("latitude"));
        assertEquals("51.4", report.params.get("longitude"));
        assertEquals(TestHost.API_KEY, report.params.get("api_key"));
        assertEquals("7", report.params.get("website_id"));
    }

    @Test
    public void withoutPermissionNoLocationIsSent() throws Exception {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        // The worker is enqueued directly, with no permission granted and no client started. It
        // must still end in SUCCEEDED while sending nothing.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocationRequestWorker.class).build();
        WorkManager.getInstance(app()).enqueue(request);
        TestHost.waitFor("the location work", () ->
                WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED);
        assertTrue(stub.requests("/v1/location/").isEmpty());
    }
}
