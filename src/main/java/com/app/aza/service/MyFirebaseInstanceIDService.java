/*
 * Handles FCM token refresh: each new token is logged, saved under "regId" in the private
 * "ah_firebase" preferences, passed to sendRegistrationToServer, which only logs it, and announced
 * through a local "registrationComplete" broadcast with a "token" extra. Incoming messages are
 * only logged here.
 */
package com.app.aza.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseInstanceIDService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Log the new token, store it and broadcast that registration is complete
        Log.d(TAG, "New token: " + token);
        // Saving comes before the broadcast, so a receiver can already read the token from
        // preferences, since apply updates the in-memory copy at once.
        storeRegIdInPref(token);
        sendRegistrationToServer(token);
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {
        Log.e(TAG, "sendRegistrationToServer: " + token);
    }

    private void storeRegIdInPref(String regId) {
        SharedPreferences pref = getApplicationContext()
                .getSharedPreferences("ah_firebase", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", regId);
        editor.apply();
    }

    // Handler method for receiving a message
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // MyFirebaseMessagingService overrides this without calling super, so its messages skip
        // this log.
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "Message Received: " + remoteMessage.getData());
    }
}
