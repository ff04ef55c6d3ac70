/*
 * Opens the request screen for requests created against the test backend and checks what it shows
 * and does, first as a customer and then as a nurse. Each test sets the profile, creates a request
 * with sendRequest and moves it on through backend calls such as taeed and done. Only then does it
 * open the screen, which loads the request asynchronously. Assertions read the views and compare
 * them with what give_service returns. Dialogs are answered through their positive button, and
 * started activities are read with nextStarted.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.ServicesActivity;
import com.app.aza.activity.SignatureActivity;
import com.app.aza.app.G;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A customer follows a request; a nurse takes it, arrives and reports it done. */
public class RequestActivityTest extends AppTest {

    /**
     * The views are only filled once the request has loaded, and the detail view turning visible
     * marks that point, so callers can read the views right after this returns.
     */
    private RequestActivity open(String id) throws InterruptedException {
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> screen.findViewById(R.id.detail).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static String text(RequestActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * give_service answers a JSON array, and element 0 is the asked request. An empty array, as
     * after a cancel, would throw here.
     */
    private static JSONObject stored(String id) throws Exception {
        return new JSONArray(call("give_service", "id", id)).getJSONObject(0);
    }

    /**
     * button1 is the positive button. getLatestDialog is the most recently shown dialog, so this
     * call must come right after the click that opened the dialog.
     */
    private static void confirmDialog() {
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    /**
     * The second profile argument is false here, which gives the customer view: nurse details as
     * the title, ok hidden, and the price shown in Persian digits grouped by threes with a
     * trailing space.
     */
    @Test
    public void customerFollowsANewRequest() throws Exception {
        profile("09120000001", false, "", "");
        String id = sendRequest("2");
        RequestActivity screen = open(id);
        assertEquals("مشخصات پرستار", text(screen, R.id.texttool));
        assertEquals("علی رضایی", text(screen, R.id.name1));
        assertEquals("09123456789", text(screen, R.id.phone2));
        assertEquals("تهران، خیابان ولیعصر", text(screen, R.id.address2));
        assertEquals("بیمار دیابتی", text(screen, R.id.desc));
        assertEquals("زن", text(screen, R.id.stop));
        assertEquals("زن", text(screen, R.id.round_trip));
        assertEquals("بیمار عادی", text(screen, R.id.pay_type));
        assertEquals("۲۰۵,۰۰۰ تومان ", text(screen, R.id.price));
        assertEquals("تأیید نشده", text(screen, R.id.state));
        assertEquals(stored(id).getString("clock"), text(screen, R.id.clock));
        assertEquals(View.GONE, screen.findViewById(R.id.ok).getVisibility());

        // Robolectric resolves no activity for an implicit intent unless one is registered, so a
        // fake maps app is added for the geo URI before the route button is clicked.
        Intent route = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:35.72,51.41"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "maps";
        maps.activityInfo.name = "Maps";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(route, maps);
        screen.findViewById(R.id.masir).performClick();
        assertEquals(Uri.parse("geo:35.72,51.41"), nextStarted().getData());

        // Services open in view-only mode for this request's kind, which is "2" as passed to
        // sendRequest.
        screen.findViewById(R.id.show_services).performClick();
        Intent services = nextStarted();
        assertEquals(ServicesActivity.class.getName(), services.getComponent().getClassName());
        assertTrue(services.getBooleanExtra("showjust", false));
        assertEquals("2", services.getStringExtra("kind"));

        // Three give_service calls make the total: one when the screen opened, one from stored at
        // the clock check, and one from this refresh.
        screen.onRefresh();
        waitFor(() -> backend.calls("give_service").size() == 3);

        // pardakht stores the id under IDREQUEST, the key the push service checks. The stored
        // pay_type reads "1" while no update_pay_type call is made.
        screen.findViewById(R.id.pardakht).performClick();
        assertEquals(id, G.preferences.getString("IDREQUEST", ""));
        assertEquals("1", stored(id).getString("pay_type"));
        assertTrue(backend.calls("update_pay_type").isEmpty());
    }

    /**
     * taeed with a nurse id and name puts the request in progress before the screen opens. The
     * nurse's number comes from the callbydriver answer, so the dial waits for that call and then
     * for the start.
     */
    @Test
    public void inProgressRequestCallsItsNurse() throws Exception {
        profile("09120000001", false, "", "");
        String id = sendRequest("2");
        call("taeed", "id", id, "peyk_id", "21", "peyk_name", "زهرا موسوی");
        RequestActivity screen = open(id);
        assertEquals("درحال انجام", text(screen, R.id.state));
        assertEquals("زهرا موسوی", text(screen, R.id.drivername));
        assertEquals("21", text(screen, R.id.driverid));
        assertEquals("پرستار مراقبتی", text(screen, R.id.driverkind));
        assertEquals(View.GONE, screen.findViewById(R.id.hazer).getVisibility());
        screen.findViewById(R.id.callbydriver).performClick();
        waitFor(() -> !backend.calls("callbydriver").isEmpty());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:09151231234"), dial.getData());
    }

    /**
     * The phones are masked: the 11-digit 09123456789 keeps its first four and last four digits
     * around ***, and the 7-character phone1 0912000 shows only "...". The signature appears once
     * the uploaded Service_<id>.jpg has been fetched.
     */
    @Test
    public void doneRequestShowsItsSignatureAndMasksPhones() throws Exception {
        profile("09120000001", false, "", "");
        String id = sendRequest("3", "phone1", "0912000");
        call("taeed", "id", id, "peyk_id", "31", "peyk_name", "فاطمه حسینی");
        call("done", "id", id, "peyk_id", "31");
        File signature = new File(RuntimeEnvironment.getApplication().getCacheDir(), "Service_" + id + ".jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", signature);
        // An 8x8 RGB JPEG is enough for the upload, and doInBackground must answer "1".
        assertEquals("1", new UploadTask().doInBackground(signature.getPath()));
        RequestActivity screen = open(id);
        assertEquals("انجام شده", text(screen, R.id.state));
        assertEquals("...", text(screen, R.id.phone1));
        assertEquals("0912***6789", text(screen, R.id.phone2));
        waitFor(() -> screen.findViewById(R.id.signatureimg).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emza).getVisibility());
    }

    /**
     * Location permission is granted first, because accepting the request starts location updates,
     * and these are checked through the LocationManager shadow.
     */
    @Test
    public void nurseTakesArrivesAndGoesToTheSignature() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With a nurse profile of id 11, that id becomes the stored peyk_id and the id sent to
        // setNoReady.
        profile("09110000011", true, "11", "1");
        String id = sendRequest("1");
        RequestActivity screen = open(id);
        assertEquals("درخواست جدید", text(screen, R.id.texttool));
        assertEquals("09120000001", text(screen, R.id.phone1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ok).getVisibility());

        // Accepting is asynchronous, so the test waits on in_service. After that, ok is hidden and
        // hazer is shown.
        screen.findViewById(R.id.ok).performClick();
        confirmDialog();
        waitFor(() -> G.preferences.getBoolean("in_service", false));
        assertEquals(id, G.preferences.getString("id_service", ""));
        assertEquals("11", stored(id).getString("peyk_id"));
        assertEquals("11", backend.calls("setNoReady").get(0).get("id"));
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(location).getLocationUpdateListeners().isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hazer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.ok).getVisibility());

