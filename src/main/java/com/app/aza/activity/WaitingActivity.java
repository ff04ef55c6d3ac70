/*
 * Shows the list of waiting tasks that a web service returns for the current user or driver.
 * onCreate binds an AdapterNote to the shared G.tasks list. Each onResume waits 200 ms, checks
 * connectivity and calls give_list. give_list picks its parameters and endpoint from the DRIVER
 * preference, empties G.tasks, and refills it on the UI thread from the JSON array in the reply.
 * The adapter and give_list both work on G.tasks, so the rows shown are whatever the last
 * give_list call wrote there.
 */
package com.app.aza.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import cn.samnyandoro.sweetalert.SweetAlertDialog;

import com.app.aza.R;
import com.app.aza.Webservice;
import com.app.aza.adapter.AdapterNote;
import com.app.aza.app.G;
import com.app.aza.struct.StructTask;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitingActivity extends AppCompatActivity {

    private AdapterNote adapter;
    /**
     * Read once, when the activity instance is built, so G.preferences must already be set by
     * then; the value picks both the request parameters and the endpoint.
     */
    private Boolean Driver = G.preferences.getBoolean("DRIVER", false);
    /**
     * Placeholder view whose visibility give_list sets after each fetch, from whether G.tasks has
     * any rows.
     */
    private View Empty;

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to every view
        // this activity inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting);

        // AdapterNote's constructor and its row clicks use G.context, so it is set here, before
        // the adapter is built below.
        G.context = this;
        RtlActionBar.Set(getWindow(), G.context);

        // The adapter is built over G.tasks itself, so rows give_list adds to G.tasks appear once
        // notifyDataSetChanged is called.
        adapter = new AdapterNote(G.tasks);

        ListView listView = findViewById(R.id.lstContent);
        Empty = findViewById(R.id.empty);
        listView.setAdapter(adapter);

    }
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen fetches the list again; the Handler
        // posts to the main thread, where give_list must run.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {

                if (isOnline()) {
                    give_list();
                } else {
                    G.toast("اینترنت متصل نیست");
                }

            }
        }, 200L);

    }

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network, netInfo is null and the result is false.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    public void give_list() {

        // Final so the anonymous task below can read it on the background thread.
        final ArrayList<NameValuePair> params = new ArrayList<>();
        // A driver sends its ID and kind_vehicle, and anyone else sends the stored phone; a
        // missing preference is sent as an empty string.
        if (Driver) {
            params.add(new BasicNameValuePair("ID", G.preferences.getString("ID", "") + ""));
            params.add(new BasicNameValuePair("kind_vehicle", G.preferences.getString("kind_vehicle", "") + ""));

        } else {
            params.add(new BasicNameValuePair("user_phone", G.preferences.getString("PHONE", "") + ""));
        }

        // Not cancelable, so the screen stays blocked until onPostExecute dismisses the dialog,
        // which happens on every path through it.
        final SweetAlertDialog pDialog = new SweetAlertDialog(WaitingActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید");
        pDialog.setCancelable(false);
        pDialog.show();

        // Cleared before the fetch so the results replace the old rows instead of adding to them.
        // The list is told at once, as a layout pass would otherwise find its count changed.
        G.tasks.clear();
        adapter.notifyDataSetChanged();
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                // Only the endpoint name changes with Driver; the parameters were fixed above.
                String mainUrl = "give_waiting";
                if (Driver) {
                    mainUrl = "give_waiting_driver";
                }
                return Webservice.readUrl(mainUrl, params);
            }
            @Override
            protected void onPostExecute(String result) {
                // A null reply adds no rows, so the list stays empty and the Empty view is shown.
                if (result != null) {
                    // "[]" skips the parse; an empty array written any other way parses to no rows.
                    if (!result.equals("[]")) {
                        // A JSONException partway through the array keeps the rows already added,
                        // and the rest are dropped.
                        try {
                            JSONArray array = new JSONArray(result);
                            for (int i = 0; i < array.length(); i++) {
                                StructTask item = new StructTask();
                                JSONObject object = array.getJSONObject(i);

                                // Every field is read as a string; getString throws if a key is
                                // missing, which ends the loop through the catch below.
                                item.id = object.getString("id");
                                item.nam1 = object.getString("name1");
                                item.nam2 = object.getString("name2");
                                item.done = object.getString("done");
                                item.peyk_id = object.getString("peyk_id");
                                item.kind_vehicle = object.getString("kind_vehicle");

                                G.tasks.add(item);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // On every path the list shows G.tasks, and Empty shows only when it has no rows.
                adapter.notifyDataSetChanged();
                Empty.setVisibility(G.tasks.isEmpty() ? View.VISIBLE : View.GONE);
                pDialog.dismiss();
            }
        }.execute();
    }

}
