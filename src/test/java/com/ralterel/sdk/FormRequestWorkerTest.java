/*
 * Runs the SDK's form and JSON request workers through WorkManager against PushServerStub, which
 * records each request and answers with stored bodies or forced status codes. Helpers enqueue a
 * POST worker with one parameter and poll its WorkInfo until the outcome is settled. The tests
 * then check the output data, the session cookie reused by a later request, how status codes split
 * into retry and failure, and answers larger than work data can hold.
 */
package com.ralterel.sdk;

import app.net.request.ApiUrl;
import app.net.request.CookieFactory;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;
import com.ralterel.sdk.core.works.JsonRequestWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import stubs.PushServerStub;

import static com.ralterel.sdk.TestHost.app;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormRequestWorkerTest {
    /**
     * Each test gets a fresh stub from TestHost.setUp, so forced answers and recorded requests do
     * not carry over between tests.
     */
    private PushServerStub stub;

    @Before
    public void setUp() throws Exception {
        stub = TestHost.setUp();
    }

    /**
     * Builds a POST form work for the given endpoint with a single parameter, enqueues it and
     * returns the request so its WorkInfo can be looked up by id.
     */
    private static OneTimeWorkRequest enqueue(ApiUrl url, String param, String value) {
        FormRequestWorker.FormBuilder builder = new FormRequestWorker.FormBuilder(app());
        builder.method = Request.Method.POST;
        builder.url = url.value;
        builder.putParams(Collections.singletonMap(param, value));
        OneTimeWorkRequest request = builder.build();
        WorkManager.getInstance(app()).enqueue(request);
        return request;
    }

    private static WorkInfo info(OneTimeWorkRequest request) throws Exception {
        return WorkManager.getInstance(app()).getWorkInfoById(request.getId()).get();
    }

    /**
     * A retried work goes back to ENQUEUED and waits out its backoff instead of finishing, so
     * ENQUEUED with at least one run attempt also counts as settled. Without that clause, a retry
     * would make the wait time out. The info is read again after the wait so the latest state is
     * returned.
     */
    private static WorkInfo finished(OneTimeWorkRequest request) throws Exception {
        TestHost.waitFor("the work", () -> {
            WorkInfo info = info(request);
            return info.getState().isFinished()
                    || (info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0);
        });
        return info(request);
    }

    @Test
    public void sendsItsStoredParamsReturnsTheAnswerAndKeepsTheSessionCookie() throws Exception {
        OneTimeWorkRequest signUp = enqueue(ApiUrl.SUBSCRIBE, "token", "t1");
        WorkInfo done = finished(signUp);
        assertEquals(WorkInfo.State.SUCCEEDED, done.getState());
        assertEquals("t1", stub.requests("/v1/subscribe/").get(0).params.get("token"));
        // The stub derives the user token from the sent token's hash. "t1".hashCode() is 116*31+49
        // = 3645, which is hex "e3d", so the expected token is "user-null-e3d" and the response
        // body is {"token":"user-null-e3d"}.
        String userToken = "user-null-" + Integer.toHexString("t1".hashCode());
        assertEquals("{\"token\":\"" + userToken + "\"}", done.getOutputData().getString("response"));
        // The cookie store keeps the subscribe answer's session as "ralterel_id=user-null-e3d;".
        assertEquals("ralterel_id=" + userToken + ";", CookieFactory.getCookieStore(app()).getToken());

        finished(enqueue(ApiUrl.DELETE_NOTIFICATION, "notification_id", "5"));
        // The next request carries that same cookie, which shows the stored session is sent with
        // later form requests.
        assertEquals("ralterel_id=" + userToken + ";", stub.requests("/v1/notification/delete/").get(0).cookie);
    }

    @Test
    public void serverErrorsAreRetriedAndClientErrorsFail() throws Exception {
        // A 503 answer leaves the work enqueued for retry after exactly one attempt, while the 404
        // below ends its work as FAILED.
        stub.answer("/v1/notification/delete/", 503);
        WorkInfo retried = finished(enqueue(ApiUrl.DELETE_NOTIFICATION, "notification_id", "5"));
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());

        stub.answer("/v1/notification/click/", 404);
        assertEquals(WorkInfo.State.FAILED, finished(enqueue(ApiUrl.CLICK_LOG, "notification_id", "5")).getState());
    }

    @Test
    public void anAnswerTooLargeForWorkDataStillSucceeds() throws Exception {
        // 12 * 1024 = 12288 characters is more than the 10240 bytes WorkManager's Data accepts, so
        // the answer cannot be placed whole into output data.
        char[] large = new char[12 * 1024];
        Arrays.fill(large, 'x');
        stub.remoteConfig.put("banner", new String(large));
        assertEquals(WorkInfo.State.SUCCEEDED, finished(enqueue(ApiUrl.REMOTE_CONFIG, "k", "v")).getState());

        // The JSON worker is built directly from the input keys "name", "url" and "method". The
        // same oversized answer must let it succeed too.
        OneTimeWorkRequest json = new OneTimeWorkRequest.Builder(JsonRequestWorker.class)
                .setInputData(new Data.Builder().putString("name", "large").putString("url", ApiUrl.REMOTE_CONFIG.value)
                        .putInt("method", Request.Method.POST).build())
                .build();
        WorkManager.getInstance(app()).enqueue(json);
        assertEquals(WorkInfo.State.SUCCEEDED, finished(json).getState());
    }
}
