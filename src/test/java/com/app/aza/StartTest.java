/*
 * Drives the map launcher under Robolectric's native graphics. It renders the started screen to
 * target/start.png and checks one button label and that the settings button is visible. It checks
 * that each button starts its screen, with kind2 passing its kind and the current fix. It also
 * checks that an id extra sends the launcher straight to the request screen.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;

import com.app.aza.activity.FinallActivity;
import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.RequestActivity;
import com.app.aza.activity.SettingActivity;
import com.app.aza.activity.WaitingActivity;
import com.app.aza.activity.safarhayemanActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The launcher opens and leads to the other screens. Run alone, it is the README's start. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void startsAndDrawsItsScreen() throws Exception {
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes this draw real pixels, so the png shows the laid-out window
        // at its own size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target does
        // not already exist there.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertEquals("پرستار تخصصی", ((Button) activity.findViewById(R.id.kind1)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting).getVisibility());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.7);
        here.setLongitude(51.4);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is given before the activity is built, so the form intent can carry it as lat1
        // and lon2.
        shadowOf(manager).simulateLocation(here);
        GMapActivity activity = Robolectric.buildActivity(GMapActivity.class).setup().get();

        activity.findViewById(R.id.kind2).performClick();
        Intent form = nextStarted();
        assertEquals(FinallActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("2", form.getStringExtra("kind_vehicle"));
        assertEquals("35.7", form.getStringExtra("lat1"));
        assertEquals("51.4", form.getStringExtra("lon2"));
        // Defaults of -1 make a missing extra fail, so both values must be sent and must be zero.
        assertEquals(0, form.getIntExtra("cost", -1));
        assertEquals(0f, form.getFloatExtra("kilometr", -1f), 0f);

        // These are parallel arrays: clicking buttons[i] must start screens[i], reading one
        // started intent per click.
        int[] buttons = {R.id.waiting, R.id.trips, R.id.setting};
        Class<?>[] screens = {WaitingActivity.class, safarhayemanActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void anIdFromAPushOpensThatRequest() {
        // No location is set up here; the id extra alone must open that request.
        Robolectric.buildActivity(GMapActivity.class, new Intent().putExtra("id", "7")).setup();
        Intent opened = nextStarted();
        assertEquals(RequestActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("7", opened.getStringExtra("id"));
    }
}
