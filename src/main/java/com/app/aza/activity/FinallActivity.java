/*
 * Collects requester and patient details for a care request, prices it, and submits it to the web
 * service, either directly or after an online payment. onCreate fills the form from the launch
 * extras and saved preferences, then wires two buttons with the same validation: ok sends the
 * request through send(), and pardakht saves the form with cache() and opens the ZarinPal billing
 * flow. When the activity is opened through an "azaapp" deep link, setOfCache() restores the saved
 * form, payment() reports the gateway result, and a successful payment clicks ok so the request
 * goes out without user action. The chosen services and their total travel through the shared
 * "SERVICES" preference, which onResume and setOfCache read to update the shown price.
 */
package com.app.aza.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.samnyandoro.sweetalert.SweetAlertDialog;

import com.app.aza.R;
import com.app.aza.Webservice;
import com.app.aza.app.G;
import com.zarinpal.ZarinPalBillingClient;
import com.zarinpal.billing.purchase.Purchase;
import com.zarinpal.client.BillingClientStateListener;
import com.zarinpal.client.ClientState;
import com.zarinpal.provider.core.future.FutureCompletionListener;
import com.zarinpal.provider.core.future.TaskResult;
import com.zarinpal.provider.model.response.Receipt;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form state is held in fields rather than locals because the payment round trip rebuilds it from
 * preferences in setOfCache and reuses it in the ok handler.
 */
public class FinallActivity extends AppCompatActivity {
    private Button ok,selservices;
    private TextView btnprice;
    private Spinner sexnurse, sexpatient,vaziatshakhs;

    /**
     * Coordinates and kind stay as strings from the extras or preferences and are sent unchanged;
     * if never set, concatenation with "" sends the text "null".
     */
    private String Lat1, Lon1, Lat2, Lon2, kind_vehicle;
    /**
     * Cost is the base cost from the extras or cache, and FinalCost is the amount sent and
     * charged, which CalPrice replaces with a services total. nimCost is half of Cost with integer
     * division, so a Cost of 45001 gives 22500.
     */
    private int Cost = 0, nimCost = 0, priceTavaghof = 500 , FinalCost;

    private EditText name1, address1, phone1, name2, address2, desc, phone2;
    private TextView kind_vehic;
    private SweetAlertDialog pDialog;
    /**
     * CREATE turns true at the end of onCreate and gates the price refresh in onResume; padakht
     * records whether the gateway reported success and decides in payment() whether the request is
     * then sent.
     */
    private boolean CREATE = false,padakht;
    /**
     * Distance from the extras or cache, forwarded to the server as "kilometr" and cached under
     * "KM".
     */
    private float KM = 0;

