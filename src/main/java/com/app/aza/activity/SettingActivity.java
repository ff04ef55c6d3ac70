/*
 * Shows two switches for map options, loads their saved states from shared preferences and writes
 * each change straight back. Pressing back relaunches the app's launch screen instead of returning
 * to the previous one.
 */
package com.app.aza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.app.aza.R;
import com.app.aza.app.G;

public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        Switch mapStyle = findViewById(R.id.map_style);
        Switch mapTraffic = findViewById(R.id.map_trafic);

        // The states are set before the listeners are attached, so loading them does not trigger a
        // write; both default to off.
        mapStyle.setChecked(G.preferences.getBoolean("MAP_STYLE",false));
        mapTraffic.setChecked(G.preferences.getBoolean("MAP_TRAFFIC",false));

        mapStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the switch's new state as given.
                if(isChecked)G.preferences.edit().putBoolean("MAP_STYLE",true).apply();
                else G.preferences.edit().putBoolean("MAP_STYLE",false).apply();
            }
        });

        mapTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)G.preferences.edit().putBoolean("MAP_TRAFFIC",true).apply();
                else G.preferences.edit().putBoolean("MAP_TRAFFIC",false).apply();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP removes any activities above an existing launch activity, and finish closes
        // this screen, so back lands on the app's start screen.
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }
}
