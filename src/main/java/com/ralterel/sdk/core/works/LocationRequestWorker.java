/*
 * Runs as WorkManager work that reads a location from the shared LocationApiWrapper and posts it
 * with the api key and website id. The worker thread blocks on a Volley RequestFuture until the
 * answer arrives. The wrapper is created once, on a dedicated HandlerThread, so its location
 * updates have a Looper that outlives any single run. Volley errors map to retry or failure
 * through AppUtils.resultFromError, and an interrupted wait becomes failure.
 */
package com.ralterel.sdk.core.works;

import app.location.LocationApiWrapper;
import app.net.request.ApiUrl;
import app.net.request.CookieFactory;
import app.net.request.FormRequest;
import app.net.request.Logger;
import app.net.request.RequestManager;
import app.sdk.core.AppUtils;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * Periodic work: sends the last known location with the api key and website id to the location
 * endpoint. Without a location (no permission, no fix) nothing is sent.
 */
public class LocationRequestWorker extends BaseWorker {

    /**
     * Started once and never quit, so it is shared by every run in the process. Creation is
     * guarded by the class lock.
     */
    private static HandlerThread locationThread;

    public LocationRequestWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        LocationApiWrapper wrapper;
        try {
            wrapper = locationApi(context);
        } catch (InterruptedException e) {
            return handleError();
        }
        Location location = wrapper.getLocation(context);
        // Returning success rather than retry means a run with no fix simply waits for the next
        // scheduled run.
        if (location == null) {
            Logger.debug("LocationRequestWorker", "no location to send");
            return Result.success();
        }

        RequestFuture<String> future = RequestFuture.newFuture();
        FormRequest request = new FormRequest(Request.Method.POST, ApiUrl.LOCATION.value, future, null);
        // The same future is both the response listener passed to the constructor and the
        // request's future field, so success and error both complete it.
        request.future = future;
        // String.valueOf turns a missing key or unset id into the text "null" or "0" rather than
        // throwing.
        request.addParam("api_key", String.valueOf(AppUtils.getApiKey(context)));
        request.addParam("website_id", String.valueOf(AppUtils.websiteId));
        request.addParam("latitude", String.valueOf(location.getLatitude()));
        request.addParam("longitude", String.valueOf(location.getLongitude()));
        request.setCookieListener(CookieFactory.createCookieManager(context));
        request.setShouldCache(false);
        RequestManager.getInstance(context).addToRequestQueue(request);
        try {
            // This blocks with no time-out until Volley delivers a response or an error. The
            // response body itself is not used.
            future.get();
            return Result.success();
        } catch (InterruptedException e) {
            return handleError();
        } catch (ExecutionException e) {
            // Volley's error arrives as the cause. For example, a 503 ServerError gives retry and
            // a 404 ClientError gives failure.
            if (e.getCause() instanceof VolleyError) {
                return AppUtils.resultFromError((VolleyError) e.getCause());
            }
            return handleError();
        }
    }

    /**
     * LocationApiWrapper asks for updates on the Looper of the thread that creates it, so it is
     * created on a Looper thread of its own that keeps receiving them.
     */
    private static LocationApiWrapper locationApi(final Context context) throws InterruptedException {
        // The fast path skips the lock and the thread once the wrapper exists.
        if (LocationApiWrapper.instance != null) {
            return LocationApiWrapper.instance;
        }
        synchronized (LocationRequestWorker.class) {
            if (locationThread == null) {
                locationThread = new HandlerThread("ralterel-location");
                locationThread.start();
            }
        }
        // The latch makes this worker wait until the creation posted to the location thread has
        // run, so instance is set when it is read below.
        final CountDownLatch created = new CountDownLatch(1);
        new Handler(locationThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocationApiWrapper.getInstance(context);
                created.countDown();
            }
        });
        created.await();
        return LocationApiWrapper.instance;
    }
}
