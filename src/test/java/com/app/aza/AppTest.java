package com.app.aza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import backend.Backend;

import com.app.aza.app.G;
import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Base of the tests: the app under Robolectric with G.host and G.domain pointed at the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Robolectric registers the manifest's providers but starts none; Android would start this one.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.aza.com.squareup.picasso");
        backend = new Backend(new File("stubs/backend/nurses.json"));
        G.host = backend.host();
        G.domain = backend.domain();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper, and waits for the background tasks, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("condition not met in time");
    }

    protected static Intent nextStarted() {
        return ((ShadowApplication) shadowOf(RuntimeEnvironment.getApplication())).getNextStartedActivity();
    }

    /** Calls the back-end as the app does, with the given names and values. */
    protected static String call(String action, String... namesAndValues) {
        ArrayList<NameValuePair> fields = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2)
            fields.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
        return Webservice.readUrl(action, fields);
    }

    /** Stores a request of customer 09120000001 as FinallActivity sends it (later fields win), and answers its id. */
    protected static String sendRequest(String kind, String... more) {
        String[] fields = {"user_phone", "09120000001", "name1", "علی رضایی", "phone1", "09120000001",
                "address1", "تهران، میدان ونک", "lat1", "35.7", "lon1", "51.4", "name2", "مینا نوری", "phone2", "09123456789",
                "address2", "تهران، خیابان ولیعصر", "lat2", "35.72", "lon2", "51.41", "description", "بیمار دیابتی",
                "round_trip", "1", "services", "{\"A1\":\"1\",\"COST_SERVICES\":\"138000\",\"FIRST_COST\":\"0\"}",
                "pay_type", "1", "kind_vehicle", kind, "stop", "1", "value", "1", "price", "205000", "kilometr", "3.5"};
        String[] all = Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return call("send", all);
    }

    protected static void profile(String phone, boolean nurse, String id, String kind) {
        G.preferences.edit().putString("PHONE", phone).putString("NAME", "نام آزمایشی").putBoolean("DRIVER", nurse)
                .putString("ID", id).putString("kind_vehicle", kind).apply();
    }
}
