/*
 * Handles a notification click. It reads the click's extras and opens whatever the onclick action
 * names. For a button click it also dismisses the notification. It then reports the click to the
 * server when online, or appends it to an offline log file when not. Finally it broadcasts the
 * click to the app and passes on any JSON payload. createIntent builds the intent this service
 * expects; its website_info list holds the website id at index 0 and the api key at index 1. The
 * log lines written here are the colon-separated records BackgroundTask later sends.
 */
package com.ralterel.sdk.push_notification.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import app.net.request.ApiUrl;
import app.net.request.FormRequest;
import app.net.request.Logger;
import app.net.request.RequestManager;
import app.net.request.StorageKey;
import app.notification.JsonDataBroadcaster;
import app.sdk.core.net.NetworkUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, so this service's
 * file appends never overlap each other.
 */
public class RalterelNotificationIntentService extends IntentService {

    public RalterelNotificationIntentService() {
        super("Ralterel IntentService");
    }

    /**
     * The intent this service handles for a click. extraData is the website id then the api key;
     * button_id is added only for a positive id, json only when given.
     */
    public static Intent createIntent(Context context, String onclickAction, int notificationId,
                                      List<String> extraData, String finalAddress, String content,
                                      String messageId, String clickType, int buttonId, String json) {
        Intent intent = new Intent(context, RalterelNotificationIntentService.class);
        intent.putExtra("message_id", messageId);
        intent.putExtra("onclick_action", onclickAction);
        intent.putExtra("final_address", finalAddress);
        intent.putExtra("notification_id", notificationId);
        // The list is copied into an ArrayList, which is what getStringArrayList reads back in
        // onHandleIntent.
        intent.putExtra("website_info", new ArrayList<>(extraData));
        intent.putExtra("notification_content", content);
        intent.putExtra("click_type", clickType);
        // Ids of zero or less are left out. On the read side getInt then yields 0, so no button
        // click is reported or logged.
        if (buttonId > 0) {
            intent.putExtra("button_id", buttonId);
        }
        if (json != null) {
            intent.putExtra("json", json);
        }
        return intent;
    }

    /**
     * The api key comes first and the website id second here, the reverse of the website_info
     * order. This is why callers pass index 1 then index 0.
     */
    private HashMap<String, String> buildParams(String apiKey, String websiteId, int notificationId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("website_id", websiteId);
        params.put("api_key", apiKey);
        params.put("notification_id", String.valueOf(notificationId));

        String cookie = null;
        if ((cookie = readCookie()) != null) {
            try {
                // For example, a 20-character first cookie line sends characters 12 to 18. A line
                // shorter than 12 throws inside the try, and the token is simply left out.
                params.put("ralterel_token", cookie.substring(12, cookie.length() - 1));
            } catch (Exception e) {/* Do Nothing */}
        }
        return params;
    }

    /**
     * Button-click reports carry the button id but no cookie token in their form fields.
     */
    private HashMap<String, String> buildButtonParams(String apiKey,
                                                      String websiteId,
                                                      int notificationId,
                                                      int buttonId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("website_id", websiteId);
        params.put("api_key", apiKey);
        params.put("notification_id", String.valueOf(notificationId));
        params.put("button_id", String.valueOf(buttonId));
        return params;
    }

