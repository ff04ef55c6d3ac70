/*
 * Shows the current user's trip totals and the user's trip list, both fetched with the stored
 * phone number. onCreate builds params and starts TripTotalsTask. That task writes the totals into
 * two text views from GiveNumberOfTrip, then rebuilds params and starts TripListTask. TripListTask
 * appends desc rows from safar_moshtari to descs, the list descAdapter shows. The two requests run
 * one after the other, and they share the params, array and object fields.
 */
package com.app.aza.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.aza.Model.desc;
import com.app.aza.R;
import com.app.aza.Webservice;
import com.app.aza.adapter.descAdapter;
import com.app.aza.app.G;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class safarhayemanActivity extends AppCompatActivity {

    /**
     * Working fields that both tasks overwrite while they parse; they keep no state between the
     * two requests.
     */
    JSONArray array = null;
    JSONObject object = null;
    /**
     * Replaced before each request; each task's doInBackground reads it through the outer
     * instance.
     */
    ArrayList<NameValuePair> params;
            TextView saat , kiloometr;

    private descAdapter adapter;

    /**
     * The same list is handed to descAdapter, so rows TripListTask appends show once the adapter
     * is notified.
     */
    List<desc> descs = new ArrayList<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.safar_haye_man);
        G.context = this;

        saat = findViewById(R.id.saatTxt);
        kiloometr = findViewById(R.id.kilometrTxt);

        params = new ArrayList<>();
        params.add(new BasicNameValuePair("user_phone", G.preferences.getString("PHONE", "")));
        // The task touches the adapter only in onPostExecute, which runs on the main thread after
        // onCreate returns, so the adapter below is assigned by then.
        new TripTotalsTask().execute();

        RecyclerView myrv = findViewById(R.id.recyclerView);
        adapter = new descAdapter(descs);

        myrv.setLayoutManager(new LinearLayoutManager(G.context));
        myrv.setAdapter(adapter);
        }

    // Subclass TripTotalsTask
    private class TripTotalsTask extends AsyncTask<String, Integer, String> {

        // Initiate ProgressDialog
        private ProgressDialog pd = new ProgressDialog(safarhayemanActivity.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd.setMessage("درحال دریافت اطلاعات");
            pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The URL is G.host followed by the endpoint name.
            return Webservice.readUrl(G.host + "GiveNumberOfTrip", safarhayemanActivity.this.params);
        }

        // After the background process is completed
        @Override
        protected void onPostExecute(String result) {

            Log.i("QWERT :", result);

            try {
                array = new JSONArray(result);
                // Each element overwrites both texts, so the last element's tedad and kiloo stay
                // on screen; an empty array leaves the texts as the layout set them.
                for (int i = 0; i < array.length(); i++) {
                    object = new JSONObject(String.valueOf(array.getJSONObject(i)));
                    saat.setText(object.getString("tedad"));
                    kiloometr.setText(object.getString("kiloo"));

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached whether or not parsing failed, so the dialog closes on both paths.
            pd.dismiss();

            // The second request is sent with the same phone parameter, in a fresh list.
            safarhayemanActivity.this.params = new ArrayList<>();
            safarhayemanActivity.this.params.add(new BasicNameValuePair("user_phone", G.preferences.getString("PHONE", "")));
            // The list request starts only after the totals request has finished, even when its
            // parse failed.
            new TripListTask().execute();

        }
    }

    private class TripListTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog pd = new ProgressDialog(safarhayemanActivity.this);

        protected void onPreExecute() {
            super.onPreExecute();
            pd.setMessage("درحال دریافت اطلاعات");
            if (!pd.isShowing())
                pd.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return Webservice.readUrl(G.host + "safar_moshtari", safarhayemanActivity.this.params);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Each parsed trip is appended to descs and the adapter is notified at once; a
                // failing element stops the loop and keeps the rows added before it.
                array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    object = new JSONObject(String.valueOf(array.getJSONObject(i)));

                    // Only id is read as an int; the desc constructor takes id, then date, the two
                    // coordinate pairs, the two addresses and the price, in that order.
                    int id = object.getInt("id");
                    String lat1 = object.getString("lat1");
                    String lon1 = object.getString("lon1");
                    String lat2 = object.getString("lat2");
                    String lon2 = object.getString("lon2");
                    String date = object.getString("date");
                    String address1 = object.getString("address1");
                    String address2 = object.getString("address2");
                    String price = object.getString("price");

                    descs.add(new desc(id, date, lat1, lon1, lat2, lon2, address1, address2, price));
                    adapter.notifyDataSetChanged();

                }
                // The dialog is dismissed on success here, and in the catch below on a parse
                // failure.
                pd.hide();
                pd.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
                pd.dismiss();
            }
        }

    }

}
