/*
 * Captures a drawn signature, saves it as a JPEG and reports the service as done to the server.
 * The save button checks the file, the network and the location service, then Done posts the done
 * call. On success it starts the photo upload and calls GPS, which waits for a location fix and
 * hands it to setReady. setReady reports that position, stores ready = true, clears the activity
 * stack and opens the map screen. One progress dialog in pDialog spans Done through setReady, and
 * each failure path shown dismisses it.
 */
package com.app.aza.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import cn.samnyandoro.sweetalert.SweetAlertDialog;

import com.app.aza.GPSTracker;
import com.app.aza.R;
import com.app.aza.UploadTask;
import com.app.aza.Webservice;
import com.app.aza.app.G;
import com.github.gcacace.signaturepad.views.SignaturePad;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SignatureActivity extends Activity {

    /**
     * Service id from the launching intent. It stays null without extras, and then both the file
     * name and the id parameter contain the text null.
     */
    private String ID;
    /**
     * Set by addJpgSignatureToGallery and read later in Done to start the upload, so a save must
     * come before Done.
     */
    private File photo;
    private SignaturePad mSignaturePad;
    private Button mClearButton, mSaveButton;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so its inflation interceptors apply to this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request is asynchronous: the layout loads, and saving may be tried, before the user
        // answers; the answer arrives only in onRequestPermissionsResult.
        verifyStoragePermissions(this);
        setContentView(R.layout.activity_signature);
        // G.context is shared static state, and GPSTracker, toasts and the media scan broadcast in
        // this screen all go through it, so it must point here before anything is saved.
        G.context = this;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
            ID = bundle.getString("id");

        mSignaturePad = findViewById(R.id.signaturePad);

        // Save and clear are enabled only while the pad holds a stroke. The buttons are looked up
        // below, which works because these callbacks fire only after the user draws or clears.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                mSaveButton.setEnabled(false);
                mClearButton.setEnabled(false);
            }
        });

        mClearButton = findViewById(R.id.clearButton);
        mSaveButton = findViewById(R.id.saveButton);

        mClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.clear();
            }
        });

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order: file written, network up, location service on, then the
                // network again through isOnline. Each failure only shows a toast and leaves the
                // screen open for another try.
                Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();
                if (addJpgSignatureToGallery(signatureBitmap))
                {
                    if(isConnected()) {

                        GPSTracker gpsTracker = new GPSTracker(G.context);
                        if (gpsTracker.canGetLocation()) {

                            ArrayList<NameValuePair> parameters = new ArrayList<>();
                            parameters.add(new BasicNameValuePair("id", "" + ID));
                            // The stored ID is sent as peyk_id; it is an empty string if none is
                            // stored.
                            parameters.add(new BasicNameValuePair("peyk_id", "" + G.preferences.getString("ID", "")));
                            if (isOnline())Done(parameters);
                            else G.toast("اینترنت متصل نیست");

                        } else Toast.makeText(G.context, "GPS فعال نیست", Toast.LENGTH_SHORT).show();

                    }else Toast.makeText(SignatureActivity.this, "اینترنت متصل نیست", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(SignatureActivity.this, "مشکل در ذخیره امضا", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Counts a network that is still connecting as online, unlike isConnected, which needs it
     * available and fully connected.
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }
    /**
     * Shared by Done, setReady and GPS; each call to Done replaces it with a new dialog.
     */
    private SweetAlertDialog pDialog;
    /**
     * The progress dialog cannot be cancelled and stays up through the follow-up setReady call.
     * setReady's onPostExecute dismisses it, and so does each failure on the way, so the signature
     * can be sent again.
     */
    public void Done(final ArrayList<NameValuePair> parameters) {
        pDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.colorAccent));
        pDialog.setTitleText("لطفا صبر کنید");
        pDialog.setCancelable(false);
        pDialog.show();
        // readUrl runs off the main thread, and onPostExecute then runs on the main thread, so the
        // UI calls there are allowed.
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... voids) {
                return Webservice.readUrl("done", parameters);
            }

            @Override
            protected void onPostExecute(String result) {
                // Only the reply "1" means the server recorded the service as done.
                if (!result.equals("1")) {
                    pDialog.dismiss();
                    Toast.makeText(SignatureActivity.this, "مشکل در ثبت", Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(SignatureActivity.this, "انجام سرویس اطلاع داده شد", Toast.LENGTH_SHORT).show();
                // Clears the in-service flag before the upload and location steps, so it stays
                // cleared even if setReady later fails.
                G.preferences.edit().putBoolean("in_service", false).apply();
                G.GPSTrack(true);

                // Uploads the file written by the save click. It runs on its own and does not hold
                // the dialog.
                new UploadTask().execute(photo.getPath());
                // The dialog stays up while GPS looks for a fix and calls setReady.
                GPS();
            }
        }.execute();
    }
    /**
     * Sends the current position. On the reply "1" it stores ready = true, closes the dialog with
     * animation and replaces the task's activities with the map screen.
     */
    public void setReady(final ArrayList<NameValuePair> parameters) {
        new AsyncTask<Object, Object, String>() {
            @Override
            protected String doInBackground(Object... voids) {
                return Webservice.readUrl("setReady", parameters);
            }

            @Override
            protected void onPostExecute(String result) {
                // Only the reply "1" means the server recorded this position.
                if (!result.equals("1")) {
                    pDialog.dismiss();
                    Toast.makeText(SignatureActivity.this, "مشکل در ثبت", Toast.LENGTH_SHORT).show();
                    return;
                }
                G.preferences.edit().putBoolean("ready", true).apply();
                pDialog.dismissWithAnimation();
                Toast.makeText(G.context, "سرویس دهی شما در این موقعیت اعلام شد", Toast.LENGTH_SHORT).show();
                G.GPSTrack(true);
                // finishAffinity closes this activity and those below it in the task, so back from
                // the map screen does not return here.
                finishAffinity();

                Intent intent = new Intent(SignatureActivity.this, GMapActivity.class);
                startActivity(intent);

            }
        }.execute();
    }

    /**
     * Reads a location from a new GPSTracker on each call. The retry Handler binds to the calling
     * thread's looper, which is the main thread when GPS is called from onPostExecute.
     */
    public void GPS() {
        GPSTracker gpsTracker = new GPSTracker(G.context);
        if (gpsTracker.canGetLocation()) {
            double latitude = gpsTracker.getLatitude();
            double longitude = gpsTracker.getLongitude();
            // A zero on either axis counts as no fix yet. The retry below repeats every 1000 ms
            // until a fix comes or this screen is destroyed.
            if (longitude != 0 && latitude != 0) {

                ArrayList<NameValuePair> parameters = new ArrayList<>();
                parameters.add(new BasicNameValuePair("id", "" + G.preferences.getString("ID", "")));
                parameters.add(new BasicNameValuePair("lat", "" + latitude));
                parameters.add(new BasicNameValuePair("lon", "" + longitude));

                // Losing the connection here ends the flow with the dialog closed, even though the
                // done call already succeeded.
                if(isOnline())setReady(parameters);
                else {
                    pDialog.dismiss();
                    G.toast("اینترنت متصل نیست");
                }

            } else {
                // No fix yet; retry in a second
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) GPS();
                    }
                }, 1 * 1000);
            }
        } else {
            // If the location service was turned off after the click, the flow also ends here with
            // the dialog closed.
            pDialog.dismiss();
            Toast.makeText(G.context, "GPS فعال نیست", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Stricter than isOnline: the network must be both available and fully connected.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnected();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled, and a denial only shows a toast. Later saves
        // may then fail with an IOException and show the save error.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if(grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(G.context, "Cannot write images to external storage", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    // Method to save an bitmap to a file
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        // JPEG has no alpha channel, so the signature is drawn over a white fill to turn
        // transparent areas white. The quality is 80 on a 0 to 100 scale.
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }
    public File getAlbumStorageDir() {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), ".Signature");
        // mkdirs also returns false when the folder already exists, so this log line appears on
        // every save after the first and does not by itself mean failure.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }
    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The same ID gives the same file name, so saving again overwrites the earlier
            // signature.
            photo = new File(getAlbumStorageDir(), "Service_" + ID + ".jpg");
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void scanMediaFile(File photo) {
        // Tells the media scanner about the new file so gallery apps can index it.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        G.context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Static so any activity can call it. It asks only when the permission is missing and returns
     * before the user answers.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
}
