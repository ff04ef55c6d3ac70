/*
 * Drives the app's Firebase messaging service with hand-built RemoteMessage bundles and checks
 * what follows: the notification posted and the intent its tap carries, whether a screen in front
 * is finished and another started, which local broadcasts go out, and how a new token is stored.
 * The service is found the way the Firebase SDK finds it, by resolving the MESSAGING_EVENT action
 * inside the app's package, so the manifest entry is exercised as well. Notifications are read
 * back from Robolectric's shadow NotificationManager. Broadcasts are caught by a receiver
 * registered before the message arrives and are delivered by idling the main looper.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.app.G;
import com.app.aza.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Push messages and a new push token. */
public class PushTest extends AppTest {

    /**
     * Adds a notification title and body, then the given strings as key, value, key, value. An odd
     * count of strings throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static void receive(String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "آزا");
        bundle.putString("gcm.n.body", "درخواست جدید");
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        pushService().onMessageReceived(new RemoteMessage(bundle));
    }

    /** Builds the one service that the Firebase SDK finds for MESSAGING_EVENT, as it does. */
    private static FirebaseMessagingService pushService() {
        Context app = RuntimeEnvironment.getApplication();
        // resolveService returns null when no service in the package handles the action, and that
        // null then fails the test at found.serviceInfo.
        ResolveInfo found = app.getPackageManager().resolveService(new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        try {
            // create() runs the service's onCreate before any message is passed in. A manifest
            // name with no matching class becomes an AssertionError.
            return Robolectric.buildService(Class.forName(found.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).create().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Lists every notification posted in the current test, so tests that send two messages see
        // the first message's notification in the count.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * The receiver must be registered before the code under test runs.
     * LocalBroadcastManager.sendBroadcast delivers through the main looper, so callers idle the
     * looper before reading the returned list.
     */
    private static List<Intent> localBroadcasts(String action) {
        List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    /**
     * The default of true in getBooleanExtra makes the test pass only if done=0 arrives as an
     * explicit false. Besides the notification, the screen in front is finished and a fresh map
     * screen is started with the same id.
     */
    @Test
    public void requestPushInFrontNotifiesAndOpensTheRequest() {
        Activity front = Robolectric.buildActivity(GMapActivity.class).setup().get();
        receive("id", "5", "done", "0", "peyk_name", "زهرا موسوی");
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(GMapActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("5", tap.getStringExtra("id"));
        assertEquals("زهرا موسوی", tap.getStringExtra("peyk_name"));
        assertFalse(tap.getBooleanExtra("done", true));
        assertTrue(front.isFinishing());
        Intent started = nextStarted();
        assertEquals(GMapActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("5", started.getStringExtra("id"));
    }

    /**
     * No activity is set up, so nothing is in front. Here the default is false, so done=1 must
     * come through as true, and nothing is started.
     */
    @Test
    public void inTheBackgroundOnlyTheNotificationShows() {
        receive("id", "5", "done", "1", "peyk_name", "زهرا موسوی");
        assertEquals(1, notifications().size());
        assertTrue(shadowOf(notifications().get(0).contentIntent).getSavedIntent().getBooleanExtra("done", false));
        assertNull(nextStarted());
    }

    /**
     * An open request screen survives a message with done=0, which only adds a notification.
     * done=1 finishes it and starts the map screen.
     */
    @Test
    public void openRequestScreenIsLeftAloneUntilDone() {
        Activity request = Robolectric.buildActivity(RequestActivity.class).setup().get();
        receive("id", "6", "done", "0", "peyk_name", "-");
        assertEquals(1, notifications().size());
        assertFalse(request.isFinishing());
        receive("id", "6", "done", "1", "peyk_name", "-");
        assertTrue(request.isFinishing());
        assertEquals(GMapActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * IDREQUEST holds the id of the request being paid. A message for id 8 with done=0 posts
     * nothing, and done=1 still posts.
     */
    @Test
    public void noNotificationForTheRequestBeingPaidUnlessDone() {
        G.preferences.edit().putString("IDREQUEST", "8").apply();
        receive("id", "8", "done", "0", "peyk_name", "-");
        assertTrue(notifications().isEmpty());
        receive("id", "8", "done", "1", "peyk_name", "-");
        assertEquals(1, notifications().size());
    }

    /**
     * There are no gcm.n keys, so the message carries data and no notification part, and the data
     * alone still yields a notification with the id.
     */
    @Test
    public void dataOnlyPushIsHandledToo() {
        Bundle bundle = new Bundle();
        bundle.putString("id", "9");
        bundle.putString("done", "1");
        pushService().onMessageReceived(new RemoteMessage(bundle));
        assertEquals("9", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("id"));
    }

    /**
     * The name in the second message holds a comma, which breaks the key=value, key=value text
     * clearJSON parses, so the count stays at 1 from the first message.
     */
    @Test
    public void anEmptyValueIsKeptAndDataThatDoesNotParseIsDropped() {
        receive("id", "5", "done", "1", "peyk_name", "");
        assertEquals("", shadowOf(notifications().get(0).contentIntent).getSavedIntent().getStringExtra("peyk_name"));
        receive("id", "6", "done", "1", "peyk_name", "مریم, احمدی");
        assertEquals(1, notifications().size());
    }

    /**
     * The first message arrives with no activity in front and is not broadcast. Once the map
     * screen is set up, the body goes out as the message extra with no id, and no notification is
     * posted for either message.
     */
    @Test
    public void notificationWithoutDataIsBroadcastOnlyInFront() {
        List<Intent> pushes = localBroadcasts("pushNotification");
        receive();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pushes.isEmpty());
        Robolectric.buildActivity(GMapActivity.class).setup();
        receive();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("درخواست جدید", pushes.get(0).getStringExtra("message"));
        assertFalse(pushes.get(0).hasExtra("id"));
        assertTrue(notifications().isEmpty());
    }

    /**
     * clearJSON takes the Map.toString form, key=value pairs joined by comma and space inside
     * braces, and returns JSON text. For example {id=5, done=1, …} yields id "5" and done "1", {}
     * stays {}, and a nested {} becomes an empty JSON object.
     */
    @Test
    public void clearJsonTurnsDataTextIntoJson() throws Exception {
        JSONObject json = new JSONObject(new MyFirebaseMessagingService().clearJSON("{id=5, done=1, peyk_name=زهرا موسوی}"));
        assertEquals("5", json.getString("id"));
        assertEquals("1", json.getString("done"));
        assertEquals("زهرا موسوی", json.getString("peyk_name"));
        assertEquals("{}", new MyFirebaseMessagingService().clearJSON("{}"));
        assertEquals(0, new JSONObject(new MyFirebaseMessagingService().clearJSON("{id=5, services={}}")).getJSONObject("services").length());
    }

    /**
     * The token goes to the ah_firebase preferences under regId and also becomes the token extra
     * of a registrationComplete broadcast, which arrives only after the looper is idled.
     */
    @Test
    public void newTokenIsStoredAndAnnounced() {
        List<Intent> announced = localBroadcasts("registrationComplete");
        pushService().onNewToken("token-42");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("token-42", RuntimeEnvironment.getApplication().getSharedPreferences("ah_firebase", Context.MODE_PRIVATE).getString("regId", ""));
        assertEquals("token-42", announced.get(0).getStringExtra("token"));
    }
}
