/*
 * Shows one care request fetched from the "give_service" endpoint, with two parties' names, phones
 * and addresses, two map previews, status, assigned peyk and payment state, and offers different
 * actions depending on the DRIVER flag. request() is the central loader: it fills the views and
 * the fields (lat/lon, kind, peykid, the SERVICES key) that the click handlers read later, so most
 * buttons act only after a successful load. A driver moves a request through taeed (accept, then
 * setNoReady), hazer, and finally delivery, which hands off to SignatureActivity. Other users pay
 * through a ZarinPal billing flow: requestPayment saves the request id under IDREQUEST, and
 * onCreate later reads a requestactivityazaapp URI, reports it to "payment" and reloads that
 * stored id. Every server call runs in an AsyncTask and touches views only in onPostExecute, on
 * the main thread.
 */
package com.app.aza.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.samnyandoro.sweetalert.SweetAlertDialog;

import com.app.aza.R;
import com.app.aza.Webservice;
import com.app.aza.app.G;
import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zarinpal.ZarinPalBillingClient;
import com.zarinpal.billing.purchase.Purchase;
import com.zarinpal.client.BillingClientStateListener;
import com.zarinpal.client.ClientState;
import com.zarinpal.provider.core.future.FutureCompletionListener;
import com.zarinpal.provider.core.future.TaskResult;
import com.zarinpal.provider.model.response.Receipt;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as its own pull-to-refresh listener, so a swipe reloads the request currently held
 * in ID.
 */
