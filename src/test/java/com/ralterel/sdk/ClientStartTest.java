/*
 * Robolectric tests of client start-up. One test starts through TestHost and checks the side
 * effects the start leaves behind: the saved key, the info file, the notification channels, the
 * registered receiver and the log line. It then checks that terminating the client unregisters the
 * receiver. The other two start through the two-argument getInstance, which takes the key and id
 * from manifest meta-data, and check that a missing id aborts the start.
 */
package com.ralterel.sdk;

import app.IntentDispatcher;
import app.net.request.Logger;
import app.net.request.StorageKey;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientStartTest {

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
    }

    /**
     * Scans the receivers that Robolectric recorded as registered on the application. It returns
     * true as soon as one is an IntentDispatcher, so it tells whether the SDK's receiver is
     * currently registered.
     */
    private static boolean dispatcherRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof IntentDispatcher) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startSavesKeyAndIdCreatesChannelsAndRegistersTheReceiver() throws Exception {
        RalterelClient client = TestHost.startClient(new RalterelConfiguration());

        assertEquals(TestHost.API_KEY, app().getSharedPreferences("ralterel", Context.MODE_PRIVATE).getString("api_key", null));
        File info = new File(new File(app().getCacheDir(), "ralterelFileDir"), StorageKey.WEBSITE_API_KEY_INFO_FILE_NAME.value);
        // The info file sits under the cache directory's ralterelFileDir and holds one value per
        // line: "7" first, then the API key.
        assertEquals(java.util.Arrays.asList("7", TestHost.API_KEY), Files.readAllLines(info.toPath()));
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("Ralterel_low_priority"));
        // The low-priority channel only has to exist; the high-priority one must also carry
        // IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("Ralterel_high_priority").getImportance());
        assertTrue(dispatcherRegistered());
        assertTrue(new String(Files.readAllBytes(new File(Logger.loggerFilePath).toPath()), StandardCharsets.UTF_8)
                .contains("Ralterel Initialization complete"));

        // Terminating the client must unregister the dispatcher that the start registered.
        client.onAppTerminated();
        assertFalse(dispatcherRegistered());
    }

    /**
     * Replaces the meta-data in Robolectric's package record for this app, so code that reads the
     * application's manifest meta-data afterwards sees this bundle.
     */
    private static void setMetaData(Bundle metaData) throws Exception {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        info.applicationInfo.metaData = metaData;
    }

    @Test
    public void twoArgumentFormReadsTheManifestMetaData() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", "manifest-key");
        // The website id is stored as an int, and the client exposes it as the int 42.
        metaData.putInt("com.ralterel.sdk.metadata.WEBSITE_ID", 42);
        setMetaData(metaData);

        // No key or id is passed here, so both come from the meta-data set above. The key is still
        // saved to the "ralterel" preferences, as with an explicit start.
        RalterelClient client = RalterelClient.getInstance(app(), new RalterelConfiguration());

        assertEquals("manifest-key", client.apiKey);
        assertEquals(42, client.websiteId);
        assertEquals("manifest-key", app().getSharedPreferences("ralterel", Context.MODE_PRIVATE).getString("api_key", null));
    }

    @Test
    public void missingMetaDataAbortsTheStart() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", "manifest-key");
        // Only the key is present, so the start must throw a RuntimeException whose message points
        // at the missing meta-data. Reaching fail() means it did not throw.
        setMetaData(metaData);
        try {
            RalterelClient.getInstance(app(), new RalterelConfiguration());
            fail("the start must fail without WEBSITE_ID");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("did you forget to add MetaData"));
        }
    }
}
