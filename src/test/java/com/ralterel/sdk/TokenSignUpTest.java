/*
 * Checks the sign-up of an FCM token. A new token from the messaging service, or one set on the
 * client, is posted to /v1/subscribe/. The user token that comes back reaches the app's
 * RalterelUserHandler, and the session cookie is stored. A repeat of the same token sends no
 * second request. A failed sign-up leaves no saved token and no callback.
 */
package com.ralterel.sdk;

import app.net.request.CookieFactory;
import app.net.request.StorageKey;
import app.sdk.core.AppUtils;

import com.ralterel.najvasdk.Class.RalterelUserHandler;
import com.ralterel.najvasdk.service.RalterelMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TokenSignUpTest {
    private PushServerStub stub;
    private final List<String> userTokens = new ArrayList<>();
    private RalterelClient client;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
        // userTokens collects each user id the client passes to the subscription listener.
        client = TestHost.startClient(new RalterelConfiguration().setUserSubscriptionListener(new RalterelUserHandler() {
            @Override
            public void ralterelUserSubscribed(String userId) {
                userTokens.add(userId);
            }
        }));
    }

    @Test
    public void newTokenIsSignedUpOnceAndTheUserTokenReachesTheApp() throws Exception {
        RalterelMessagingService service = Robolectric.setupService(RalterelMessagingService.class);
        // A new FCM token is expected to trigger the sign-up request.
        service.onNewToken("fcm-token-1");
        TestHost.waitFor("the user token", () -> !userTokens.isEmpty());

        List<PushServerStub.Recorded> signUps = stub.requests("/v1/subscribe/");
        assertEquals(1, signUps.size());
        assertEquals(TestHost.API_KEY, signUps.get(0).params.get("api_key"));
        assertEquals("7", signUps.get(0).params.get("website_id"));
        assertEquals("fcm-token-1", signUps.get(0).params.get("token"));
        // The stub server builds the user token as "user-", the website id, "-", and the hex of
        // the hash of the token, so the expected value is derived the same way.
        assertEquals("user-7-" + Integer.toHexString("fcm-token-1".hashCode()), userTokens.get(0));
        assertEquals("fcm-token-1", client.getSubscribedToken());
        // The Set-Cookie header from the sign-up answer is expected in the SDK's cookie store.
        assertTrue(CookieFactory.getCookieStore(app()).getToken().startsWith("ralterel_id=user-7-"));

        // The same token again must not send a second sign-up.
        service.onNewToken("fcm-token-1");
        TestHost.settle();
        assertEquals(1, stub.requests("/v1/subscribe/").size());
    }

    @Test
    public void failedSignUpSavesNothing() throws Exception {
        // Every sign-up request is answered 400 from here on.
        stub.answer("/v1/subscribe/", 400);
        client.setTokenId("fcm-token-2");
        TestHost.waitFor("the sign-up", () -> stub.requests("/v1/subscribe/").size() == 1);
        // settle gives any late saving of the token a chance to happen before the checks.
        TestHost.settle();

        // After the failure, the client holds no token, none is stored, and the listener is never
        // called.
        assertNull(client.getSubscribedToken());
        assertNull(AppUtils.getPreference(app(), StorageKey.FIREBASE_TOKEN.value));
        assertTrue(userTokens.isEmpty());
    }
}
