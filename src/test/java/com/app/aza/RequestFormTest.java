/*
 * Walks the request form from the kind buttons on the map screen through choosing services to
 * sending, and checks what reaches the backend's send call. The form is built from the intent that
 * the kind button's click started. Chosen services travel through the SERVICES preference as JSON
 * holding the ticked codes and the summed cost. The form reads that JSON back on resume, and the
 * services screen reads it to re-tick its boxes. Other tests cover the order of field checks, a
 * failed send, and filling the patient from a picked contact.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.aza.activity.FinallActivity;
import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestDriver;
import com.app.aza.activity.ServicesActivity;
import com.app.aza.app.G;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

/** The request form, its services and price, and sending it. */
public class RequestFormTest extends AppTest {

    /** The form as a kind button opens it. */
    private ActivityController<FinallActivity> openForm(String kindButton) {
        GMapActivity start = Robolectric.buildActivity(GMapActivity.class).setup().get();
        // Any value other than "1" opens the kind3 form.
        start.findViewById(kindButton.equals("1") ? R.id.kind1 : R.id.kind3).performClick();
        return Robolectric.buildActivity(FinallActivity.class, nextStarted()).setup();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void fillChooseServicesAndSend() throws Exception {
        profile("09120000001", false, "", "");
        ActivityController<FinallActivity> controller = openForm("1");
        FinallActivity form = controller.get();
        assertEquals("09120000001", ((TextView) form.findViewById(R.id.phone1)).getText().toString());
        type(form, R.id.name2, "بیمار آزمایشی");
        type(form, R.id.phone2, "09350000002");
        type(form, R.id.address2, "تهران، خیابان ولیعصر");

        form.findViewById(R.id.selservices).performClick();
        Intent services = nextStarted();
        assertEquals(ServicesActivity.class.getName(), services.getComponent().getClassName());
        ServicesActivity choose = Robolectric.buildActivity(ServicesActivity.class, services).setup().get();
        box(choose, R.id.A1).setChecked(true);
        box(choose, R.id.B1).setChecked(true);
        choose.findViewById(R.id.done).performClick();
        // The form reads the chosen services on resume, so this pause and resume stands in for
        // coming back from the services screen. A1 and B1 then show as 205,000.
        controller.pause().resume();
        assertEquals("۲۰۵,۰۰۰ تومان", ((TextView) form.findViewById(R.id.price)).getText().toString());

        // Sending finishes the form and starts the search screen for the new request, with id 1
        // and kind 1. The send call carries the price as plain digits, 205000, and the services as
        // JSON with each ticked code set to "1".
        form.findViewById(R.id.ok).performClick();
        waitFor(() -> form.isFinishing());
        Intent offer = nextStarted();
        assertEquals(RequestDriver.class.getName(), offer.getComponent().getClassName());
        assertEquals("1", offer.getStringExtra("id"));
        assertEquals("1", offer.getStringExtra("kind_vehicle"));
        Map<String, String> sent = backend.calls("send").get(0);
        assertEquals("09120000001", sent.get("user_phone"));
        assertEquals("بیمار آزمایشی", sent.get("name2"));
        assertEquals("205000", sent.get("price"));
        assertEquals("1", new JSONObject(sent.get("services")).getString("B1"));
    }

    @Test
    public void formChecksShowTheirErrors() {
        // The four-digit profile phone fails its check later on. Each fix moves the error to the
        // next field: a single-word name1, then phone1, then an empty name2, which pardakht also
        // reports, and finally no services, with no send call made.
        profile("0912", false, "", "");
        FinallActivity form = openForm("1").get();
        type(form, R.id.name1, "علی");
        form.findViewById(R.id.ok).performClick();
        assertTrue(((EditText) form.findViewById(R.id.name1)).getError() != null);

        type(form, R.id.name1, "علی رضایی");
        form.findViewById(R.id.ok).performClick();
        assertTrue(((EditText) form.findViewById(R.id.phone1)).getError() != null);

        type(form, R.id.phone1, "09120000001");
        form.findViewById(R.id.pardakht).performClick();
        assertTrue(((EditText) form.findViewById(R.id.name2)).getError() != null);

        type(form, R.id.name2, "بیمار آزمایشی");
        form.findViewById(R.id.ok).performClick();
        assertEquals("لطفا خدمات درخواستی خود را انتخاب کنید", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.calls("send").isEmpty());
    }

    @Test
    public void sendWithNoAnswerSaysSo() throws Exception {
        profile("09120000001", false, "", "");
        FinallActivity form = openForm("1").get();
        type(form, R.id.name2, "بیمار آزمایشی");
        // Services are written straight to the preference so the form passes its checks. Stopping
        // the backend then makes the send fail: the error toast shows and the form stays open.
        G.preferences.edit().putString("SERVICES", "{\"A1\":\"1\",\"COST_SERVICES\":\"138000\"}").apply();
        backend.stop();
        form.findViewById(R.id.ok).performClick();
        waitFor(() -> "مشکلی در ارسال اطلاعات رخ داده است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(form.isFinishing());
    }

    @Test
    public void pickedContactFillsThePatient() {
        FinallActivity form = openForm("3").get();
        // The pick is started for a result, and the returned contact URI is answered by a fake
        // cursor with number and name columns. +98 912-345 6789 becomes 09123456789: the
        // separators are dropped and +98 is replaced by 0.
        form.findViewById(R.id.pick).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/5");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"+98 912-345 6789", "مینا نوری"}});
        shadowOf(form.getContentResolver()).setCursor(contact, cursor);
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals("09123456789", ((EditText) form.findViewById(R.id.phone2)).getText().toString());
        assertEquals("مینا نوری", ((EditText) form.findViewById(R.id.name2)).getText().toString());
    }

    @Test
    public void servicesPriceAddsTheBaseCostAndReopensTicked() throws Exception {
        // firstCOST 5000 is the base cost. The final price of 439000 includes it and covers A1 and
        // C11, since E4 was ticked and then cleared. The saved JSON keeps COST_SERVICES 439000 and
        // FIRST_COST 5000.
        Intent open = new Intent().putExtra("firstCOST", 5000).putExtra("kind", "1");
        ServicesActivity choose = Robolectric.buildActivity(ServicesActivity.class, open).setup().get();
        box(choose, R.id.A1).setChecked(true);
        box(choose, R.id.E4).setChecked(true);
        box(choose, R.id.E4).setChecked(false);
        box(choose, R.id.C11).setChecked(true);
        assertEquals("۴۳۹,۰۰۰ تومان", ((TextView) choose.findViewById(R.id.price)).getText().toString());
        JSONObject saved = new JSONObject(G.preferences.getString("SERVICES", "{}"));
        assertEquals("439000", saved.getString("COST_SERVICES"));
        assertEquals("5000", saved.getString("FIRST_COST"));

        // A second screen built with the same intent re-ticks A1 and C11 from the saved
        // preference, leaves E4 clear, and shows the same price.
        ServicesActivity again = Robolectric.buildActivity(ServicesActivity.class, open).setup().get();
        assertTrue(box(again, R.id.A1).isChecked());
        assertTrue(box(again, R.id.C11).isChecked());
        assertFalse(box(again, R.id.E4).isChecked());
        assertEquals("۴۳۹,۰۰۰ تومان", ((TextView) again.findViewById(R.id.price)).getText().toString());
    }
}