    /**
     * Returns the cookie file's first line, or null. A missing file is created empty, so the first
     * call returns null and leaves an empty file behind.
     */
    private String readCookie() {
        ArrayList<String> cookieLines = new ArrayList<>();
        File fileDirectory = getStorageDir(getApplicationContext());
        File cookieFile;

        try {
            cookieFile = new File(fileDirectory, StorageKey.RALTEREL_COOKIE_FILE_NAME.getValue());

            if (!cookieFile.exists()) {
                cookieFile.createNewFile();
            }

            BufferedReader bufferedReader = new BufferedReader(
                    new FileReader(cookieFile));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                cookieLines.add(line);
            }
            bufferedReader.close();
            if (cookieLines.size() > 0) {
                return cookieLines.get(0);
            } else {
                return null;
            }
        } catch (IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Appends one record per click, e.g. "k:42:7", to the same file and format that BackgroundTask
     * reads.
     */
    private void logClick(String apiKey, String websiteId, int notificationId) {
        File fileDirectory = getStorageDir(getApplicationContext());
        File logFile;

        try {
            logFile = new File(fileDirectory, StorageKey.CLICK_LOGS_FILE_NAME.getValue());
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(apiKey + ":" + websiteId + ":" + String.valueOf(notificationId) + "\n");
            writer.flush();
            writer.close();

        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same as logClick with ":buttonId" added, e.g. "k:42:7:3", written to the button-click log.
     */
    private void logButtonClick(String apiKey, String websiteId, int notificationId, int buttonId) {
        File fileDirectory = getStorageDir(getApplicationContext());
        File logFile;

        try {
            logFile = new File(fileDirectory, StorageKey.BUTTON_CLICK_LOGS_FILE_NAME.getValue());
            FileWriter writer = new FileWriter(logFile, true);
            writer.write(apiKey + ":" + websiteId + ":" + String.valueOf(notificationId) + ":" + String.valueOf(buttonId) + "\n");
            writer.flush();
            writer.close();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * This is the same ralterelFileDir under the files directory that AppUtils.getFile uses. mkdir
     * creates only this last level.
     */
    private File getStorageDir(Context context) {

        File file = new File(getApplicationContext().getFilesDir(), "ralterelFileDir");
        if (!file.exists()) {
            file.mkdir();
        }

        return file;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent == null) return;

        // Defaults hold only when the intent has no extras bundle at all. With a bundle, getInt on
        // an absent key gives 0 and getString gives null.
        int buttonId = -1;
        String clickType = null;
        int notificationId = 0;
        String messageId = "";
        String actionType = null;
        String address = "";
        ArrayList<String> websiteInfos;
        Intent actionIntent;


        // Each NullPointerException catch covers an intent whose getExtras returns null.
        try {
            buttonId = intent.getExtras().getInt("button_id");
        } catch (NullPointerException exception) {
            /* Do Nothing */
        }

        try {
            clickType = intent.getExtras().getString("click_type");
        } catch (NullPointerException exception) {
            /* Do Nothing */
        }

        try {
            messageId = intent.getExtras().getString("message_id");
        } catch (NullPointerException exception) {
        /* Do Nothing */
        }

        try {
            actionType = intent.getStringExtra("onclick_action");
        } catch (NullPointerException exception) {
            /* Do Nothing */
        }

        try {
            address = intent.getExtras().getString("final_address");
        } catch (NullPointerException exception) {
            /* Do Nothing */
        }


        try {
            notificationId = intent.getExtras().getInt("notification_id");
        } catch (NullPointerException exception) {
            /* Do Nothing */
        }

        // website_info is read without a catch, and the report and log steps below index it at 0
        // and 1.
        websiteInfos = intent.getExtras().getStringArrayList("website_info");

        actionIntent = null;
        // The switch needs a non-null onclick_action, so createIntent must always be given one. An
        // action no case names leaves actionIntent null.
        assert actionType != null;
        switch (actionType) {
            case "open-link":
                try {
                    // Addresses may arrive URL-encoded; decoding turns "%2F" into "/" before the
                    // link is parsed.
                    address = URLDecoder.decode(address, "UTF-8");
                } catch (UnsupportedEncodingException exception) {
                    exception.printStackTrace();
                }
                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                break;
            case "open-app":
                String packageName = getApplicationContext().getPackageName();
                PackageManager packageManager = getApplicationContext().getPackageManager();
                // Looks up the app's launcher activity by class name and loads it with
                // Class.forName. If the class is not found, actionIntent stays null.
                String className = packageManager.getLaunchIntentForPackage(packageName).getComponent().getClassName();
                Class<?> activityClass = null;
                try {
                    activityClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (activityClass != null) {
                    actionIntent = new Intent(getApplicationContext(), activityClass);
                }
                break;
            case "open-activity":
                activityClass = null;
                try {
                    // For this action the address holds a fully qualified activity class name
                    // inside this app.
                    activityClass = Class.forName(address);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (activityClass != null) {
                    actionIntent = new Intent(getApplicationContext(), activityClass);
                }
                break;
            case "open-call":
                actionIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + address));
                break;
            case "open-sms":
                String content = "";
                try {
                    content = intent.getExtras().getString("notification_content");
                } catch (NullPointerException exception) { /* Do Nothing */ }
                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + address));
                actionIntent.putExtra("sms_body", content);
                break;
            case "open-telegram-channel":
                String channelId = address.substring(address.lastIndexOf('/') + 1);
                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve" + "?domain=" + channelId));
                break;
            case "join-telegram-channel":
                try{
                    /* Decode address if it was a UTF-8 url encoded link */
                    address = URLDecoder.decode(address, "UTF-8");
                }catch (UnsupportedEncodingException exception){
                    /* Do Nothing */
                }

                Log.d("IntentService", address);
                actionIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
                break;
        }

        // Only a button click that opens something cancels the notification, using the message id
        // as the tag and 0 as the id.
        if (actionIntent != null && (clickType != null && clickType.equalsIgnoreCase(StorageKey.BUTTON_CLICK_TYPE.getValue()))) {

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            assert manager != null;
            manager.cancel(messageId, 0);
        }


        // An action no case knows, or a class not found, opens nothing; the click is still reported.
        if (actionIntent != null) {
            try {
                // NEW_TASK lets an activity start from this service. CLEAR_TOP with SINGLE_TOP
                // reuses a running instance instead of stacking another.
                actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(actionIntent);
            } catch (ActivityNotFoundException exception) {
                /* Do Nothing */
            }
        }

        // Online clicks are sent now through Volley, and offline ones go to the log files that
        // BackgroundTask sends later.
        if (NetworkUtils.isNetworkAvailable(this)) {
            // Click types are matched case-insensitively against "original" for the notification
            // body and "button" for its buttons.
            if (clickType != null && clickType.equalsIgnoreCase(StorageKey.ORIGINAL_CLICK_TYPE.getValue())) {

                RequestManager queue = RequestManager.getInstance(this);
                // notificationId is reassigned above, so the anonymous request needs a final copy
                // to capture.
                final int finalNotificationId = notificationId;
                StringRequest clickRequest = new FormRequest(
                        Request.Method.POST,
                        ApiUrl.CLICK_LOG.getValue(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.error("Error response, " + (error != null ? error.getMessage() : ""));
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls getParams while building the body, so the cookie file is
                        // read when the request is sent, not when it is queued.
                        return buildParams(websiteInfos.get(1), websiteInfos.get(0), finalNotificationId);
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = super.getHeaders();
                        if (headers == null
                                || headers.equals(Collections.emptyMap())) {
                            headers = new HashMap<>();
                        }
                        // The Cookie header is the cookie file's first line, or null when the file
                        // is empty.
                        headers.put("Cookie", readCookie());
                        return headers;
                    }
                };

                // Each retry grows the time-out by the default multiplier of 1, so four tries wait
                // 60, 120, 240 and 480 seconds at most.
                clickRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60 * 1000, //time out
                        3, //retries
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT //back off multiplier
                ));

                queue.addToRequestQueue(clickRequest);
            } else if (clickType != null && buttonId > 0 && clickType.equalsIgnoreCase(StorageKey.BUTTON_CLICK_TYPE.getValue())) {
                RequestManager queue = RequestManager.getInstance(this);
                final int finalNotificationId = notificationId;
                final int finalButtonId = buttonId;
                StringRequest clickRequest = new FormRequest(
                        Request.Method.POST,
                        ApiUrl.BUTTON_CLICK_LOG.getValue(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.error("Error response, " + (error != null ? error.getMessage() : ""));
                            }
                        }) {
                    @Override
                    protected Map<String, String> getParams() {
                        return buildButtonParams(websiteInfos.get(1), websiteInfos.get(0), finalNotificationId, finalButtonId);
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = super.getHeaders();
                        if (headers == null
                                || headers.equals(Collections.emptyMap())) {
                            headers = new HashMap<>();
                        }
                        headers.put("Cookie", readCookie());
                        return headers;
                    }
                };

                clickRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60 * 1000, //time out
                        3, //retries
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT //back off multiplier
                ));

