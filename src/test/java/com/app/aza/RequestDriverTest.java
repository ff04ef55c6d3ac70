/*
 * Starts the nurse-search screen for a sent request and watches the send_not and nearbyreg calls
 * it makes. The main looper runs delayed tasks only when idled, so idleFor moves the offer timer
 * exactly. Network work is awaited with waitFor or a short sleep. Other tests cover the
 * service-code dialog after a search with no nurse, release of the wake lock, cancelling, and a
 * pushNotification broadcast opening the request it names.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.RequestDriver;
import com.app.aza.app.G;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The request is offered to the nearby nurses in turn, and can be cancelled. */
public class RequestDriverTest extends AppTest {

    /**
     * send_not carries the id extra, and kind_vehicle chooses which nurses are searched.
     */
    private ActivityController<RequestDriver> start(String id, String kind) {
        Intent intent = new Intent().putExtra("lat", "35.7").putExtra("lon", "51.4").putExtra("id", id).putExtra("kind_vehicle", kind);
        return Robolectric.buildActivity(RequestDriver.class, intent).setup();
    }

    private RequestDriver open(String id, String kind) {
        return start(id, kind).get();
    }

    /**
     * Returns the reg of each send_not call in order, such as reg-11, one entry per offer.
     */
    private List<String> pushedTo() {
        List<String> regs = new ArrayList<>();
        for (Map<String, String> push : backend.calls("send_not")) regs.add(push.get("reg"));
        return regs;
    }

    /**
     * The first offer is sent at once. After 14 seconds of looper time, plus 200 ms of real time
     * for any stray call, there is still one offer; the 15th second sends the second and 15 more
     * send the third. The third offer starts a new round, hence two nearbyreg calls.
     */
    @Test
    public void offersEachNearbyNurseInTurnEvery15Seconds() throws Exception {
        String id = sendRequest("1");
        RequestDriver screen = open(id, "1");
        assertEquals("در حال یافتن نزدیک ترین پرستار تخصصی", ((TextView) screen.findViewById(R.id.textView)).getText().toString());
        waitFor(() -> pushedTo().size() == 1);
        assertEquals(id, backend.calls("send_not").get(0).get("id"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        Thread.sleep(200);
        assertEquals(1, pushedTo().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> pushedTo().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> pushedTo().size() == 3);
        // nearest first (nurse 13 is not ready), then a new round
        assertEquals(List.of("reg-11", "reg-12", "reg-11"), pushedTo());
        assertEquals(2, backend.calls("nearbyreg").size());
    }

    @Test
    public void pauseAndResumeKeepOneCountdown() throws Exception {
        ActivityController<RequestDriver> screen = start(sendRequest("1"), "1");
        waitFor(() -> pushedTo().size() == 1);
        // Ten seconds after pause and resume there is still one offer, so resuming did not send
        // again or start a shorter wait.
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(200);
        assertEquals(1, pushedTo().size());
    }

    /**
     * Making nurse 21 not ready leaves this kind-2 request with nobody to offer it to. After ten
     * nearbyreg rounds the code dialog shows, no offer has gone out, and the lock taken at start
     * is already released.
     */
    @Test
    public void tenRoundsWithNoNurseShowTheServiceCode() throws Exception {
        String id = sendRequest("2");
        call("setNoReady", "id", "21");
        ActivityController<RequestDriver> screen = start(id, "2");
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, backend.calls("nearbyreg").size());
        assertEquals("کد سرویس شما: " + id, ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.title)).getText().toString());
        assertTrue(pushedTo().isEmpty());
        assertFalse(first.isHeld());
        screen.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void anUnansweredSearchStillEndsInTheDialog() throws Exception {
        // Requests to this local port go unanswered, yet the search still ends in the code dialog
        // with the id it was given.
        G.host = "http://127.0.0.1:9/";
        open("404", "1");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("کد سرویس شما: 404", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.title)).getText().toString());
    }

    /**
     * The delete click and its confirmation cancel the request on the backend, show the toast and
     * finish the screen, after which give_service answers an empty array.
     */
    @Test
    public void cancelAnsweredOneClosesTheScreen() throws Exception {
        String id = sendRequest("3");
        RequestDriver screen = open(id, "3");
        screen.findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(screen::isFinishing);
        assertEquals("درخواست کنسل شد", ShadowToast.getTextOfLatestToast());
        assertEquals("[]", call("give_service", "id", id));
    }

    @Test
    public void cancelNotAnsweredOneKeepsTheScreen() throws Exception {
        // No request 404 exists, so the cancel confirmed after back fails. Only the error toast
        // shows, and the screen stays.
        RequestDriver screen = open("404", "3");
        screen.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> "مشکل در ثبت اطلاعات".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aPushWithAnIdOpensThatRequest() {
        // The broadcast's id 77 differs from this screen's request, and RequestActivity is still
        // opened for 77.
        open(sendRequest("3"), "3");
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("pushNotification").putExtra("id", "77"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = nextStarted();
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("77", opened.getStringExtra("id"));
    }
}
