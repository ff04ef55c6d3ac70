/*
 * Exercises the signature screen against the test back-end. Setup grants permissions, creates
 * nurse 11 and a request, assigns the request to that nurse and marks the nurse not ready.
 * signed() then opens the screen for that request and draws one stroke. Saving is expected to
 * store and upload the signature as a jpg, report done, and report the nurse ready with the
 * current position. That last report waits for a fix and stops once the screen is gone. The other
 * tests cover a refused done report, a failed ready report, clearing the pad and the toast each
 * failure shows.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.SignatureActivity;
import com.app.aza.app.G;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The nurse takes the customer's signature and reports the request done. */
public class SignatureActivityTest extends AppTest {
    /**
     * The request made in setup. The screen gets it as its id extra, and it names both the
     * signature file and the done report.
     */
    private String id;
    private LocationManager location;
    private ActivityController<SignatureActivity> controller;

    @Before
    public void nurseServing() {
        // Location is granted for the simulated fixes, and external storage for the signature file
        // that is read back from Pictures.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        profile("09110000011", true, "11", "1");
        id = sendRequest("1");
        call("taeed", "id", id, "peyk_id", "11", "peyk_name", "مریم احمدی");
        call("setNoReady", "id", "11");
    }

    /**
     * Hands a GPS fix to Robolectric's LocationManager shadow. The shadow passes it to registered
     * listeners and keeps it as the last known GPS location.
     */
    private void fix(double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf(location).simulateLocation(here);
    }

    private SignatureActivity signed() {
        controller = Robolectric.buildActivity(SignatureActivity.class, new Intent().putExtra("id", id)).setup();
        SignatureActivity screen = controller.get();
        SignaturePad pad = screen.findViewById(R.id.signaturePad);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        // Each step moves 30 px right and 15 px down, so i = 5 lands on (170, 95) at t + 100,
        // which is where the up event ends the stroke.
        for (int i = 1; i <= 5; i++)
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 30, 20 + i * 15, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 95, 0));
        // A drawn stroke must enable save; clearEmptiesThePad checks that clearing disables it
        // again.
        assertTrue(screen.findViewById(R.id.saveButton).isEnabled());
        return screen;
    }

    @Test
    public void signSaveReportAndBeReadyAgain() throws Exception {
        // The fix is given before the screen opens, so a position is already known when ready is
        // reported.
        fix(35.8, 51.5);
        SignatureActivity screen = signed();
        screen.findViewById(R.id.saveButton).performClick();
        // The reports finish after performClick returns, so the test polls until the setReady call
        // appears.
        waitFor(() -> !backend.calls("setReady").isEmpty());
        Map<String, String> ready = backend.calls("setReady").get(0);
        assertEquals("11", ready.get("id"));
        assertEquals("35.8", ready.get("lat"));
        assertEquals("51.5", ready.get("lon"));
        assertEquals("11", backend.calls("done").get(0).get("peyk_id"));
        assertEquals(id, backend.calls("done").get(0).get("id"));
        // The saved copy lives in a dot folder under Pictures and is named after the request id.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".Signature/Service_" + id + ".jpg").length() > 0);
        waitFor(() -> call(G.domain + "/signature/Service_" + id + ".jpg").length() > 0);
        // Polls the started intents until the map screen comes up. A null result means nothing new
        // has started yet.
        waitFor(() -> {
            Intent next = nextStarted();
            return next != null && GMapActivity.class.getName().equals(next.getComponent().getClassName());
        });
        assertFalse(G.preferences.getBoolean("in_service", true));
        assertTrue(G.preferences.getBoolean("ready", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void readyWaitsForAPositionFix() throws Exception {
        signed().findViewById(R.id.saveButton).performClick();
        waitFor(() -> !backend.calls("done").isEmpty());
        // Three seconds of idle main looper run any delayed work the screen has posted. Even so,
        // no setReady may appear while there is no position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(backend.calls("setReady").isEmpty());
        fix(35.9, 51.6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> !backend.calls("setReady").isEmpty());
        assertEquals("35.9", backend.calls("setReady").get(0).get("lat"));
    }

    @Test
    public void withoutAFixItRetriesOnlyWhileTheScreenLives() throws Exception {
        signed().findViewById(R.id.saveButton).performClick();
        waitFor(() -> "انجام سرویس اطلاع داده شد".equals(ShadowToast.getTextOfLatestToast()));
        // Destroying the screen before any fix arrives must end its waiting for a position. The
        // fix, idling and sleep that follow give a late report every chance to appear.
        controller.pause().stop().destroy();
        fix(35.9, 51.6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        assertTrue(backend.calls("setReady").isEmpty());
    }

    @Test
    public void aRefusedDoneReportIsNotShownAsDone() throws Exception {
        fix(35.8, 51.5);
        G.preferences.edit().putBoolean("in_service", true).apply();
        SignatureActivity screen = signed();
        // Deleting the request first means the done report names a request the back-end no longer
        // has.
        call("delete_service", "ID", id);
        screen.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "مشکل در ثبت".equals(ShadowToast.getTextOfLatestToast()));
        // The error toast must come with the progress dialog closed, in_service still true and no
        // ready report sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(G.preferences.getBoolean("in_service", false));
        assertTrue(backend.calls("setReady").isEmpty());
    }

    @Test
    public void aLostPositionReportLetsGoOfTheScreen() throws Exception {
        // No fix has been given yet, so the ready report waits while the network is switched off
        // beneath it.
        SignatureActivity screen = signed();
        screen.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "انجام سرویس اطلاع داده شد".equals(ShadowToast.getTextOfLatestToast()));
        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        fix(35.8, 51.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("اینترنت متصل نیست", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // sent again: done is recorded, then the back-end is lost before the position report
        shadowOf(network).setActiveNetworkInfo(online);
        screen.findViewById(R.id.saveButton).performClick();
        // Saving again records a second done call. The loop waits at most 500 × 10 ms = 5 s for it
        // before G.host is switched away, so the ready report that follows fails.
        for (int i = 0; i < 500 && backend.calls("done").size() < 2; i++) Thread.sleep(10);
        G.host = "http://127.0.0.1:9/";
        waitFor(() -> "مشکل در ثبت".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(G.preferences.getBoolean("ready", false));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void clearEmptiesThePad() {
        SignatureActivity screen = signed();
        screen.findViewById(R.id.clearButton).performClick();
        assertTrue(((SignaturePad) screen.findViewById(R.id.signaturePad)).isEmpty());
        assertFalse(screen.findViewById(R.id.saveButton).isEnabled());
    }

    @Test
    public void eachFailureSaysWhy() throws Exception {
        fix(35.8, 51.5);
        SignatureActivity screen = signed();
        // A plain file placed where the .Signature folder belongs stops the screen from storing
        // the jpg. The toast for this is checked right after the click, with no waiting.
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ".Signature");
        album.getParentFile().mkdirs();
        assertTrue(album.createNewFile());
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("مشکل در ذخیره امضا", ShadowToast.getTextOfLatestToast());
        assertTrue(album.delete());

        ConnectivityManager network = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("اینترنت متصل نیست", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        // With both the GPS and network providers off, saving must be refused. None of the three
        // failed attempts may have sent a done report.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        screen.findViewById(R.id.saveButton).performClick();
        assertEquals("GPS فعال نیست", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.calls("done").isEmpty());
    }
}