                queue.addToRequestQueue(clickRequest);
            }
        } else {
            // The same type and button-id rules decide which offline log gets the record.
            if (clickType != null && clickType.equalsIgnoreCase(StorageKey.ORIGINAL_CLICK_TYPE.getValue())) {
                logClick(
                        websiteInfos.get(1) /*apikey*/,
                        websiteInfos.get(0) /*websiteId*/,
                        notificationId
                );
            } else if (clickType != null && clickType.equalsIgnoreCase(StorageKey.BUTTON_CLICK_TYPE.getValue())
                    && buttonId > 0) {
                logButtonClick(
                        websiteInfos.get(1) /*apiKey*/,
                        websiteInfos.get(0) /*websiteId*/,
                        notificationId,
                        buttonId
                );
            }
        }

        // the app's click listener gets the click, and its json listener any "json" payload
        Intent clickIntent = new Intent("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // The broadcast is sent on every handled click, whether or not anything opened or was
        // reported, and carries button_id only when it is positive.
        clickIntent.putExtra("action", "notification-click");
        clickIntent.putExtra("message_id", messageId);
        if (buttonId > 0) {
            clickIntent.putExtra("button_id", buttonId);
        }
        sendBroadcast(clickIntent);
        String json = intent.getStringExtra("json");
        if (json != null) {
            // run is called directly, so the JSON is handed on before this service's worker thread
            // finishes the intent.
            new JsonDataBroadcaster(json, getApplicationContext()).run();
        }
    }
}
