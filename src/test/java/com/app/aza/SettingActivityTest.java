/*
 * Checks that the settings screen writes its map-style and traffic switches to G.preferences as
 * MAP_STYLE and MAP_TRAFFIC. It also checks that a new instance shows those values again, and that
 * back starts GMapActivity with FLAG_ACTIVITY_CLEAR_TOP and finishes the screen.
 */
package com.app.aza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Switch;

import com.app.aza.activity.GMapActivity;
import com.app.aza.activity.SettingActivity;
import com.app.aza.app.G;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The two switches persist and are restored; back relaunches the launch activity. */
public class SettingActivityTest extends AppTest {

    @Test
    public void switchesPersistAndBackRelaunches() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((Switch) activity.findViewById(R.id.map_style)).setChecked(true);
        ((Switch) activity.findViewById(R.id.map_trafic)).setChecked(true);
        ((Switch) activity.findViewById(R.id.map_trafic)).setChecked(false);
        assertTrue(G.preferences.getBoolean("MAP_STYLE", false));
        assertEquals(false, G.preferences.getBoolean("MAP_TRAFFIC", true));

        // A fresh instance whose switches were never touched must take its states from the saved
        // preferences.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.map_style)).isChecked());
        assertEquals(false, ((Switch) again.findViewById(R.id.map_trafic)).isChecked());

        again.onBackPressed();
        Intent launch = nextStarted();
        assertEquals(GMapActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(again.isFinishing());
    }
}
