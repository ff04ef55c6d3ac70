/*
 * Routes each incoming FCM message. A notification without data is broadcast locally with a sound
 * while the app is in front. Any data payload is turned from the map's text form into JSON by
 * clearJSON, wrapped with title, message and timestamp, and passed to handleDataMessage. That
 * method builds a GMapActivity intent from the payload's id, peyk_name and done values, and posts
 * a notification unless the payload matches the stored IDREQUEST and is not done. With the app in
 * front it may then close the activities and open GMapActivity directly.
 */
package com.app.aza.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.app.ActivityManager;
import com.app.aza.app.AppLifecycleObserver;
import com.app.aza.app.G;
import com.app.aza.util.NotificationUtils;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns FCM messages into local broadcasts, notifications and a jump to GMapActivity. New tokens
 * reach the inherited onNewToken, as FCM hands this one service both.
 */
public class MyFirebaseMessagingService extends MyFirebaseInstanceIDService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    /**
     * Replaced on each show call, so it holds only the NotificationUtils of the latest
     * notification.
     */
    private NotificationUtils notificationUtils;

    @Override
    public void onMessageReceived(RemoteMessage message) {

        Log.e(TAG, "From: " + message.toString());
        Log.e(TAG, "From: " + message.getFrom());

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + message.getNotification().getBody());

            // A message with both parts runs this check and then the data branch below as well, so
            // only notifications without data reach handleNotification.
            if (!message.getData().isEmpty()) {
                // Concatenating the map yields its toString text, such as {id=5, done=1}, which
                // clearJSON must rewrite before JSONObject can parse it.
                String Data = "" + message.getData();
                Data = clearJSON(Data);

                try {
                    JSONObject notificationJson = new JSONObject(Data);
                    if (notificationJson.has("id")) {
                        notificationJson.getString("id");
                    }

                } catch (JSONException e) {
                    Log.e(TAG, "Json Exception: " + e.getMessage());
                }

            } else {
                handleNotification(message.getNotification().getBody(), "");
            }
        }

        // Check if message contains a data payload.
        if (!message.getData().isEmpty()) {

            String Data = "" + message.getData();

            Data = clearJSON(Data);

            try {
                JSONObject data = new JSONObject(Data);

                JSONObject notificationJson = new JSONObject();
                JSONObject root = new JSONObject();

                // The parsed data becomes "payload" inside a "data" wrapper, the shape
                // handleDataMessage reads.
                notificationJson.put("payload", data);
                // A data-only message has no notification part, so its title and text stay empty.
                notificationJson.put("title", message.getNotification() != null ? message.getNotification().getTitle() : "");
                notificationJson.put("message", message.getNotification() != null ? message.getNotification().getBody() : "");
                notificationJson.put("is_background", false);
                notificationJson.put("timestamp", getCurrentTimestamp());
                notificationJson.put("image", "");

                root.put("data", notificationJson);

                handleDataMessage(root);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
    }


    /**
     * Rewrites a Map's toString text into JSON by quoting every key and value and turning = into
     * :. Trace for {id=5, done=1}: the first five replacements give {'id'='5', 'done'='1'}, the
     * quote swap gives {"id"="5", "done"="1"}, and the final = swap gives {"id":"5", "done":"1"}.
     * Text without = is returned unchanged.
     */
    public String clearJSON(String message) {
        if (!message.contains("=")) {
            return message;
        }
        message = message.replace(", ", ", '");
        message = message.replace("{", "{'");
        message = message.replace("}", "'}");
        message = message.replace("=", "'='");
        message = message.replace(",", "',");
        // A value that is itself JSON text, such as p={"a":"b"}, picks up single quotes beside its
        // own double quotes. These two swaps drop them, and the last two replacements unwrap the
        // quoted braces, so the result is the nested object {"p":{"a":"b"}}.
        message = message.replace("'\"", "\"");
        message = message.replace("\"'", "\"");
        message = message.replace("'", "\"");
        // Only an empty nested map {} comes out as {""} here; an empty value keeps its "".
        message = message.replace("{\"\"}", "{}");

        message = message.replace("=", ":");
        message = message.replace("\"{", "{");
        message = message.replace("}\"", "}");

        return message;
    }

    /**
     * Formats the current time as year-month-day, then 24-hour hours, minutes and seconds, in the
     * device's default locale.
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Broadcast the received notification message and play a sound while the app is in foreground.
     */
    private void handleNotification(String message, String id) {

        // In the background nothing is broadcast and no sound plays.
        if (!AppLifecycleObserver.isAppInForeground()) {
            return;
        }

        Intent pushNotification = new Intent("pushNotification");
        pushNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The only caller passes an empty id, so the extra is left out rather than sent empty.
        if (!id.isEmpty()) {
            pushNotification.putExtra("id", id);
        }

        pushNotification.putExtra("message", message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        // play notification sound
        new NotificationUtils(getApplicationContext()).playNotificationSound();
    }

    private void handleDataMessage(JSONObject json) {
        String title = "";
        String message = "";
        String imageUrl = "";
        String timestamp = "";
        JSONObject payload = new JSONObject();

        try {

            // onMessageReceived always wraps its data under "data", so its messages take this
            // branch.
            if (json.has("data")) {

                JSONObject data = json.getJSONObject("data");

                title = G.getValue(data, "title");
                message = G.getValue(data, "message");
                imageUrl = G.getValue(data, "image");
                timestamp = G.getValue(data, "timestamp");
                payload = data.getJSONObject("payload");


            } else if (json.has("courier")) {

                title = G.getValue(json, "title");
                message = G.getValue(json, "content");
                imageUrl = G.getValue(json, "icon");
                timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

                if (json.has("payload")) {
                    payload = json.getJSONObject("payload");
                }
            }


            // This intent fills defaults for missing payload keys (id "1", empty peyk_name, done
            // false) and is passed to the notification helpers.
            Intent resultIntent = new Intent(getApplicationContext(), GMapActivity.class);
            resultIntent.putExtra("message", message);

            if (payload.has("id")) {
                resultIntent.putExtra("id", G.getValue(payload, "id"));
            } else {
                resultIntent.putExtra("id", "1");
            }

            if (payload.has("peyk_name")) {

                resultIntent.putExtra("peyk_name", G.getValue(payload, "peyk_name"));
            } else {
                resultIntent.putExtra("peyk_name", "");
            }

            if (payload.has("done")) {
                // done counts as true only for the exact string "1".
                resultIntent.putExtra("done", G.getValue(payload, "done").equals("1"));
            } else {
                resultIntent.putExtra("done", false);
            }

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A notification is posted when the payload id differs from the stored IDREQUEST or
            // the request is done. Example: stored "42", payload id "42" and done "0" posts
            // nothing, while done "1" or id "43" posts one.
            if (!G.preferences.getString("IDREQUEST", "").equals(G.getValue(payload, "id")) || G.getValue(payload, "done").equals("1")) {
                if (TextUtils.isEmpty(imageUrl)) {
                    showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
                } else {
                    // image is present, show notification with image
                    showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, resultIntent, imageUrl);
                }

                // After notifying, the code stops when the app is in the background, or when
                // RequestActivity is active and the request is not done. Otherwise the block below
                // plays a sound and brings GMapActivity to the front.
                if (!AppLifecycleObserver.isAppInForeground() || (ActivityManager.getInstance().isActivityActive(RequestActivity.class) && !G.getValue(payload, "done").equals("1"))) {
                    return;
                }

                Log.i("Status", "AppIsInFront");
                {
                    // Built apart from resultIntent and without its defaults, so each extra comes
                    // straight from the payload values.
                    Intent i = new Intent(MyFirebaseMessagingService.this, GMapActivity.class);
                    i.putExtra("message", message);
                    i.putExtra("id", "" + G.getValue(payload, "id"));
                    i.putExtra("done", G.getValue(payload, "done").equals("1"));
                    i.putExtra("peyk_name", "" + G.getValue(payload, "peyk_name"));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    new NotificationUtils(getApplicationContext()).playNotificationSound();

                    ActivityManager.getInstance().closeAllActivities();

                    startActivity(i);
                }
            }

        } catch (JSONException e) {
            // Either catch ends the handling with a log line, so any step after the failure, such
            // as the notification or the activity start, is skipped.
            Log.e(TAG, "Json Exception: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * Showing notification with text only
     */

    private void showNotificationMessage(Context context, String title, String message, String timeStamp, Intent intent) {

        notificationUtils = new NotificationUtils(context);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent);
    }

    /**
     * Showing notification with text and image
     */
    private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {

        // Same as the text-only path except that imageUrl is also passed to
        // showNotificationMessage.
        notificationUtils = new NotificationUtils(context);
        notificationUtils.showNotificationMessage(title, message, timeStamp, intent, imageUrl);
    }
}