    /**
     * Wraps the base context with ViewPump so its inflation interceptors apply to every view this
     * activity creates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_final);

        // Publishes this activity through the shared G statics, replacing whichever activity set
        // them before.
        G.context = this;
        G.Activity = this;

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Extras carrying "lat1" mark a launch with route data; a deep-link launch is handled
        // further down from the intent data instead.
        final Bundle bundle = this.getIntent().getExtras();
        ok = this.findViewById(R.id.ok);
        final Button pardakht = this.findViewById(R.id.pardakht);
        name1 = this.findViewById(R.id.name1);
        address1 = this.findViewById(R.id.address1);
        phone1 = this.findViewById(R.id.phone1);
        name2 = this.findViewById(R.id.name2);
        address2 = this.findViewById(R.id.address2);
        phone2 = this.findViewById(R.id.phone2);
        kind_vehic = this.findViewById(R.id.kind_vehic);
        desc = this.findViewById(R.id.desc);
        btnprice = this.findViewById(R.id.price);
        sexnurse = this.findViewById(R.id.sexnurse);
        sexpatient = this.findViewById(R.id.sexpatitent);
        vaziatshakhs = this.findViewById(R.id.vaziatshakhs);
        ViewGroup root = this.findViewById(R.id.vaziatshakhsroot);
        selservices = this.findViewById(R.id.selservices);

        Uri data = this.getIntent().getData();

        if (bundle != null && bundle.containsKey("lat1")) {
            // Prefills from keys written by the ok handler and cache(); name1 and phone1 are
            // overwritten again a few lines below.
            name1.setText(G.preferences.getString("name1", ""));
            name2.setText(G.preferences.getString("name2", ""));
            phone1.setText(G.preferences.getString("phone1", ""));
            phone2.setText(G.preferences.getString("phone2", ""));

            address1.setText(bundle.getString("address1"));
            address2.setText(bundle.getString("address2"));

            Lat1 = bundle.getString("lat1");
            Lon1 = bundle.getString("lon1");
            Lat2 = bundle.getString("lat2");
            Lon2 = bundle.getString("lon2");

            kind_vehicle = bundle.getString("kind_vehicle");

            // Integer.parseInt throws if kind_vehicle is missing or not numeric. Kind 1 also hides
            // the vaziatshakhs row, and a value other than 1, 2 or 3 leaves the header text
            // unchanged.
            switch (Integer.parseInt(kind_vehicle)){
                case 1: kind_vehic.setText("جزئیات درخواست پرستار تخصصی");
                        root.setVisibility(View.GONE);
                        break;
                case 2: kind_vehic.setText("جزئیات درخواست پرستار مراقبتی");
                        break;
                case 3: kind_vehic.setText("جزئیات درخواست متخصص ماما");
                        break;
            }


            // The shown price string is displayed as given, while the integer cost (0 when absent)
            // becomes both Cost and the starting FinalCost.
            String price = bundle.getString("price");
            FinalCost = Cost = bundle.getInt("cost");

           KM = bundle.getFloat("kilometr");

            nimCost = Cost / 2;

            btnprice.setText("" + price);
        }

        // Hands the base cost and kind to the services screen; on return the price changes only
        // through the SERVICES preference read in onResume.
        selservices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FinallActivity.this,ServicesActivity.class)
                        .putExtra("firstCOST",Cost)
                        .putExtra("kind",kind_vehicle));
            }
        });


        // Runs after the extras block, so the logged-in user's NAME and PHONE win over the cached
        // requester values on every launch, until setOfCache overwrites them on a deep-link
        // return.
        name1.setText(G.preferences.getString("NAME", ""));
        phone1.setText(G.preferences.getString("PHONE", ""));

        this.findViewById(R.id.pick).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the phone contact picker; request code 1 is matched in onActivityResult,
                // which fills the patient fields.
                Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
                intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                FinallActivity.this.startActivityForResult(intent, 1);
            }
        });
        // Checks run in order and stop at the first failure, which focuses the field: requester
        // name of at least 4 characters, phone of exactly 11 characters (a 10-digit "0912123456"
        // fails), patient name of at least 4, and a services value other than "{}".
        pardakht.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (name1.getText().toString().length() < 4) {
                    name1.requestFocus();
                    name1.setError("نام و نام خانوادگی درخواست دهنده را وارد کنید");
                } else if (phone1.getText().toString().length() != 11) {
                    phone1.requestFocus();
                    phone1.setError("شماره تلفن درخواست دهنده را به درستی وارد کنید");
                } else if (address1.getText().toString().length() < 0) {
                    address1.requestFocus();
                    G.toast(address1.getText().toString());
                    address1.setError("آدرس درخواست دهنده را به درستی وارد کنید");
                } else  if (name2.getText().toString().length() < 4) {
                    name2.requestFocus();
                    name2.setError("نام و نام خانوادگی بیمار را وارد کنید");
                } else  if (address2.getText().toString().length() < 0) {
                    address2.requestFocus();
                    address2.setError("آدرس بیمار را به درستی وارد کنید");
                }else if (G.preferences.getString("SERVICES","{}").equals("{}")){
                    G.toast("لطفا خدمات درخواستی خود را انتخاب کنید");
                } else {

                    // Payment starts only after all checks pass; requestPayment saves the form
                    // first so the deep-link return can rebuild it.
                    G.toast("پس از پرداخت سرویس شما خودکار ارسال میشود");

                    requestPayment();
                }
            }
        });
        // Runs the same checks as the payment button, then builds and sends the request; payment()
        // also triggers this handler through performClick after a successful payment.
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (name1.getText().toString().length() < 4) {
                    name1.requestFocus();
                    name1.setError("نام و نام خانوادگی درخواست دهنده را وارد کنید");
                } else if (phone1.getText().toString().length() != 11) {
                    phone1.requestFocus();
                    phone1.setError("شماره تلفن درخواست دهنده را به درستی وارد کنید");
                } else if (address1.getText().toString().length() < 0) {
                    address1.requestFocus();
                    G.toast(address1.getText().toString());
                    address1.setError("آدرس درخواست دهنده را به درستی وارد کنید");
                } else  if (name2.getText().toString().length() < 4) {
                    name2.requestFocus();
                    name2.setError("نام و نام خانوادگی بیمار را وارد کنید");
                } else  if (address2.getText().toString().length() < 0) {
                    address2.requestFocus();
                    address2.setError("آدرس بیمار را به درستی وارد کنید");
                }else if (G.preferences.getString("SERVICES","{}").equals("{}")){
                    G.toast("لطفا خدمات درخواستی خود را انتخاب کنید");
                } else {


                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

                    // The account phone comes from the logged-in PHONE preference, separate from
                    // the requester phone typed in phone1.
                    nameValuePairs.add(new BasicNameValuePair("user_phone", G.preferences.getString("PHONE", "") + ""));
                    nameValuePairs.add(new BasicNameValuePair("name1", name1.getText().toString() + ""));
                    // Each entered value is also saved under its own key so the next launch and
                    // setOfCache can prefill it.
                    G.preferences.edit().putString("name1",name1.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("phone1", phone1.getText().toString() + ""));
                    G.preferences.edit().putString("phone1",phone1.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("address1", address1.getText().toString() + ""));
                    G.preferences.edit().putString("address1",address1.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("lat1", Lat1 + ""));
                    nameValuePairs.add(new BasicNameValuePair("lon1", Lon1 + ""));
                    nameValuePairs.add(new BasicNameValuePair("name2", name2.getText().toString() + ""));
                    G.preferences.edit().putString("name2",name2.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("phone2", phone2.getText().toString() + ""));
                    G.preferences.edit().putString("phone2",phone2.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("address2", address2.getText().toString() + ""));
                    G.preferences.edit().putString("address2",address2.getText().toString() + "").apply();
                    nameValuePairs.add(new BasicNameValuePair("lat2", Lat2 + ""));
                    nameValuePairs.add(new BasicNameValuePair("lon2", Lon2 + ""));

                    nameValuePairs.add(new BasicNameValuePair("description", desc.getText().toString() + ""));
                    // Spinner selections go under server names that differ from the spinner names:
                    // sexpatient as round_trip, sexnurse as stop and vaziatshakhs as value.
                    nameValuePairs.add(new BasicNameValuePair("round_trip", "" + sexpatient.getSelectedItemId()));

                    nameValuePairs.add(new BasicNameValuePair("services", G.preferences.getString("SERVICES","{}") + ""));


                    // The payment type is always sent as "1" from this handler.
                    nameValuePairs.add(new BasicNameValuePair("pay_type", "1"));
                    nameValuePairs.add(new BasicNameValuePair("kind_vehicle", kind_vehicle + ""));

                    nameValuePairs.add(new BasicNameValuePair("stop", "" + sexnurse.getSelectedItemId()));

                    nameValuePairs.add(new BasicNameValuePair("value", "" + vaziatshakhs.getSelectedItemId()));

                    nameValuePairs.add(new BasicNameValuePair("description", desc.getText().toString() + ""));
                    // FinalCost is the base cost unless CalPrice replaced it with the services
                    // total.
                    nameValuePairs.add(new BasicNameValuePair("price", FinalCost + ""));
                    nameValuePairs.add(new BasicNameValuePair("kilometr", KM + ""));

                    // When offline only a toast is shown and nothing is sent or retried.
                    if (isOnline())
                        send(nameValuePairs);
                    else G.toast("اینترنت متصل نیست");
                }
            }
        });


        // Returning from the payment gateway through the app's deep link
        if (data != null && "azaapp".equals(data.getScheme())){

            // Restores the cached form first so fields and coordinates hold the saved request
            // before the ok button is clicked.
            setOfCache();


            // Success only when the query value is exactly "1"; any other value is treated as a
            // failed payment.
            boolean success  = data.getQueryParameter("success").toString().equals("1");
            String refid = data.getQueryParameter("refid").toString();


            ArrayList<NameValuePair> valuePairs2 = new ArrayList<>();
            valuePairs2.add(new BasicNameValuePair("user_phone", G.preferences.getString("PHONE", "") + ""));
            if (success) {
                valuePairs2.add(new BasicNameValuePair("isPaymentSuccess", "1"));
            } else {
                valuePairs2.add(new BasicNameValuePair("isPaymentSuccess", "0"));
            }
            valuePairs2.add(new BasicNameValuePair("refID", refid + ""));



            // After a successful payment the button is relabeled and its listener replaced, so
            // another tap only shows a toast and cannot start a second charge.
            if (success){
                padakht = true;


                pardakht.setText("پرداخت شده");
                pardakht.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        G.toast("پرداخت شده");
                    }
                });

                G.toast("پرداخت با موفقیت انجام شد");
            }else {
                padakht = false;
                G.toast("پرداخت انجام نشد");
            }
            // The gateway result is reported whether or not it succeeded; payment() then sends the
            // request only on success.
            if (isOnline())
                payment(valuePairs2);
            else
                G.toast("اینترنت متصل نیست");


        } else {
            // A normal launch clears the services choice, so a selection left from an earlier
            // request cannot pass the services check.
            G.preferences.edit().putString("SERVICES","{}").apply();
        }
        CREATE = true;




    }


    /**
     * Shows i formatted with RequestActivity.getDecimalFormattedString plus the toman label and
     * makes it the amount sent and charged.
     */
    public void CalPrice(int i){
        btnprice.setText(RequestActivity.getDecimalFormattedString(""+i) + " تومان");
        FinalCost = i;
    }

