/*
 * Offers a service request to nearby caregivers one at a time and waits for one of them to accept.
 * onCreate reads the location, request id and kind from the intent extras and calls nearbyreg,
 * whose web-service reply is a JSON array of caregivers. set takes entry i, notifies it through
 * send_not and starts timer, which after about 15 seconds advances i and calls set again. When the
 * list runs out, set fetches it again up to nine times, then shows a dialog offering a call to the
 * centre or cancellation. The static active flag halts set and timer while the activity is
 * stopped, and a local "pushNotification" broadcast carrying an id opens RequestActivity.
 */
package com.app.aza.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.samnyandoro.sweetalert.SweetAlertDialog;

import com.app.aza.R;
import com.app.aza.Webservice;
import com.app.aza.app.G;
import com.app.aza.struct.StructDriver;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class RequestDriver extends AppCompatActivity {
    /**
     * Request id from the extras; sent with every notification, shown in the failure dialog title
     * and posted by delete_service.
     */
    private  String ID;
    /**
     * Location and requested kind from the extras, resent unchanged on every fetch; kind_vehicle
     * also picks the heading text.
     */
    private  String Lat,Lon,kind_vehicle;
    /**
     * Static, so it is shared by every instance of this activity; set and timer do nothing while
     * it is false.
     */
    public static boolean active=false;
    /**
     * Seconds each caregiver is given before the next one in the list is tried.
     */
    private static final int TIMEDELAY=15;
    /**
     * Number of re-fetches done so far; set allows nine, so ten lists are fetched in all before
     * the failure dialog.
     */
    private  int Try = 0;
    /**
     * Static copy of the id of the caregiver most recently offered the request.
     */
    public static long driverid;
    /**
     * The current round's caregiver list, replaced by each nearbyreg reply and indexed by i.
     */
    private JSONArray tasks;
    /**
     * Seconds left for the current caregiver; timer decrements it and advances i once it reaches
     * zero.
     */
    private int count;
    /**
     * True once a round has ended with no re-fetch pending, or once a cancel reply has arrived;
     * while false, onPause shows a warning.
     */
    private boolean CALL=false;
    private boolean counting=false;
    private GifImageView gif;
    /**
     * Hidden and shown when a round ends; set checks both for null before touching them.
     */
    public ProgressBar pb;
    public TextView td;
    /**
     * Index into tasks of the caregiver currently being offered the request.
     */
    private int i;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * activity.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * The current round's wake lock. The next round and onDestroy release it.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Carries timer()'s ticks, so onResume can drop one still pending before it restarts the chain.
     */
    private final Handler handler = new Handler();
    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_driver);
        G.context=RequestDriver.this;
        G.Activity=RequestDriver.this;
        G.drivers.clear();
        Bundle extras = getIntent().getExtras();
        TextView textView=findViewById(R.id.textView);
        Try=0;
        if (extras != null) {
            Lat=extras.getString("lat");
            Lon=extras.getString("lon");
            ID=extras.getString("id");
            kind_vehicle=extras.getString("kind_vehicle");
            // Only the kinds "1", "2" and "3" change the heading; any other value keeps the
            // layout's own text.
            switch (kind_vehicle)
            {
                case "1":textView.setText("در حال یافتن نزدیک ترین پرستار تخصصی");
                    break;
                case "2":textView.setText("در حال یافتن نزدیک ترین پرستار مراقبتی");
                    break;
                case "3":textView.setText("در حال یافتن نزدیک ترین ماما تخصصی");
                    break;
            }
        }
        ExpandableTextView expTv1=findViewById(R.id.expand_text_view);
        gif=findViewById(R.id.gif);
        Button delete=findViewById(R.id.delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDelete();
            }
        });
        String text=" درخواست شما به ترتیب برای تمامی پرستاران نزدیک ارسال میشود \n لطفا تا زمان تأیید درخواست شما توسط یکی از پرستاران شکیبا باشید \n" +
                " در صورت عدم تأیید درخواست، آزا مستقیم برای شما پرستار اعزام خواهد کرد.";


        expTv1.setText(text);
        // Prefixing with "" turns a missing extra into the text "null" rather than throwing.
        ArrayList<NameValuePair> Params = new ArrayList<NameValuePair>();
        Params.add(new BasicNameValuePair("lat","" + Lat));
        Params.add(new BasicNameValuePair("lon","" + Lon));
        Params.add(new BasicNameValuePair("kind_vehicle","" + kind_vehicle));
        // With no connection the first fetch is skipped, and nothing else starts a round, so no
        // countdown ever begins on this screen.
        if (isOnline()) {
            nearbyreg(Params);
        } else {
            G.toast("اینترنت متصل نیست");
        }
        // The loop over the extras only logs them; the id extra alone decides what happens.
        mRegistrationBroadcastReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("ddddd","dddddd");
                if (intent.getAction().equals("pushNotification")) {

                    Log.e("ddddd","dddddd");
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Log.d("TAG", "Intent Extras:");

                        // Loop through all the keys present in the intent extras
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            Log.d("TAG", "Key: " + key + ", Value: " + (value != null ? value.toString() : "null"));

                        }
                    } else {
                        Log.d("TAG", "No Extras found in Intent");
                    }
                    // new push notification is received
                    String id=intent.getStringExtra("id");
                    Log.e("dddddid ","id"+id);
                    // A missing or empty id is ignored, so only a broadcast naming a request opens
                    // RequestActivity with that id.
                    if (id!=null &&!id.equals(""))
                    {
                        G.toast("درخواست جدید لطفا رسیدگی کنید");
                        Intent i=new Intent(RequestDriver.this, RequestActivity.class);
                        i.putExtra("id",id);
                        startActivity(i);
                    }
                }

            }
        };
        // Only broadcasts sent through LocalBroadcastManager within this app reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        if (wakeLock != null) wakeLock.release();
        super.onDestroy();
    }
    /**
     * A network that is still connecting is treated as online.
     */
    protected boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) RequestDriver.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Starts a round: swaps the previous round's wake lock for a new one and fetches the caregiver
     * list off the main thread.
     */
    public void nearbyreg(final ArrayList<NameValuePair> params) {
        G.drivers.clear();
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        if (wakeLock != null) wakeLock.release();
        // FULL_WAKE_LOCK keeps the screen on and ACQUIRE_CAUSES_WAKEUP turns it on when acquired;
        // the lock is taken with no timeout.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        wakeLock.acquire();
        new AsyncTask<Object,Object,String>()
        {
            @Override
            protected String doInBackground(Object... ob) {

                return Webservice.readUrl("nearbyreg",params);
            }
            @Override
            protected void onPostExecute(String format) {
                // onPostExecute runs on the main thread, as timer's ticks do, so resetting i and
                // calling set here cannot interleave with a tick.
                try {
                    G.drivers.clear();
                    tasks = new JSONArray(format);
                    i=0;
                    set();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not a JSON array counts as a round with no caregiver, so
                    // the re-fetches and the failure dialog still follow.
                    tasks = new JSONArray();
                    i=0;
                    set();
                }

            }

        }.execute();
    }

    /**
     * Offers the request to the caregiver at index i, or, once i has passed the end of tasks, ends
     * the round.
     */
    public void set() {
        // Does nothing while the activity is stopped. onResume restarts the countdown through
        // counting.
        if (active) {
            try {
                if (i < tasks.length()) {
                    // The countdown starts before the entry is parsed. If a missing field throws,
                    // counting has already been set, so after a stop and resume the next caregiver is
                    // still offered.
                    count=TIMEDELAY;
                    timer();
                    counting=true;
                    StructDriver structDriver = new StructDriver();
                    // Each entry needs pushe, regID, id and name; a missing one is caught at the
                    // end of set, so that caregiver gets no notification while its countdown still
                    // runs out.
                    JSONObject obj = tasks.getJSONObject(i);
                    String Pushe = structDriver.pushe = obj.getString("pushe");
                    String RegTo = structDriver.regID = obj.getString("regID");
                    structDriver.id = driverid = obj.getLong("id");
                    structDriver.name = obj.getString("name");
                    // The parsed caregiver is appended to G.drivers, which nearbyreg clears at the
                    // start of each round.
                    G.drivers.add(structDriver);
                    ArrayList<NameValuePair> Params = new ArrayList<NameValuePair>();
                    Params.add(new BasicNameValuePair("reg","" + RegTo));
                    Params.add(new BasicNameValuePair("pushe","" + Pushe));
                    Params.add(new BasicNameValuePair("id","" + ID));
                    Params.add(new BasicNameValuePair("lat","" + Lat));
                    Params.add(new BasicNameValuePair("lon","" + Lon));
                    // Offline, no notification goes out, but the countdown has already started, so
                    // this caregiver is simply passed over when it ends.
                    if (isOnline()) {
                       send_not(Params);

                    } else {
                        G.toast("اینترنت متصل نیست");
                    }

                } else {
                    if (pb != null && td != null) {
                        pb.setVisibility(View.GONE);
                        td.setVisibility(View.VISIBLE);
                    }
                    counting=false;
                    CALL=true;
                    // With Try from 0 to 8 another list is fetched; the dialog appears only when
                    // the tenth list runs out. An empty list ends its round at once, so an empty
                    // reply is re-fetched with no 15-second wait.
                    if (Try < 9) {
                       ArrayList<NameValuePair> Params=new ArrayList<NameValuePair>();
                        Params.add(new BasicNameValuePair("lat","" + Lat));
                        Params.add(new BasicNameValuePair("lon","" + Lon));
                        Params.add(new BasicNameValuePair("kind_vehicle","" + kind_vehicle));
                        nearbyreg(Params);
                        Try += 1;
                        // A new round is pending again, so leaving the screen warns once more.
                        CALL=false;
                    } else {
                        // All re-fetches are used up: the animation is hidden and a dialog the
                        // back key cannot close offers a call to the centre or cancellation.
                        gif.setVisibility(View.INVISIBLE);
                        SweetAlertDialog failedDialog= new SweetAlertDialog(RequestDriver.this,SweetAlertDialog.ERROR_TYPE)
                                .setTitleText("کد سرویس شما: " + ID)
                               .setContentText(" درخواست سرویس شما توسط هیچ یک از پرستاران تأیید نشد\n لطفا کد سرویس را به مرکز اطلاع دهید تا فورأ پرستار مورد نظر اعزام شود")
                                .setConfirmText(" تماس با مرکز ")
                                .setCancelText(" لغو درخواست ")
                                .showCancelButton(false)
                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // Cancel asks the server to delete the request; the
                                        // activity closes only if that reply is "1".
                                        sweetAlertDialog.dismiss();
                                        if(isOnline())
                                        {
                                            delete_service();
                                        }
                                        else
                                        {
                                            G.toast("اینترنت متصل نیست");
                                        }
                                    }
                                })
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                                        // ACTION_DIAL opens the dialer with the number filled in;
                                        // the user still places the call.
                                        Intent intent = new Intent(Intent.ACTION_DIAL );
                                        intent.setData(Uri.parse("tel:09000000000"));
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    }
                                });
                        failedDialog.setCancelable(false);
                        if (!failedDialog.isShowing())
                            failedDialog.show();

                    }

                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }


        }
    }
    @Override
    public void onStart()
    {
        super.onStart();
        active=true;
    }
    @Override
    public void onStop()
    {
        super.onStop();
        active=false;

    }
    /**
     * Counts down one second per call. Trace: set puts count at 15 and calls timer, which drops it
     * to 14 and posts a tick; the tick that finds 0, about 15 seconds later, advances i and calls
     * set. While active is false a tick does nothing and the chain ends, leaving count for
     * onResume to continue from.
     */
    public void timer()
    {
        if(active)
        {
            if (count > 0) {
                count -= 1;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        timer();
                    }
                }, 1000);

            } else {
                i += 1;
                set();
            }
        }
    }
    /**
     * Sends the caregiver's reg and pushe values with the request id and location; the reply is
     * only logged, and the countdown runs on whatever it says.
     */
    public void send_not(final ArrayList<NameValuePair> params)
    {
        new AsyncTask<Object,Object,String>(){

            @Override
            protected String doInBackground(Object... params1) {
                Log.e("send_not",params.toString());
                return Webservice.readUrl("send_not",params);
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("sssssssss",result);
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        active=true;
        // Resumes only an interrupted countdown. counting is false before the first list arrives and
        // after a round ends.
        if(counting)
        {
            // A tick still pending from before a pause would run a second chain beside this one.
            handler.removeCallbacksAndMessages(null);
            timer();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The warning stops once CALL is true, that is after a round ends without a re-fetch or
        // after a cancel reply.
        if(!CALL)
        {
            G.toast("لطفا به هنگام ارسال درخواست به پرستاران از این صفحه خارج نشوید");
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
       // Back never closes the screen directly; it asks for cancellation, and the activity
       // finishes only after delete_service gets "1".
       dialogDelete();
    }

    /**
     * Blocks the screen with a progress dialog the user cannot dismiss until the server answers
     * the delete request for ID.
     */
    public void delete_service()
    {
        final SweetAlertDialog pDialog = new SweetAlertDialog(RequestDriver.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید ..");
        pDialog.setCancelable(false);
        pDialog.show();
        ArrayList<NameValuePair> parupdate = new ArrayList<NameValuePair>();
        parupdate.add(new BasicNameValuePair("ID", ""+ID));
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... params1) {
                return Webservice.readUrl("delete_service", parupdate);
            }

            @Override
            protected void onPostExecute(String result) {
                pDialog.dismiss();
                // CALL is set whatever the reply, so the pause warning stops once cancellation has
                // been answered.
                CALL=true;
                // Only "1" counts as cancelled and closes the activity; any other reply leaves the
                // countdown and rounds running.
                if (result.equals("1")) {
                    G.toast("درخواست کنسل شد");
                    finish();
                } else {

                        G.toast("مشکل در ثبت اطلاعات");
                }
            }
        }.execute();

    }
    /**
     * Asks before cancelling: "No" only dismisses, "Yes" calls delete_service when online and
     * otherwise shows a no-connection toast.
     */
    public void dialogDelete()
    {
        new SweetAlertDialog(RequestDriver.this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("انصراف از درخواست")
                .setContentText("درخواست حذف شود ؟")
                .setCancelText(" خیر ")
                .setConfirmText(" بله ")
                .showCancelButton(false)
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                })
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                        if(isOnline())
                        {
                            delete_service();
                        }
                        else
                        {
                            G.toast("اینترنت متصل نیست");
                        }
                    }
                })
                .show();
    }

}
