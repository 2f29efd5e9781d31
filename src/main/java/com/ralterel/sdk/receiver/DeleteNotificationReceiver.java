/*
 * Handles a broadcast by queuing a background POST to the delete-notification endpoint, with the
 * notification id, website id and API key placed in the form builder's preferences.
 */
package com.ralterel.sdk.receiver;

import app.net.request.ApiUrl;
import app.sdk.core.AppUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

public class DeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // A missing extra yields 0, and that 0 is still stored below.
        int notificationId = intent.getIntExtra("notification_id", 0);
        FormRequestWorker.FormBuilder builder = new FormRequestWorker.FormBuilder(context);
        // Each value is written as a string, with its own asynchronous apply, before build is
        // called.
        builder.prefs.edit().putString("notification_id", String.valueOf(notificationId)).apply();
        builder.prefs.edit().putString("website_id", String.valueOf(AppUtils.websiteId)).apply();
        builder.prefs.edit().putString("api_key", AppUtils.getApiKey(context)).apply();
        builder.method = Request.Method.POST;
        builder.url = ApiUrl.DELETE_NOTIFICATION.value;
        OneTimeWorkRequest request = builder.build();
        // Enqueueing hands the request to WorkManager, so onReceive returns without waiting for
        // the network call.
        WorkManager.getInstance(context).enqueue(request);
    }
}
