/*
 * Posts a notification for an intent and plays the default notification sound on request. The
 * intent's "id" extra, read as an int, is both the PendingIntent request code and the notification
 * number, so a second push for the same id replaces the first and updates its pending intent. The
 * timestamp text becomes the shown time, falling back to now. An optional image URL is fetched,
 * and if it decodes, the big-text style is swapped for a big picture.
 */
package com.app.aza.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.app.aza.R;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Posts the app's push notifications and plays their sound. A notification's number is the request id
 * in its intent, so that RequestActivity can take it away once the request is shown.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "aza_requests";
    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(title, message, timeStamp, intent, null);
    }

    /** With an image that can be had, the notification shows it as a big picture; else the text alone. */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification needs an existing channel; creating it on every call is
        // allowed and makes sure it exists before notify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "درخواست ها", NotificationManager.IMPORTANCE_HIGH));
        // A missing or non-numeric id gives 0, so all such notifications share number 0 and
        // replace each other.
        int id = number(intent.getStringExtra("id"));
        // Distinct request codes keep each request's PendingIntent separate; FLAG_UPDATE_CURRENT
        // swaps in the new intent's extras when the code repeats.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.care1)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setWhen(time(timeStamp))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // The download runs on the calling thread, so this call blocks until the image is read or
        // fails.
        Bitmap picture = imageUrl == null ? null : bitmap(imageUrl);
        // This style replaces the big-text style set above, with the message moved into the
        // summary line.
        if (picture != null)
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        manager.notify(id, builder.build());
    }

    public void playNotificationSound() {
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can answer null, for instance when no default sound can be had, so play is
        // skipped.
        if (ringtone != null) ringtone.play();
    }

    /**
     * "42" gives 42, while null, "", "abc" or a value past int range such as "99999999999" gives
     * 0.
     */
    private static int number(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads a "yyyy-MM-dd HH:mm:ss" text in the device's default time zone; null or any other form
     * is caught and the current time is used.
     */
    private static long time(String timeStamp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(timeStamp).getTime();
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }

    /**
     * A bad URL or failed read gives null, and decodeStream also gives null for data that is not
     * an image, so the caller keeps the text style.
     */
    private static Bitmap bitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
