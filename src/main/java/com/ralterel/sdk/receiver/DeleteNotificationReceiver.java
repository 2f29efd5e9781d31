package com.ralterel.sdk.receiver;

import a.b.a.SdkConfig;
import a.b.a.f.g.WorkType;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.FormRequestWorker;

public class DeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // A missing extra falls back to 0, which is then stored as "0".
        int notificationId = intent.getIntExtra("notification_id", 0);
        FormRequestWorker.Builder builder = new FormRequestWorker.Builder(context);
        // These preference writes happen before build() is called.
        builder.preferences.edit().putString("notification_id", String.valueOf(notificationId)).apply();
        builder.preferences.edit().putString("website_id", String.valueOf(SdkConfig.websiteId)).apply();
        builder.preferences.edit().putString("api_key", SdkConfig.getApiKey(context)).apply();
        builder.mode = 1;
        builder.workType = WorkType.DELETE_NOTIFICATION.value;
        OneTimeWorkRequest request = builder.build();
        // WorkManager runs the request independently of this receiver, so it can run after
        // onReceive returns.
        WorkManager.getInstance(context).enqueue(request);
    }
}
