/*
 * Runs a form request queued through WorkManager, with its data split across two channels.
 * FormBuilder stores the params in a SharedPreferences file named "post" plus a random request
 * name, and puts only the url, method and that name into the work's input data. doWork reads them
 * back, along with any "header" plus name prefs, builds a FormRequest, queues it with
 * RequestManager and blocks on its RequestFuture. Success clears and deletes both prefs files; a
 * retry keeps them so the next attempt rebuilds the same request; any other outcome deletes them.
 */
package com.ralterel.sdk.core.works;

import app.sdk.core.AppUtils;
import app.net.request.CookieFactory;
import app.net.request.FormRequest;
import app.net.request.Logger;
import app.net.request.RequestBuilder;
import app.net.request.RequestManager;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * FormRequestWorker is for background work for user requests from app (a.k.a
 * regular requests or User Requests that was prepared and enqueued to WorkManager
 * to execute in background over android Worker)
 */
public class FormRequestWorker extends BaseWorker {

    /**
     * Set in doWork before the request is queued, because the catch blocks read request.future.
     */
    public FormRequest request;
    public String requestName;

    public FormRequestWorker(@NonNull Context context,
                             @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public Result doWork() {

        // Name written by FormBuilder.build; it selects the prefs files to read and later delete.
        requestName = getInputData().getString("name");
        FormRequest.FormRequestConfig config = new FormRequest.FormRequestConfig();
        // With cookies off, the future-based branch below is taken.
        config.useCookies = false;

        config.cookieManager = CookieFactory.createCookieManager(getApplicationContext());

        config.url = getInputData().getString("url");
        Map<String, String> params = new HashMap<>();
        SharedPreferences sharedPostRequestPrefs =
                getApplicationContext().getSharedPreferences("post" + requestName,
                        Context.MODE_PRIVATE);
        // Copies every stored key as a string; for prefs holding a=1 and b=2, params becomes {a=1,
        // b=2}.
        for (String s : sharedPostRequestPrefs.getAll().keySet()) {
            params.put(s, sharedPostRequestPrefs.getString(s, ""));
        }


        Logger.logDebug("Worker", params.toString());
        config.params.putAll(params);
        Map<String, String> headers = new HashMap<>();
        SharedPreferences sharedHeaderRequestPrefs =
                getApplicationContext().getSharedPreferences("header" + requestName,
                        Context.MODE_PRIVATE);

        // Header prefs are read the same way; FormBuilder only opens this file, so for its
        // requests the map stays empty.
        for (String s : sharedHeaderRequestPrefs.getAll().keySet()) {
            headers.put(s, sharedHeaderRequestPrefs.getString(s, ""));
        }

        config.headers.putAll(headers);


        // A missing method value falls back to GET.
        config.method = getInputData().getInt("method", Request.Method.GET);

        if (config.useCookies) {
            FormRequest r = new FormRequest(config.method, config.url, config.responseListener,
                    config.errorListener);
            for (String k : config.headers.keySet()) {
                r.addHeader(k, config.headers.get(k));
            }
            for (String k : config.params.keySet()) {
                r.addParam(k, config.params.get(k));
            }

            if (config.cookieManager == null) {
                Logger.logDebug("MetaFormRequest", "CookieManager is null");
            }
            request = r;
            request.setShouldCache(false);
            request.setCookieListener(config.cookieManager);

        } else {
            // The future serves as the success listener, which lets doWork wait below for the
            // reply on this worker thread.
            RequestFuture<String> future = RequestFuture.newFuture();
            FormRequest r = new FormRequest(config.method, config.url, future, config.errorListener);
            request = r;
            request.future = future;
            for (String k : config.headers.keySet()) {
                r.addHeader(k, config.headers.get(k));
            }


            for (String k : config.params.keySet()) {
                r.addParam(k, config.params.get(k));
            }


            if (config.cookieManager == null) {
                Logger.logDebug("MetaFormRequest", "CookieManager is null");
            }
            request.setShouldCache(false);
            r.setCookieListener(config.cookieManager);
        }


        try {
            RequestManager.getInstance(getApplicationContext()).addToRequestQueue(request);
            // Blocks until Volley delivers a result; a Volley error arrives as an
            // ExecutionException whose cause is the VolleyError.
            String response = request.future.get();


            request.future.onResponse(response);

            // clearing the shared prefs keys for the same workItem next worker call
            getApplicationContext().getSharedPreferences("post" + requestName,
                    Context.MODE_PRIVATE).edit().clear().apply();
            getApplicationContext().getSharedPreferences("header" + requestName,
                    Context.MODE_PRIVATE).edit().clear().apply();

            // After the clears above, the XML files on disk are removed as well.
            deleteCachedFiles();
            return success(response);
        } catch (InterruptedException e) {
            return handleError();
        } catch (ExecutionException e) {
            // check if server error is server-error where we should retry the request
            if (e.getCause() instanceof VolleyError) {
                // AppUtils.resultFromError maps the VolleyError to a WorkManager Result; only a
                // failure is also reported to the future's error side.
                Result result = AppUtils.resultFromError((VolleyError) e.getCause());
                //check whether it's server error or not
                if (result.equals(Result.failure())) {
                    request.future.onErrorResponse((VolleyError) e.getCause());

                }
                // The prefs files are kept only for a retry, so the next attempt with the same
                // name rebuilds the same request; every other result deletes them.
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
     * The paths follow the default SharedPreferences location, the shared_prefs folder in the
     * app's data directory; for the name "abc" the files are shared_prefs/postabc.xml and
     * shared_prefs/headerabc.xml. A missing file is skipped, because File.delete just returns
     * false.
     */
    public final void deleteCachedFiles() {
        File postFile = new File(getApplicationContext().getFilesDir().getParent() +
                "/shared_prefs/" + "post" + requestName + ".xml");
        postFile.delete();
        File headerFile = new File(getApplicationContext().getFilesDir().getParent() +
                "/shared_prefs/" + "header" + requestName + ".xml");
        headerFile.delete();
    }

    public static class FormBuilder implements RequestBuilder<OneTimeWorkRequest> {

        /**
         * GET unless the caller sets another Volley method code before build.
         */
        public int method = Request.Method.GET;
        public String url;
        public String requestName;
        public SharedPreferences prefs;

        public FormBuilder(@NonNull Context context) {
            // A random UUID with its dashes removed, 32 hex characters, so each builder gets its
            // own prefs file names.
            this.requestName = UUID.randomUUID().toString().replaceAll("-", "");
            prefs = context.getSharedPreferences("post" + requestName,
                    Context.MODE_PRIVATE);
            // the header prefs file is only opened here, nothing is written to it
            context.getSharedPreferences("header" +
                            requestName,
                    Context.MODE_PRIVATE);
        }
        /**
         * Writes each entry into the "post" prefs file, overwriting any key already there; apply
         * writes to disk asynchronously, but the values are visible in memory at once. Returns
         * this for chaining.
         */
        public FormBuilder putParams(@NonNull Map<String, String> params) {
            SharedPreferences.Editor editor = prefs.edit();
            Set<String> keys = params.keySet();

            for (String key : keys) {
                editor.putString(key, params.get(key));
            }

            editor.apply();
            return this;
        }

        @NonNull
        @Override
        public OneTimeWorkRequest build() {

            // The work runs only when a network is connected, and a retry waits with exponential
            // backoff starting at one minute. The input data carries only url, method and name,
            // because the params travel through the prefs file. The tags let callers find the work
            // by SDK, by worker type or by url.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data.Builder builder = new Data.Builder();
            builder.putString("url", url);
            builder.putInt("method", method);
            builder.putString("name", requestName);

            OneTimeWorkRequest request =
                    new OneTimeWorkRequest.Builder(FormRequestWorker.class)
                            .setInputData(builder.build())
                            .setConstraints(constraints)
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                                    1, TimeUnit.MINUTES)
                            .addTag("ralterel.workmanager")
                            .addTag("FormRequestWorker")
                            .addTag(url)
                            .build();
            return request;
        }
    }

}