    /**
     * Reports true for a connected or connecting active network and false when there is none.
     */
    protected boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }




    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Only request code 1, the contact pick, is handled, and only when the user confirmed a
        // choice.
        switch (reqCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {

                    Uri contactData = data.getData();
                    String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

                    Cursor c = this.getContentResolver().query(contactData, projection, null, null, null);
                    c.moveToFirst();

                    int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    // Normalizes the number to local form: "+98 912-345 6789" becomes "0 912-345
                    // 6789", then loses dashes and spaces to give "09123456789".
                    String number = c.getString(phoneIndex).replace("+98", "0").replace("-", "").replace(" ", "");
                    String name = c.getString(nameIndex);

                    phone2.setText(number);
                    name2.setText(name);
                    c.close();
                }
                break;
        }
    }

    /**
     * Creates a progress dialog only if none exists, so when payment() chains into this call its
     * open dialog is reused and one spinner covers both requests. Any non-empty response is taken
     * as the new request id; an empty one shows an error.
     */
    public void send(final ArrayList<NameValuePair> nameValuePairs) {
        if (pDialog == null) {

            pDialog = new SweetAlertDialog(FinallActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));

            pDialog.setTitleText("در حال ارسال اطلاعات ..");
            pDialog.setCancelable(false);
            pDialog.show();
        }
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {
                return Webservice.readUrl("send", nameValuePairs);
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.length() > 0) {
                    pDialog.dismiss();

                    // The next screen gets the pickup coordinates, the returned id and the kind,
                    // and this screen is finished so back does not return to the form.
                    Intent intent = new Intent(FinallActivity.this, RequestDriver.class);
                    intent.putExtra("lat", Lat1);
                    intent.putExtra("lon", Lon1);
                    intent.putExtra("id", result + "");
                    intent.putExtra("kind_vehicle", kind_vehicle + "");
                    startActivity(intent);
                    finish();

                } else {
                    pDialog.dismiss();
                    G.toast("مشکلی در ارسال اطلاعات رخ داده است");
                }
            }


        }.execute();
    }

    /**
     * Saves the form, then opens the ZarinPal payment for FinalCost; the result this activity acts
     * on is the azaapp deep link handled in onCreate.
     */
    private void requestPayment() {

        // Must run before the billing flow starts, because the deep-link return reads every field
        // back from these cached keys.
        cache();

        ZarinPalBillingClient zarinPalBillingClient = ZarinPalBillingClient.newBuilder(FinallActivity.this).
                setListener(new BillingClientStateListener() {
                    @Override
                    public void onClientSetupFinished(ClientState zarinPalClientState) {
                        Log.d("ZarinPal", "Client setup finished: " + zarinPalClientState);
                    }

                    @Override
                    public void onClientServiceDisconnected() {
                        // Client service disconnected
                    }
                })
                .setNightMode(1)
                .enableShowInvoice().build();


        // The gateway amount is ten times FinalCost, so 150000 becomes 1500000; the 10L literal
        // makes the product a long, avoiding int overflow.
        long amount = (FinalCost * 10L);

        // The callback URL on G.domain carries the same amount as a query parameter, and the
        // description shows the untouched FinalCost in toman. The completion listener does
        // nothing.
        zarinPalBillingClient.launchBillingFlow(Purchase.newBuilder()
                        .asPaymentRequest(G.MerchantID, amount,
                                G.domain + "/payverify.php?amount=" + amount,
                                RequestActivity.getDecimalFormattedString(FinalCost + "") + " تومان - AZA")
                        .build(),
                new FutureCompletionListener<Receipt>() {
                    @Override
                    public void onComplete(TaskResult<Receipt> result) {
                    }
                });
    }

    /**
     * Reads back the keys written by cache() and the ok handler, putting the form, coordinates,
     * spinner positions, costs and distance back as they were before payment.
     */
    public void setOfCache(){
        name1.setText(G.preferences.getString("name1", ""));
        name2.setText(G.preferences.getString("name2", ""));
        phone1.setText(G.preferences.getString("phone1", ""));
        phone2.setText(G.preferences.getString("phone2", ""));
        address1.setText(G.preferences.getString("address1", ""));
        address2.setText(G.preferences.getString("address2", ""));
        Lat1 =  G.preferences.getString("lat1", "");
        Lat2 =  G.preferences.getString("lat2", "");
        Lon1 =  G.preferences.getString("lon1", "");
        Lon2 =  G.preferences.getString("lon2", "");
        String round_trip =  G.preferences.getString("round_trip", "");
        String pay_type =  G.preferences.getString("pay_type", "");
        desc.setText(G.preferences.getString("description", ""));
        kind_vehicle =  G.preferences.getString("kind_vehicle", "");
        sexnurse.setSelection(G.preferences.getInt("sexnurse", 0));
        sexpatient.setSelection(G.preferences.getInt("sexpatient", 0));
        vaziatshakhs.setSelection(G.preferences.getInt("vaziatshakhs", 0));
        FinalCost =  G.preferences.getInt("price", 0);
        Cost =  G.preferences.getInt("cost", 0);
        KM =  G.preferences.getFloat("KM", 0);

        // Recomputed from the restored Cost, since nimCost itself is not cached.
        nimCost = Cost / 2;

        // After one second on the main thread, first shows the cached FinalCost, then replaces it
        // with the services total when the SERVICES object has more than one key; for
        // {"COST_SERVICES":"180000","x":1} the price becomes 180000. Only JSONException is caught,
        // so a non-numeric total throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CalPrice(FinalCost);
                try {
                    JSONObject servicesObj = new JSONObject(G.preferences.getString("SERVICES","{}"));
                    if (servicesObj.length() > 1) {
                        String price = servicesObj.getString("COST_SERVICES");
                        CalPrice(Integer.parseInt(price));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },1000);
    }

    /**
     * Spinners are saved by position to match setSelection in setOfCache, and the coordinates and
     * kind are saved even though the ok handler does not write them.
     */
    public void cache(){
        SharedPreferences.Editor editor = G.preferences.edit();
        editor.putString("name1", name1.getText().toString());
        editor.putString("name2", name2.getText().toString());
        editor.putString("phone1", phone1.getText().toString());
        editor.putString("phone2", phone2.getText().toString());
        editor.putString("address1", address1.getText().toString());
        editor.putString("address2", address2.getText().toString());
        editor.putString("lat1", Lat1);
        editor.putString("lon1", Lon1);
        editor.putString("lat2", Lat2);
        editor.putString("lon2", Lon2);
        editor.putString("description", desc.getText().toString());
        editor.putString("kind_vehicle", kind_vehicle + "");
        editor.putInt("sexnurse", sexnurse.getSelectedItemPosition());
        editor.putInt("sexpatient", sexpatient.getSelectedItemPosition());
        editor.putInt("vaziatshakhs", vaziatshakhs.getSelectedItemPosition());
        editor.putInt("price", FinalCost);
        editor.putInt("cost", Cost);
        editor.putFloat("KM", KM);
        editor.apply();
    }


    /**
     * Always opens a fresh dialog and ignores the response text. On success the dialog is left
     * open and ok is clicked, so send() reuses it and dismisses it when the request finishes; on
     * failure it is dismissed here.
     */
    public void payment(final ArrayList<NameValuePair> nameValuePairs) {

        pDialog = new SweetAlertDialog(FinallActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید ..");
        pDialog.setCancelable(false);
        pDialog.show();

        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params) {

                return Webservice.readUrl("payment", nameValuePairs);
            }

            @Override
            protected void onPostExecute(String result) {
                if (padakht){
                    ok.performClick();
                }else {
                    pDialog.dismiss();
                }
            }
        }.execute();
    }
    /**
     * Refreshes the price whenever the screen comes back, such as from the services screen, using
     * the same more-than-one-key rule as setOfCache.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (CREATE){
            try {
                JSONObject servicesObj = new JSONObject(G.preferences.getString("SERVICES","{}"));
                if (servicesObj.length() > 1) {
                    String price = servicesObj.getString("COST_SERVICES");
                    CalPrice(Integer.parseInt(price));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
