package com.app.aza.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.app.aza.GPSTracker;
import com.app.aza.struct.StructDriver;
import com.app.aza.struct.StructTask;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The Application: shared state that the screens read, set up before any activity is made.
 */
public class G extends Application {
    public static Context context;
    public static Activity Activity;
    public static SharedPreferences preferences;
    public static LayoutInflater inflater;
    public static ArrayList<StructDriver> drivers = new ArrayList<>();
    public static ArrayList<StructTask> tasks = new ArrayList<>();
    /** Back-end addresses: an action name is put after host; uploaded signatures are under domain. */
    public static String host = "http://service.example/peyk/service.php?action=";
    public static String domain = "http://service.example/peyk";
    /** The merchant id that the payment gateway gives this app. */
    public static String MerchantID = "YOUR_MERCHANT_ID";
    private static GPSTracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        preferences = getSharedPreferences("aza", MODE_PRIVATE);
        inflater = LayoutInflater.from(this);
        tracker = new GPSTracker(this);
        registerActivityLifecycleCallbacks(ActivityManager.instance = new ActivityManager());
    }

    public static void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /** The key's value as text, "" when the key is absent. */
    public static String getValue(JSONObject object, String key) {
        return object.optString(key, "");
    }

    /** Turns location updates on or off, so that the last known position stays fresh while serving. */
    public static void GPSTrack(boolean on) {
        LocationManager manager = (LocationManager) context.getApplicationContext().getSystemService(LOCATION_SERVICE);
        try {
            if (on) manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, tracker, Looper.getMainLooper());
            else manager.removeUpdates(tracker);
        } catch (SecurityException e) {
            toast("GPS فعال نیست");
        }
    }
}
