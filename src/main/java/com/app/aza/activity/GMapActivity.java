package com.app.aza.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.app.aza.GPSTracker;
import com.app.aza.R;
import com.app.aza.app.G;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * The start screen: a button for each kind of request, and the way to the waiting list, the trips and
 * the settings. Started with an "id" (from a push), it opens that request.
 */
public class GMapActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gmap);
        G.context = this;
        G.Activity = this;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

        findViewById(R.id.kind1).setOnClickListener(v -> request("1"));
        findViewById(R.id.kind2).setOnClickListener(v -> request("2"));
        findViewById(R.id.kind3).setOnClickListener(v -> request("3"));
        findViewById(R.id.waiting).setOnClickListener(v -> open(WaitingActivity.class));
        findViewById(R.id.trips).setOnClickListener(v -> open(safarhayemanActivity.class));
        findViewById(R.id.setting).setOnClickListener(v -> open(SettingActivity.class));

        String id = getIntent().getStringExtra("id");
        if (id != null)
            startActivity(new Intent(this, RequestActivity.class).putExtra("id", id));
    }

    private void open(Class<?> screen) {
        startActivity(new Intent(this, screen));
    }

    /** Opens the request form for a kind, at this device's position; the price comes from the chosen services. */
    private void request(String kind) {
        GPSTracker gps = new GPSTracker(this);
        String lat = "" + gps.getLatitude(), lon = "" + gps.getLongitude();
        startActivity(new Intent(this, FinallActivity.class)
                .putExtra("lat1", lat).putExtra("lon1", lon)
                .putExtra("lat2", lat).putExtra("lon2", lon)
                .putExtra("address1", "").putExtra("address2", "")
                .putExtra("kind_vehicle", kind)
                .putExtra("price", RequestActivity.getDecimalFormattedString("0") + " تومان")
                .putExtra("cost", 0)
                .putExtra("kilometr", 0f));
    }
}
