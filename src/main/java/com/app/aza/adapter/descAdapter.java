/*
 * RecyclerView adapter over desc trips. onBindViewHolder fills the date, origin, destination and
 * price, and converts the price's digits to Persian digits. It loads a static road map of the trip
 * into the image with Picasso, with one marker at each end. Tapping the details view opens
 * RequestActivity with the trip id.
 */
package com.app.aza.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.aza.Model.desc;
import com.app.aza.R;
import com.app.aza.activity.RequestActivity;
import com.app.aza.app.G;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class descAdapter extends RecyclerView.Adapter<descAdapter.descViewHolder> {

    /**
     * Holds the caller's list, not a copy, so rows appended there show after a notify call.
     */
    List<desc> descs ;

    public descAdapter(List<desc> descs) {
        this.descs = descs;
    }

    @Override
    public descViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with the parent's context and not attached, because RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.res, viewGroup, false);
        return new descViewHolder(view);
    }

    @Override
    public void onBindViewHolder(descViewHolder descViewHolder, final int i) {

        // The click uses the position captured at bind time and sends the id as a string extra.
        descViewHolder.jozeat_safar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(G.context, RequestActivity.class);
                intent.putExtra("id",descs.get(i).getId()+"");
                G.context.startActivity(intent);
            }
        });


        // Each "-" in the date becomes "/", so "12-3" is shown as "12/3".
        descViewHolder.date.setText("تاریخ: " + descs.get(i).getDate().replace("-","/"));

        descViewHolder.mabda.setText("مبدا: " + descs.get(i).getMabda());
        descViewHolder.maghsad.setText("مقصد: " + descs.get(i).getMaghsad());
        // textNum drops every character it does not map, so it runs over the price alone.
        descViewHolder.price.setText("هزینه: " + textNum(descs.get(i).getPrice()) + " تومان ");
        // The map is centered on the first point at zoom 13 and 600x300. It has a pinmark1 icon
        // from G.domain on the first point and a pinmark2 icon on the second. %7C is the
        // URL-encoded "|" that separates each marker's style from its location.
        Picasso
                .get()
                .load("https://maps.googleapis.com/maps/api/staticmap?center="
                        + descs.get(i).getLat1()
                        + ","
                        + descs.get(i).getLon1()
                        + "&zoom=13&scale=1&size=600x300&maptype=roadmap&format=png&visual_refresh=true&markers=icon:"
                        + G.domain
                        + "/image/pinmark1.png%7Cshadow:true%7C"
                        + descs.get(i).getLat1()
                        + ","
                        + descs.get(i).getLon1()
                        + "&markers=icon:"
                        + G.domain
                        + "/image/pinmark2.png%7Cshadow:true%7C"
                        + descs.get(i).getLat2()
                        + ","
                        + descs.get(i).getLon2()
                )

                .into(descViewHolder.imageView, new Callback() {
                    // Both callbacks are empty; on failure the image view keeps whatever it showed
                    // before.
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

    }

    @Override
    public int getItemCount() {
        // Reads the size at each call, so rows added to the shared list count once the adapter is
        // notified.
        return descs.size();
    }

    public class descViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView date , mabda , maghsad , price, jozeat_safar ;

        public descViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.imageView);
            jozeat_safar = itemView.findViewById(R.id.jozeat_safar);
            date = itemView.findViewById(R.id.date);
            mabda = itemView.findViewById(R.id.mabda);
            maghsad = itemView.findViewById(R.id.maghsad);
            price = itemView.findViewById(R.id.price);

        }
    }

    /**
     * The output keeps only the characters adadText maps.
     */
    private String textNum(String text) {
        // Each character is mapped on its own: "12,500" gives "۱۲۵۰۰", since the comma maps to "".
        StringBuilder persian = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            persian.append(adadText(text.charAt(i) + ""));
        }
        return persian.toString();
    }

    private String adadText(String ad) {
        // ASCII digits become the matching Persian digits, "-" and ":" pass through unchanged, and
        // every other character becomes "", so "12.5" yields "۱۲۵".
        switch (ad) {
            case "0":
                ad = "۰";
                break;
            case "1":
                ad = "۱";
                break;
            case "2":
                ad = "۲";
                break;
            case "3":
                ad = "۳";
                break;
            case "4":
                ad = "۴";
                break;
            case "5":
                ad = "۵";
                break;
            case "6":
                ad = "۶";
                break;
            case "7":
                ad = "۷";
                break;
            case "8":
                ad = "۸";
                break;
            case "9":
                ad = "۹";
                break;
            case "-":
                ad = "-";
                break;
            case ":":
                ad = ":";
                break;
            default:
                ad = "";
                break;
        }
        return ad;
    }


}
