package com.app.aza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import backend.Backend;

import com.app.aza.app.G;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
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
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    protected static Intent nextStarted() {
        return ((ShadowApplication) shadowOf(RuntimeEnvironment.getApplication())).getNextStartedActivity();
    }

    protected static void profile(String phone, boolean nurse, String id, String kind) {
        G.preferences.edit().putString("PHONE", phone).putString("NAME", "نام آزمایشی").putBoolean("DRIVER", nurse)
                .putString("ID", id).putString("kind_vehicle", kind).apply();
    }
}
