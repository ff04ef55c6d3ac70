package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.aza.activity.FinallActivity;
import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.RequestDriver;
import com.app.aza.activity.ServicesActivity;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Coming back from the payment gateway through the deep links. */
public class PaymentReturnTest extends AppTest {

    /** Fills the form from GMapActivity and asks to pay; the billing stand-in answers unpaid. */
    private void askToPay() {
        profile("09120000001", false, "", "");
        Robolectric.buildActivity(GMapActivity.class).setup().get().findViewById(R.id.kind2).performClick();
        // Built from the intent that the kind button started, as the user would reach the form.
        FinallActivity form = Robolectric.buildActivity(FinallActivity.class, nextStarted()).setup().get();
        ((EditText) form.findViewById(R.id.name2)).setText("مینا نوری");
        ((Spinner) form.findViewById(R.id.sexnurse)).setSelection(2);
        ((Spinner) form.findViewById(R.id.sexpatitent)).setSelection(1);
        ((Spinner) form.findViewById(R.id.vaziatshakhs)).setSelection(3);
        // The services screen started by this click is built separately so its checkbox can be
        // ticked.
        form.findViewById(R.id.selservices).performClick();
        ServicesActivity services = Robolectric.buildActivity(ServicesActivity.class, nextStarted()).setup().get();
        ((CheckBox) services.findViewById(R.id.D2)).setChecked(true);
        form.findViewById(R.id.pardakht).performClick();
        // The toast and the empty "send" log show that the form is held until payment comes back.
        assertEquals("پس از پرداخت سرویس شما خودکار ارسال میشود", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.calls("send").isEmpty());
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void paidFormIsSentFromItsCache() throws Exception {
        askToPay();
        // A fresh instance handles the link, so the sent fields must come from the cached form,
        // not from this instance's views.
        Robolectric.buildActivity(FinallActivity.class, link("azaapp://pay?success=1&refid=R7")).setup();
        waitFor(() -> !backend.calls("send").isEmpty());
        Map<String, String> payment = backend.calls("payment").get(0);
        assertEquals("R7", payment.get("refID"));
        assertEquals("1", payment.get("isPaymentSuccess"));
        // These fields must match what askToPay entered and chose, with kind "2" carried over from
        // the start button.
        Map<String, String> sent = backend.calls("send").get(0);
        assertEquals("مینا نوری", sent.get("name2"));
        assertEquals("2", sent.get("kind_vehicle"));
        assertEquals("350000", sent.get("price"));
        assertEquals("2", sent.get("stop"));
        assertEquals("1", sent.get("round_trip"));
        assertEquals("3", sent.get("value"));
        // After sending, a RequestDriver screen is expected to be started; nextStartedIs skips
        // other started screens.
        waitFor(() -> nextStartedIs(RequestDriver.class));
    }

    @Test
    public void unpaidFormIsNotSent() throws Exception {
        askToPay();
        // The failure toast appears during setup, while the payment report is made in the
        // background, hence the wait below.
        Robolectric.buildActivity(FinallActivity.class, link("azaapp://pay?success=0&refid=R8")).setup();
        assertEquals("پرداخت انجام نشد", ShadowToast.getTextOfLatestToast());
        waitFor(() -> !backend.calls("payment").isEmpty());
        assertEquals("0", backend.calls("payment").get(0).get("isPaymentSuccess"));
        assertTrue(backend.calls("send").isEmpty());
    }

    /**
     * The request is stored with the default pay_type "1", so the screen shows its pay button once
     * loaded.
     */
    private String requestAskedToPay() throws Exception {
        profile("09120000001", false, "", "");
        String id = sendRequest("2");
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> screen.findViewById(R.id.pardakht).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.pardakht).performClick();
        return id;
    }

    @Test
    public void paidRequestIsMarkedPaid() throws Exception {
        String id = requestAskedToPay();
        // A different link scheme than FinallActivity's, so the return is handled by
        // RequestActivity.
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, link("requestactivityazaapp://pay?success=1&refid=R9")).setup().get();
        waitFor(() -> "پرداخت شده".equals(((TextView) screen.findViewById(R.id.pardakht)).getText().toString()));
        // The paid request is updated by its id through update_pay_type.
        assertEquals(id, backend.calls("update_pay_type").get(0).get("ID"));
        assertEquals("R9", backend.calls("payment").get(0).get("refID"));
        // Success turns the stored pay_type from "1" into "2".
        assertEquals("2", new JSONArray(call("give_service", "id", id)).getJSONObject(0).getString("pay_type"));
    }

    @Test
    public void unpaidRequestReloadsUnpaid() throws Exception {
        String id = requestAskedToPay();
        RequestActivity screen = Robolectric.buildActivity(RequestActivity.class, link("requestactivityazaapp://pay?success=0&refid=R10")).setup().get();
        // On failure the screen reloads the request, showing its id and details again.
        waitFor(() -> id.equals(((TextView) screen.findViewById(R.id.request_id)).getText().toString())
                && screen.findViewById(R.id.detail).getVisibility() == View.VISIBLE);
        // Unlike FinallActivity's failure path, no payment report is made here.
        assertTrue(backend.calls("payment").isEmpty());
        assertEquals("1", new JSONArray(call("give_service", "id", id)).getJSONObject(0).getString("pay_type"));
        assertEquals("پرداخت", ((TextView) screen.findViewById(R.id.pardakht)).getText().toString());
    }

    /**
     * Drains started intents until one targets the given screen or none remain; the intents passed
     * over are consumed, and intents with no component are skipped.
     */
    private static boolean nextStartedIs(Class<?> screen) {
        Intent next = nextStarted();
        while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(screen.getName())))
            next = nextStarted();
        return next != null;
    }
}