public class RequestActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request id, taken from the "id" extra or from IDREQUEST; used by the refresh, the signature
     * URL, taeed, hazer and the SignatureActivity hand-off.
     */
    private String ID;
    private TextView name1, name2, phone1, phone2, address1, address2, peyk_name, peyk_id, stop, state, desc, date, clock, kind_vehicle, request_id, pay_type, round_trip, price;
    private ImageView img1, img2, signatureimg, loc1, loc2;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Action groups whose visibility request() sets from the request state and the user's role;
     * ok, hazer and delivery only open confirmation dialogs.
     */
    private ViewGroup detail, hazer, delivery, ok, masir, driverdetail, emza,show_services;
    private Button pardakht, calldriver;
    private SweetAlertDialog load, pDialog;
    /**
     * Raw strings from the last give_service reply; request() sets them before it makes masir and
     * the map views visible.
     */
    private String peykid, lat1, lat2, lon1, lon2;
    /**
     * Height is half of Width and sizes both map panes and the signature image; kind holds
     * kind_vehicle and is passed to ServicesActivity.
     */
    private int Width, Height, kind;
    private ExpandableRelativeLayout expandableLayout2;
    /**
     * Set by setImageloc once map image 1 or 2 loads; allow2 decides whether tapping the second
     * block may toggle expandableLayout2.
     */
    private boolean allow, allow2;
    /**
     * True only between onStart and onStop; static, so other code can see whether this screen is
     * in front.
     */
    public static boolean active = false;
    /**
     * Read once, when the instance is created, so G.preferences must be ready before this activity
     * is constructed; a later change to DRIVER is not seen here.
     */
    private Boolean Driver = G.preferences.getBoolean("DRIVER", false);
    /**
     * Marks that taeed has already retried once; it is never cleared, so each activity instance
     * retries at most once.
     */
    private boolean Try = false;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its interceptors see every view this activity
        // inflates.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onRefresh() {
        // Reloads the current ID; without a connection it must stop the spinner itself, because
        // request(), which would clear it, is not called.
        if (isNetworkConnected())
            request("" + ID);
        else {
            Toast.makeText(this, "اینترنت برقرار نیست", Toast.LENGTH_SHORT).show();
            swipeLayout.setRefreshing(false);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets vector drawables load from resources on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_request_up);
        // Clears the services of any earlier request, so show_services reports an error until
        // request() stores this request's services.
        G.preferences.edit().putString("SERVICES", "{}").apply();
        // isNetworkConnected reads G.context, so it is set here before the first connectivity
        // check below.
        G.context = this;
        G.Activity = this;

        //Toolbar and Convert to Action Bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // swipeLayout must exist before request() runs, because request() turns the refresh
        // indicator on and off.
        swipeLayout = findViewById(R.id.swip);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light
        );
        setSupportActionBar(toolbar);
        // view() has to run before any request() call, because the reply handler writes into the
        // TextViews and layouts it looks up.
        view();

        // With an "id" extra the request loads at once; without one ID falls back to IDREQUEST but
        // nothing is loaded; with no extras at all ID stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("id")) {
                ID = extras.getString("id");
                if (isNetworkConnected())
                    request("" + ID);
                else
                    Toast.makeText(this, "اینترنت برقرار نیست", Toast.LENGTH_SHORT).show();
            } else {
                ID = G.preferences.getString("IDREQUEST", "");
            }
        }

        // Found after request() may have started, which works because its onPostExecute runs on
        // the main thread only after onCreate returns.
        pardakht = findViewById(R.id.pardakht);
        show_services = findViewById(R.id.show_services);

        show_services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Requires more than one key: the "{}" placeholder has zero, so until a load
                    // succeeds the user only gets the error toast.
                    JSONObject jsonObject = new JSONObject(G.preferences.getString("SERVICES", "{}"));
                    if (jsonObject.length()>1){
                        // showjust tells ServicesActivity to display the services; FIRST_COST and
                        // kind come from the last give_service reply.
                        startActivity(new Intent(RequestActivity.this, ServicesActivity.class).putExtra("firstCOST",Integer.parseInt(jsonObject.getString("FIRST_COST"))).putExtra("kind", "" + kind).putExtra("showjust", true));
                    }else{
                        Toast.makeText(RequestActivity.this,"مشکل در دریافت اطلاعات",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(RequestActivity.this,"مشکل در دریافت اطلاعات",Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens the second point in whatever app handles geo: URIs; lat2 and lon2 come from the
        // last loaded request.
        masir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String.format(Locale.ENGLISH, "geo:%f,%f", Float.parseFloat(lat2), Float.parseFloat(lon2));
                // Built by concatenating float values, e.g. lat2 "35.7" and lon2 "51.4" give
                // geo:35.7,51.4.
                Uri uri = Uri.parse("geo:" + Float.parseFloat(lat2) + "," + Float.parseFloat(lon2));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // resolveActivity is null when no installed app handles geo:, so a toast is shown
                // instead of letting startActivity throw.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    G.toast("برنامه مسیریابی یافت نشد");
                }
            }
        });




        //Zarinpal Set Back Data :
        Uri data = getIntent().getData();
        // The payment return arrives as a launch URI with scheme requestactivityazaapp, carrying
        // success ("1" means paid) and refid query parameters.
        if (data != null && "requestactivityazaapp".equals(data.getScheme())) {
            boolean isPaymentSucceed = data.getQueryParameter("success").toString().equals("1");
            String refID = data.getQueryParameter("refid").toString();
            // Sent to "payment" with the phone from PHONE, the refID and the success flag as "1"
            // or "0".
            ArrayList paramverify = new ArrayList<>();
            paramverify.add(new BasicNameValuePair("user_phone", ""+ G.preferences.getString("PHONE","")));
            paramverify.add(new BasicNameValuePair("refID", ""+ refID));
            if (isPaymentSucceed)
                paramverify.add(new BasicNameValuePair("isPaymentSuccess", "1"));
            else
                paramverify.add(new BasicNameValuePair("isPaymentSuccess", "0"));
            // Only a succeeded payment reaches payment(), so it is always called with true here; a
            // failed one just reloads the stored request and shows a toast.
            if (isPaymentSucceed)
                if (isNetworkConnected())
                    payment(isPaymentSucceed, paramverify);
                else {
                    // IDREQUEST is the id requestPayment saved before leaving for the billing
                    // flow.
                    request(G.preferences.getString("IDREQUEST",""));
                    G.toast("اینترنت متصل نیست");
                }
            else {
                request(G.preferences.getString("IDREQUEST",""));
                G.toast("پرداخت انجام نشد");
            }
        }else {
            // Same reset as at the start of onCreate, for launches that are not a payment return.
            G.preferences.edit().putString("SERVICES", "{}").apply();
        }

    }




    /**
     * Posts params to "payment" and ignores the reply; when padakht is true it then posts
     * IDREQUEST to "update_pay_type" and reloads the request. The second task starts inside the
     * first one's onPostExecute, so the two calls always run in that order.
     */
    public void payment(Boolean padakht ,ArrayList<NameValuePair> params) {
        pDialog = new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید ..");
        pDialog.setCancelable(false);
        pDialog.show();

        AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                return Webservice.readUrl("payment", params);
            }

            @Override
            protected void onPostExecute(String json) {
                // update_pay_type replying "1" counts as recorded; any other reply reloads the
                // request anyway and reports a problem.
                if (padakht){
                    ArrayList parupdate = new ArrayList<>();
                    parupdate.add(new BasicNameValuePair("ID", ""+G.preferences.getString("IDREQUEST","")));
                    new AsyncTask<Object, Object, String>() {
                        @Override
                        protected String doInBackground(Object... params) {
                            return Webservice.readUrl("update_pay_type", parupdate);
                        }

                        @Override
                        protected void onPostExecute(String s) {
                            // Dismissed first because request() opens its own progress dialog.
                            pDialog.dismiss();
                            request(G.preferences.getString("IDREQUEST", ""));
                            if (s.equals("1"))
                                G.toast("پرداخت با موفقیت انجام شد");
                            else
                                G.toast("مشکل در ثبت اطلاعات پرداخت!");
                        }
                    }.execute();
                }else{
                    pDialog.dismiss();
                    G.toast("پرداخت انجام نشد");
                }
            }

        };
        getInfo.execute();
    }

    /**
     * Multiplies by 10, e.g. a cost of 150000 becomes 1500000; int arithmetic wraps for costs
     * above 214748364.
     */
    private void requestPayment(int cost) { //Toman -> Rial

        int Amount = cost * 10;

        //Set To Get Data On Return And Check
        G.preferences.edit().putString("IDREQUEST", ID).apply();

        // The state listener only logs setup; nothing reacts to a disconnect.
        ZarinPalBillingClient zarinPalBillingClient = ZarinPalBillingClient.newBuilder(this)
                .setListener(new BillingClientStateListener() {
                    @Override
                    public void onClientSetupFinished(ClientState clientState) {
                        Log.d("ZarinPal", "Client setup finished: " + clientState);
                    }

                    @Override
                    public void onClientServiceDisconnected() {

                    }
                })
                .setNightMode(1)
                .enableShowInvoice()
                .build();

        // Pays Amount to G.MerchantID with a callback URL that carries the same amount, and a
        // description formatted by getDecimalFormattedString. The completion listener is empty;
        // the result is handled when onCreate sees a requestactivityazaapp URI.
        zarinPalBillingClient.launchBillingFlow(Purchase.newBuilder().asPaymentRequest(G.MerchantID, Amount, G.domain+"/payverify.php?request=1"+"&amount="+Amount, getDecimalFormattedString(""+Amount)+" تومان - AZA").build(), new FutureCompletionListener<Receipt>() {
            @Override
            public void onComplete(TaskResult<Receipt> taskResult) {

            }
        });
    }

    /**
     * Looks up every view, wires the action and long-press listeners, and sizes and collapses the
     * map panes; it keeps no request data and only needs to run once.
     */
    private void view() {
        ok = findViewById(R.id.ok);
        hazer = findViewById(R.id.hazer);
        delivery = findViewById(R.id.delivery);
        TextView texttool = findViewById(R.id.texttool);
        // Sets the toolbar title according to the role.
        if (Driver){
            texttool.setText("درخواست جدید");
        }else {
            texttool.setText("مشخصات پرستار");
        }
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogTaeed();
            }
        });

        hazer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialoghazer();
            }
        });

        delivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDone();
            }
        });

        name1 = findViewById(R.id.name1);
        name2 = findViewById(R.id.name2);
        phone1 = findViewById(R.id.phone1);
        phone2 = findViewById(R.id.phone2);
        address1 = findViewById(R.id.address1);
        address2 = findViewById(R.id.address2);
        desc = findViewById(R.id.desc);
        loc1 = findViewById(R.id.loc1);
        loc2 = findViewById(R.id.loc2);
        signatureimg = findViewById(R.id.signatureimg);
        emza = findViewById(R.id.emza);
        img1 = findViewById(R.id.img1);
        // The tag records which arrow is shown, so the click handler can flip it without
        // inspecting the drawable.
        img1.setTag(R.drawable.arrow_down);
        img2 = findViewById(R.id.img2);
        img2.setTag(R.drawable.arrow_down);
        masir = findViewById(R.id.masir);
        driverdetail = findViewById(R.id.driverdetail);
        detail = findViewById(R.id.detail);
        // Starts hidden and transparent; request() makes it visible and fades it in once data
        // arrives.
        detail.animate().alpha(0);
        detail.setVisibility(View.GONE);
        clock = findViewById(R.id.clock);
        date = findViewById(R.id.date);
        peyk_name = findViewById(R.id.drivername);
        peyk_id = findViewById(R.id.driverid);
        request_id = findViewById(R.id.request_id);
        pay_type = findViewById(R.id.pay_type);
        stop = findViewById(R.id.stop);
        state = findViewById(R.id.state);
        round_trip = findViewById(R.id.round_trip);
        kind_vehicle = findViewById(R.id.driverkind);
        calldriver = findViewById(R.id.callbydriver);
        price = findViewById(R.id.price);


        Width = getWindowManager().getDefaultDisplay().getWidth();
        // Integer math: a 1080-pixel wide display gives 2 * 1080 / 4 = 540.
        Height = 2 * Width / 4;

        final ViewGroup first = findViewById(R.id.first);
        final ViewGroup two = findViewById(R.id.two);

        ExpandableRelativeLayout expandableLayout1 = findViewById(R.id.expandableLayout1);
        // Only the second layout is kept in a field, because request() expands it from a delayed
        // runnable.
        expandableLayout2 =  findViewById(R.id.expandableLayout2);

        ViewGroup.LayoutParams params = expandableLayout1.getLayoutParams();
        params.height = Height;
        expandableLayout1.setLayoutParams(params);
        //Increase image size
        ViewGroup.LayoutParams params2 = expandableLayout2.getLayoutParams();
        params2.height = Height;
        expandableLayout2.setLayoutParams(params2);

        ViewGroup.LayoutParams paramssignatureimg = signatureimg.getLayoutParams();
        paramssignatureimg.height = Height;
        signatureimg.setLayoutParams(paramssignatureimg);

        //Hide signatureimg
        signatureimg.setVisibility(View.GONE);

        //Collapsed map
        expandableLayout1.collapse();
        expandableLayout2.collapse();

        // setImageloc keeps img1 hidden even after map 1 loads, and the first block has no tap
        // handler that toggles its layout.
        img1.setVisibility(View.GONE);


        // Toggling is ignored until map 2 has loaded; the arrow tag flips between down and up with
        // each toggle.
        two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (allow2) {
                    expandableLayout2.toggle();
                    if (img2.getTag().equals(R.drawable.arrow_down)) {
                        img2.setTag(R.drawable.arrow_up);
                        img2.setImageResource(R.drawable.arrow_up);
                    } else {
                        img2.setTag(R.drawable.arrow_down);
                        img2.setImageResource(R.drawable.arrow_down);
                    }
                }
            }
        });

        // Opens the dialer with phone1 filled in; returning false leaves the long press
        // unconsumed, so the view may still treat the release as a click.
        first.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + phone1.getText().toString()));
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
                return false;
            }
        });


        // Because false is returned, a long press here can also fire the tap listener above and
        // toggle the map after the dialer opens.
        two.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Skips the placeholders: "  ...  " for empty numbers and "..." for numbers masked
                // after completion both contain "...".
                if (!phone2.getText().toString().contains("...")) {
                    Intent callIntent2 = new Intent(Intent.ACTION_DIAL);
                    callIntent2.setData(Uri.parse("tel:" + phone2.getText().toString()));
                    callIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent2);
                }
                return false;
            }
        });

    }


    /**
     * Asks "callbydriver" for the assigned peyk's phone and opens the dialer with the first
     * element's phone; a null reply, bad JSON or a phone of one character or fewer only shows an
     * error toast.
     */
    public void callbydriver(final String peykid) {
        if (isNetworkConnected()) {
            final SweetAlertDialog loads = new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            loads.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
            loads.setTitleText("لطفا صبر کنید");
            loads.setCancelable(false);
            loads.show();

            final ArrayList params = new ArrayList<>();
            params.add(new BasicNameValuePair("peyk_id", "" + peykid));

            AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
                @Override
                protected String doInBackground(Object... params2) {
                    return Webservice.readUrl("callbydriver", params);
                }

                @Override
                protected void onPostExecute(String json) {
                    loads.dismiss();
                    if (json != null) {
                        try {
                            JSONArray arr = new JSONArray(json);
                            JSONObject obj = arr.getJSONObject(0);
                            if (obj.getString("phone").length() > 1) {
                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                callIntent.setData(Uri.parse("tel:" + obj.getString("phone")));
                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(callIntent);
                            } else {
                                G.toast("تماس  به مشکل خورده است");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            G.toast("تماس  به مشکل خورده است");
                        }
                    } else {
                        G.toast("تماس  به مشکل خورده است");
                    }
                }
            };
            getInfo.execute();
        } else {
            G.toast("اینترنت متصل نیست");
        }
    }

    /**
     * Loads the request from "give_service" and applies the first element of the reply to the
     * screen; a null or "[]" reply is shown as deleted to drivers and as not found to others. Each
     * call opens a fresh progress dialog stored in load, so overlapping calls lose the earlier
     * dialog's reference.
     */
    public void request(final String id) {
        request_id.setText(id);

        load = new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        load.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        load.setTitleText("لطفا صبر کنید");
        load.setCancelable(false);
        load.show();

        swipeLayout.setRefreshing(true);

        final ArrayList params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", "" + id));

        AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                return Webservice.readUrl("give_service", params);
            }

            @Override
            protected void onPostExecute(final String json) {

                if (json!=null && !json.equals("[]")){
                    try {

                        JSONArray arr = new JSONArray(json);
                        JSONObject obj = arr.getJSONObject(0);
                        // Values shorter than two characters are shown as the "  ...  "
                        // placeholder, which the dial handlers later test for.
                        if (obj.getString("name1").length() > 1) {
                            name1.setText("" + obj.getString("name1"));
                        } else {
                            name1.setText("  ...  ");
                        }
                        if (obj.getString("phone1").length() > 1) {
                            phone1.setText(obj.getString("phone1"));
                        } else {
                            phone1.setText("  ...  ");
                        }
                        //In DRIVER (see)
                        if (Driver)
                            phone1.setText(obj.getString("user_phone"));

                        if (obj.getString("address1").length() > 1) {
                            address1.setText(obj.getString("address1"));
                        } else {
                            address1.setText("  ...  ");
                        }
                        if (obj.getString("name2").length() > 1) {
                            name2.setText("" + obj.getString("name2"));
                        } else {
                            name2.setText("  ...  ");
                        }
                        if (obj.getString("phone2").length() > 1) {
                            phone2.setText(obj.getString("phone2"));
                        } else {
                            phone2.setText("  ...  ");
                        }
                        if (obj.getString("address2").length() > 1) {
                            address2.setText(obj.getString("address2"));
                        } else {
                            address2.setText("  ...  ");
                        }
                        desc.setText("" + obj.getString("description"));

                        // Maps stop codes 0, 1 and 2 to labels; any other value leaves stopvalue
                        // null, and the concatenation shows the text "null".
                        String stopvalue = null;
                        if (obj.getString("stop").equals("0"))
                            stopvalue = "مرد";
                        if (obj.getString("stop").equals("1"))
                            stopvalue = "زن";
                        if (obj.getString("stop").equals("2"))
                            stopvalue = "مهم نیست";

                        stop.setText("" + stopvalue);


                        date.setText("" + obj.getString("date"));
                        clock.setText("" + obj.getString("clock"));


                        price.setVisibility(View.VISIBLE);

                        // Strips spaces, commas, the currency word and U+066C, e.g. "150,000
                        // تومان" becomes 150000; parseInt also accepts Persian digits because Java
                        // reads any Unicode decimal digit.
                        int Cost = Integer.parseInt(obj.getString("price").replace(" ", "").replace(",", "").replace("تومان", "").replace("\u066c",""));

                        price.setText("" + getDecimalFormattedString("" + Cost) + " تومان ");

                        lat1 = obj.getString("lat1");
                        lon1 = obj.getString("lon1");
                        lat2 = obj.getString("lat2");
                        lon2 = obj.getString("lon2");
                        // Kept for show_services, which opens ServicesActivity from this stored
                        // JSON.
                        G.preferences.edit().putString("SERVICES",""+obj.getString("services")).apply();   //Set Services Get Detail And Show
                        kind = obj.getInt("kind_vehicle");

                        // Codes 0 and 1 give non-drivers a pay button bound to
                        // requestPayment(Cost); codes 2 to 4 only make the button visible without
                        // attaching a listener here.
                        switch (obj.getString("value")) {
                            case "0":
                                pay_type.setText("بیمار قلبی ریوی");
                                if (!Driver){
                                    pardakht.setVisibility(View.VISIBLE);
                                    pardakht.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPayment(Cost);
                                        }
                                    });
                                }
                                break;
                            case "1":
                                pay_type.setText("بیمار عادی");
                                if (!Driver){
                                    pardakht.setVisibility(View.VISIBLE);
                                    pardakht.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            requestPayment(Cost);
                                        }
                                    });
                                }
                                break;
                            case "2":
                                pay_type.setText("ناتوان سالمند");
                                pardakht.setVisibility(View.VISIBLE);
                                break;
                            case "3":
                                pay_type.setText("ناتوان معلول");
                                pardakht.setVisibility(View.VISIBLE);
                                break;
                            case "4":
                                pay_type.setText("کودک");
                                pardakht.setVisibility(View.VISIBLE);
                                break;
                        }

                        // kind 1 overrides whatever label the value switch chose.
                        if (kind == 1) {
                            pay_type.setText("...");
                            pardakht.setVisibility(View.VISIBLE);
                        }


                        if (obj.getInt("round_trip") == 0) {
                            round_trip.setText("مرد");
                        } else {
                            round_trip.setText("زن");
                        }

                        // peyk_id is kept as a string for calling the peyk, and read as an int
                        // below, where 0 means no peyk is assigned.
                        peykid = obj.getString("peyk_id");

                        if (obj.getInt("peyk_id") != 0) {
                            // A done request shows the signature image and masks both phones,
                            // which the dial handlers then skip because the masked form contains
                            // "...".
                            if (obj.getInt("done") == 1) {
                                state.setText("انجام شده");
                                String url = G.domain + "/signature/Service_" + ID + ".jpg";
                                Signature(url);

                                String ph1 = phone1.getText().toString();
                                String ph2 = phone2.getText().toString();

                                // Only 11-character numbers keep their first four and last four
                                // characters, e.g. "01234567890" becomes "0123***7890"; anything
                                // else, including the "  ...  " placeholder, becomes "...".
                                if (ph1.length() == 11) {
                                    ph1 = (ph1.substring(0, 4) + "***" + ph1.substring(7, 11));
                                } else {
                                    ph1 = "...";
                                }

                                if (ph2.length() == 11) {
                                    ph2 = (ph2.substring(0, 4) + "***" + ph2.substring(7, 11));
                                } else {
                                    ph2 = "...";
                                }

                                phone1.setText(ph1);
                                phone2.setText(ph2);


                            } else {

                                state.setText("درحال انجام");

                                String hazer_date = obj.getString("hazer_date");

                                // Only the driver assigned to this request gets an action: no
                                // hazer_date yet (empty or the text "null") offers hazer,
                                // otherwise delivery.
                                if (Driver) {
                                    if (obj.getString("peyk_id").equals(G.preferences.getString("ID", ""))) {
                                        if (hazer_date.length() != 0 && !hazer_date.equals("null")) {
                                            hazer.setVisibility(View.GONE);
                                            delivery.setVisibility(View.VISIBLE);
                                        } else {
                                            hazer.setVisibility(View.VISIBLE);
                                            delivery.setVisibility(View.GONE);
                                        }
                                    }
                                }

                                // Non-drivers get no workflow buttons; calldriver asks the server
                                // for the peyk's phone instead of showing it.
                                if (!Driver) {
                                    hazer.setVisibility(View.GONE);
                                    delivery.setVisibility(View.GONE);

                                    calldriver.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            callbydriver(peykid);
                                        }
                                    });
                                    calldriver.setVisibility(View.VISIBLE);
                                } else {

                                    // Drivers call phone2 if it holds a real number, otherwise
                                    // phone1, otherwise only a toast.
                                    calldriver.setText("تماس با شخص");

                                    calldriver.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (!phone2.getText().toString().contains("...")) {

                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                callIntent.setData(Uri.parse("tel:" + phone2.getText().toString()));
                                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(callIntent);

                                            } else if (!phone1.getText().toString().contains("...")) {

                                                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                                                callIntent.setData(Uri.parse("tel:" + phone1.getText().toString()));
                                                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(callIntent);

                                            } else {

                                                G.toast("شماره یافت نشد");

                                            }
                                        }
                                    });
                                    calldriver.setVisibility(View.VISIBLE);

                                }

                            }

                            driverdetail.setVisibility(View.VISIBLE);
                            peyk_id.setText(peykid);
                            peyk_name.setText(obj.getString("peyk_name"));
                            kind = obj.getInt("kind_vehicle");

                            // kind values other than 1 to 3 leave the label's previous text.
                            switch (kind) {
                                case 1:
                                    kind_vehicle.setText("پرستار تخصصی");
                                    break;
                                case 2:
                                    kind_vehicle.setText("پرستار مراقبتی");
                                    break;
                                case 3:
                                    kind_vehicle.setText("ماما");
                                    break;
                            }

                        } else {
                            // Unassigned: only a driver sees ok, which leads to taeed.
                            driverdetail.setVisibility(View.GONE);
                            state.setText("تأیید نشده");
                            if (Driver) {
                                ok.setVisibility(View.VISIBLE);
                            } else {
                                ok.setVisibility(View.GONE);
                            }
                        }

                        // Shown after a successful parse, since the masir and services handlers
                        // rely on the fields set above.
                        masir.setVisibility(View.VISIBLE);
                        show_services.setVisibility(View.VISIBLE);
                        load.dismiss();

                        detail.setVisibility(View.VISIBLE);
                        detail.animate().alpha(1).setDuration(400);

                        // Each location is passed as "lat,lon"; setImageloc swaps the order for
                        // the map URL.
                        setImageloc(1, lat1 + "," + lon1, loc1);

                        setImageloc(2, lat2 + "," + lon2, loc2);

                        // Runs after the value switch, so a paid request replaces any pay listener
                        // set there with one that only reports it as paid.
                        if (obj.getString("pay_type").equals("2")){ //Payment Success
                            pardakht.setText("پرداخت شده");
                            pardakht.setVisibility(View.VISIBLE);
                            pardakht.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    G.toast("پرداخت شده");
                                }
                            });
                        }


                    } catch (JSONException e) {
                        // A JSON error leaves the previous screen content in place and only
                        // reports the failure.
                        load.dismiss();
                        G.toast("مشکل در دریافت اطلاعات");
                        e.printStackTrace();
                    }
                }else{
                    load.dismiss();
                    if (Driver){
                        G.toast("درخواست حذف شده است");
                    }else{
                        G.toast("درخواست یافت نشد");
                    }
                }
                // Runs on every reply branch, so the refresh indicator always stops.
                swipeLayout.setRefreshing(false);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager != null) {
                            // Assumes a notification posted under the request id as its number; a
                            // non-numeric id makes parseInt throw here.
                            manager.cancel(Integer.parseInt(id));
                        }
                        // opens the expandable layout, on every load, with its arrow turned up
                        expandableLayout2.expand();
                        img2.setTag(R.drawable.arrow_up);
                        img2.setImageResource(R.drawable.arrow_up);
                    }
                }, 500);


            }
        };
        getInfo.execute();
    }


    /**
     * Shows emza and the signature image only when the image loads; on failure both keep their
     * previous visibility.
     */
    public void Signature(String url) {
        Picasso.get().load(url).into(signatureimg, new Callback() {
            @Override
            public void onSuccess() {
                emza.setVisibility(View.VISIBLE);
                signatureimg.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    // check internet connection
    private boolean isNetworkConnected() {
        // Uses G.context rather than this activity; a null active network means offline.
        ConnectivityManager cm = (ConnectivityManager) G.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * The cancel button is hidden, so the dialog is left by confirming or by the dialog's own
     * dismissal; confirming calls taeed only when online.
     */
    public void dialogTaeed() {
        new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("تأیید درخواست")
                .setContentText(" درخواست را انجام میدهید ؟")
                .setCancelText(" خیر ")
                .setConfirmText(" بله ")
                .showCancelButton(false)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        if (isNetworkConnected())
                            taeed();
                        else
                            G.toast("اینترنت متصل نیست");
                    }
                })
                .show();

    }

    /**
     * Same pattern as dialogTaeed; confirming calls hazer when online.
     */
    public void dialoghazer() {
        new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("تایید حضور در موقعیت")
                .setContentText("در موقعیت حضور دارید ؟")
                .setCancelText(" خیر ")
                .setConfirmText(" بله ")
                .showCancelButton(false)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        if (isNetworkConnected())
                            hazer();
                        else
                            G.toast("اینترنت متصل نیست");
                    }
                })
                .show();
    }

    /**
     * Confirming moves to SignatureActivity with ID and finishes this screen, so back does not
     * return to it.
     */
    public void dialogDone() {
        new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("تایید انجام درخواست")
                .setContentText(" درخواست انجام شد ؟")
                .setCancelText(" خیر ")
                .setConfirmText(" بله ")
                .showCancelButton(false)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismiss();
                        Intent intent = new Intent(RequestActivity.this, SignatureActivity.class);
                        intent.putExtra("id", ID);
                        startActivity(intent);
                        finish();
                    }
                })
                .show();
    }

    /**
     * Accepts the request for this driver by posting id, peyk_id and peyk_name to "taeed". A reply
     * of "1" hands over to setNoReady, which dismisses pDialog and finishes the acceptance.
     */
    public void taeed() {
        // A retry finds the dialog still showing and keeps it instead of stacking a second one.
        if (pDialog == null || !pDialog.isShowing()) {
            pDialog = new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.PROGRESS_TYPE);
            pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
            pDialog.setTitleText("لطفا صبر کنید");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        final ArrayList params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", "" + ID));
        params.add(new BasicNameValuePair("peyk_id", "" + G.preferences.getString("ID", "")));
        params.add(new BasicNameValuePair("peyk_name", "" + G.preferences.getString("NAME", "")));

        AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                return Webservice.readUrl("taeed", params);
            }

            @Override
            protected void onPostExecute(final String json) {
                if (json.equals("1")) {
                    // setNoReady dismisses pDialog itself, so this branch only dismisses it when
                    // going offline.
                    if (isNetworkConnected()) {
                        setNoReady();
                        delivery.setVisibility(View.GONE);
                        hazer.setVisibility(View.VISIBLE);
                    } else {
                        pDialog.dismiss();
                        G.toast("اینترنت متصل نیست");
                    }

                } else {
                    // retry once before giving up
                    if (!Try) {
                        Try = true;
                        taeed();
                    } else {
                        pDialog.dismiss();
                        G.toast(" تایید نشد درخواست حذف شده یا به دست دیگری تایید شده");
                    }
                }
            }
        };
        getInfo.execute();
    }

    /**
     * Records the driver's arrival by posting ID to "hazer"; a reply of "1" swaps the hazer button
     * for delivery, anything else only shows an error.
     */
    public void hazer() {
        pDialog = new SweetAlertDialog(RequestActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید");
        pDialog.setCancelable(false);
        pDialog.show();

        final ArrayList params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", "" + ID));

        AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                return Webservice.readUrl("hazer", params);
            }

            @Override
            protected void onPostExecute(final String json) {
                pDialog.dismiss();

                if (json.equals("1")) {
                    G.toast("حضور شما در موقعیت ثبت شد");
                    hazer.setVisibility(View.GONE);
                    delivery.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(RequestActivity.this, "مشکل در ثبت", Toast.LENGTH_LONG).show();
                }
            }
        };
        getInfo.execute();
    }

    /**
     * Posts the driver's own ID, not the request ID, to "setNoReady" and ignores the reply. It
     * dismisses pDialog, so it relies on taeed having created it; then it records in_service and
     * id_service and calls G.GPSTrack(true).
     */
    public void setNoReady() {

        final ArrayList params = new ArrayList<>();
        params.add(new BasicNameValuePair("id", "" + G.preferences.getString("ID", "")));

        AsyncTask<Object, Object, String> getInfo = new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params2) {
                return Webservice.readUrl("setNoReady", params);
            }

            @Override
            protected void onPostExecute(final String json) {
                pDialog.dismiss();
                ok.setVisibility(View.GONE);

                SharedPreferences.Editor editor = G.preferences.edit();
                editor.putBoolean("in_service", true);
                editor.putString("id_service", ID);
                editor.apply();

                Toast.makeText(RequestActivity.this, "تایید شد لطفا سریعا برای انجام اقدام کنید", Toast.LENGTH_LONG).show();
                G.GPSTrack(true);
            }
        };
        getInfo.execute();
    }

    public void setImageloc(final int i, final String location, final ImageView mapimg) {

        String[] parts = location.split(",");

        String Location = parts[1] + "," + parts[0];
        String urlimage = "https://api.mapbox.com/styles/v1/mapbox/streets-v9/static/pin-l-heart+ff0000(" + Location + ")/" + Location + ",13,0/600x300@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN";

        Log.e("WERWER",Location);

        // Both cache policies are disabled, so each load fetches a fresh image.
        Picasso.get()
                .load(urlimage)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .into(mapimg, new Callback() {
                    @Override
                    public void onSuccess() {

                        // i picks the flag: 1 sets allow and keeps img1 hidden, 2 sets allow2 and
                        // shows the arrow that the second block's tap toggles.
                        if (i == 1) {
                            allow = true;
                            img1.setVisibility(View.GONE);
                        }

                        if (i == 2) {
                            allow2 = true;
                            img2.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        ex.printStackTrace();
                    }
                });
    }

    /**
     * Groups the integer part in threes with commas, keeps any fraction after a dot, then turns
     * ASCII digits into Persian digits, e.g. "1500000" gives "1,500,000" and then "۱,۵۰۰,۰۰۰".
     * value must be non-empty, since its last character is read.
     */
    public static String getDecimalFormattedString(String value) {
        StringTokenizer lst = new StringTokenizer(value, ".");
        String str1 = value;
        String str2 = "";
        // StringTokenizer skips empty tokens, so "12." yields one token and is handled by the
        // trailing-dot branch; with more than one dot, only the first two tokens are used.
        if (lst.countTokens() > 1) {
            str1 = lst.nextToken();
            str2 = lst.nextToken();
        }
        StringBuilder str3 = new StringBuilder();
        int i = str1.length() - 1;
        // For "12." the loop starts before the dot and the builder starts with ".", giving "12.".
        if (str1.charAt(str1.length() - 1) == '.') {
            i = str1.length() - 2;
            str3 = new StringBuilder(".");
        }
        // insert a comma before every group of three digits, from the right
        int count = 0;
        for (; i >= 0; i--) {
            // A comma goes in only when a fourth digit arrives, e.g. "1234" is walked as 4, 3, 2,
            // then a comma before 1, giving "1,234".
            if (count == 3) {
                str3.insert(0, ",");
                count = 0;
            }
            str3.insert(0, str1.charAt(i));
            count++;
        }
        if (str2.length() > 0) {
            str3.append(".");
            str3.append(str2);
        }

        String result = str3.toString();
        // The order of these replacements does not matter, since each produces a non-ASCII digit
        // that no later step matches.
        result = result.replace("1", "۱");
        result = result.replace("2", "۲");
        result = result.replace("3", "۳");
        result = result.replace("4", "۴");
        result = result.replace("5", "۵");
        result = result.replace("6", "۶");
        result = result.replace("7", "۷");
        result = result.replace("8", "۸");
        result = result.replace("9", "۹");
        result = result.replace("0", "۰");

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // active becomes visible to other code as soon as the activity starts.
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared on stop, so active is false while the screen is in the background.
        active = false;
    }

}
