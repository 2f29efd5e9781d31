/*
 * Runs a JSON request queued through WorkManager, in the same way the form worker runs form
 * requests. doWork reads the url, method and name from the input data, loads params and headers
 * from the "post" and "header" prefs files for that name, and builds a JsonRequest. It queues the
 * request with RequestManager and blocks on its future for a JSONObject, whose text becomes the
 * success output. A retry keeps the prefs files for the next attempt; any other outcome deletes
 * them.
 */
package com.ralterel.sdk.core.works;

import app.sdk.core.AppUtils;
import app.net.request.CookieFactory;
import app.net.request.JsonRequest;
import app.net.request.RequestManager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * JsonRequestWorker is for background work for user requests from app (a.k.a
 * regular requests or User Requests that was prepared and enqueued to WorkManager
 * to execute in background over android Worker)
 */
public class JsonRequestWorker extends BaseWorker {


    public JsonRequest request;
    public String requestName;

    public JsonRequestWorker(@NonNull Context context,
                             @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Result doWork() {
        requestName = getInputData().getString("name");
        // Each anonymous HashMap fills itself in its initializer, reading the prefs file
        // immediately while the builder chain runs.
        JsonRequest.JsonRequestBuilder builder = new JsonRequest.JsonRequestBuilder()
                .setShouldCache(false)
                .setCookieManager(CookieFactory.createCookieManager(getApplicationContext()))
                .setUrl(getInputData().getString("url"))
                .putParams(new HashMap<String, String>(){
                    {
                          SharedPreferences sharedPostRequestPrefs =
                                  getApplicationContext().getSharedPreferences("post" + requestName,
                                          Context.MODE_PRIVATE);
                          for (String s : sharedPostRequestPrefs.getAll().keySet()) {
                              put(s, sharedPostRequestPrefs.getString(s, ""));
                          }
                    }
                });
        // Headers go straight into the builder's public headers map rather than through a builder
        // call.
        builder.headers.putAll(new HashMap<String, String>(){
                    {
                        SharedPreferences sharedHeaderRequestPrefs =
                                getApplicationContext().getSharedPreferences("header" + requestName,
                                        Context.MODE_PRIVATE);
                        for (String s : sharedHeaderRequestPrefs.getAll().keySet()) {
                            put(s, sharedHeaderRequestPrefs.getString(s, ""));
                        }
                    }
                });
        // A missing method value falls back to GET.
        request = builder.setMethod(getInputData().getInt("method", Request.Method.GET))
                .build();

        try {
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);

            // Blocks the worker thread until the reply or an error arrives; errors come back as an
            // ExecutionException wrapping the VolleyError. Unlike the form worker, success only
            // deletes the files and does not clear the prefs first.
            JSONObject response = request.future.get();
            deleteCachedFiles();
            return success(response.toString());
        } catch (InterruptedException e) {
            return handleError();
        } catch (ExecutionException e) {
            // check if server error is server-error where we should retry the request
            if (e.getCause() instanceof VolleyError) {
                Result result = AppUtils.resultFromError((VolleyError) e.getCause());
                //check whether it's server error or not
                if (result.equals(Result.failure())) {
                    request.future.onErrorResponse((VolleyError) e.getCause());
                }
                // The files are kept only for a retry, so the next attempt reads the same params
                // and headers.
                if (!(result instanceof Result.Retry)) {
                    deleteCachedFiles();
                }
                return result;
            } else {
                return handleError();
            }

        } catch (AssertionError e) {
            return handleError();
        }
    }

    /**
     * Uses the same shared_prefs paths as the form worker; for the name "abc" these are
     * postabc.xml and headerabc.xml.
     */
    public final void deleteCachedFiles() {
        File postFile = new File(getApplicationContext().getFilesDir().getParent() +
                "/shared_prefs/" + "post" + requestName + ".xml");
        postFile.delete();
        File headerFile = new File(getApplicationContext().getFilesDir().getParent() +
                "/shared_prefs/" + "header" + requestName + ".xml");
        headerFile.delete();
    }
}