        // Confirming arrival writes hazer_date on the backend and reveals the delivery button.
        // Confirming delivery starts the signature screen for this id and finishes this one.
        screen.findViewById(R.id.hazer).performClick();
        confirmDialog();
        waitFor(() -> screen.findViewById(R.id.delivery).getVisibility() == View.VISIBLE);
        assertFalse(stored(id).getString("hazer_date").isEmpty());

        screen.findViewById(R.id.delivery).performClick();
        confirmDialog();
        Intent sign = nextStarted();
        assertEquals(SignatureActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(id, sign.getStringExtra("id"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Nurse 12 takes the request after the screen has loaded but before ok is clicked. That makes
     * three taeed calls, one by the test and two tries by the screen, then the refusal toast, with
     * peyk_id left at 12 and no setNoReady call.
     */
    @Test
    public void takenRequestIsTriedTwiceThenRefused() throws Exception {
        profile("09110000011", true, "11", "1");
        String id = sendRequest("1");
        RequestActivity screen = open(id);
        call("taeed", "id", id, "peyk_id", "12", "peyk_name", "سارا رضایی");
        screen.findViewById(R.id.ok).performClick();
        confirmDialog();
        waitFor(() -> backend.calls("taeed").size() == 3);
        waitFor(() -> " تایید نشد درخواست حذف شده یا به دست دیگری تایید شده".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("12", stored(id).getString("peyk_id"));
        assertTrue(backend.calls("setNoReady").isEmpty());
    }

    /**
     * Digits are grouped by threes with commas and written as Persian digits, and a fractional
     * part is kept. For example, 1234567 gives ۱,۲۳۴,۵۶۷ and 980 gets no separator.
     */
    @Test
    public void decimalFormatGroupsThreesInPersianDigits() {
        assertEquals("۱,۲۳۴,۵۶۷", RequestActivity.getDecimalFormattedString("1234567"));
        assertEquals("۹۸۰", RequestActivity.getDecimalFormattedString("980"));
        assertEquals("۱۲,۳۴۵.۰۶", RequestActivity.getDecimalFormattedString("12345.06"));
    }
}
