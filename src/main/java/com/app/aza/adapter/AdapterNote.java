/*
 * Shows StructTask rows in the adapter_notes layout for a ListView. getView reuses recycled row
 * views through a ViewHolder kept in the view tag. fill sets the names, the vehicle icon and the
 * state text, and attaches a click that opens RequestActivity with the task's id.
 */
package com.app.aza.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.aza.R;
import com.app.aza.activity.RequestActivity;
import com.app.aza.app.G;
import com.app.aza.struct.StructTask;

import java.util.ArrayList;

public class AdapterNote extends ArrayAdapter<StructTask> {
    public AdapterNote(ArrayList<StructTask> list) {
        // Uses G.context, so it must be set before construction; the list passed in becomes the
        // adapter's backing list.
        super(G.context, R.layout.adapter_notes, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StructTask item = getItem(position);

        ViewHolder holder;
        // A view is inflated only when none can be reused; its holder rides in the tag so the
        // findViewById lookups run once per view.
        if (convertView == null) {
            convertView = G.inflater.inflate(R.layout.adapter_notes, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // fill runs on every call, so a reused view gets the current item's values.
        holder.fill(item);

        return convertView;

    }

    private static class ViewHolder {

        ViewGroup layoutRoot;
        TextView name1, name2 , state;
        ImageView kindvehicle;

        ViewHolder(View view) {

            name1 = view.findViewById(R.id.name1);
            name2 = view.findViewById(R.id.name2);
            kindvehicle= view.findViewById(R.id.img);
            state = view.findViewById(R.id.state);

            layoutRoot = view.findViewById(R.id.root);
        }

        void fill(final StructTask item) {
            // The real second name is shown only when it has more than one character; an empty or
            // one-character name shows the "  ...  " placeholder.
            if (item.nam2.length() > 1) {
                name2.setText(item.nam2);
            } else {
                name2.setText("  ...  ");
            }



            // Only the codes "1", "2" and "3" set name1 and the icon; any other code leaves both
            // as they were.
            switch (item.kind_vehicle) {
                case "1":
                    name1.setText("پرستار تخصصی");
                    kindvehicle.setImageResource(R.drawable.care1);

                    break;
                case "2":
                    name1.setText("پرستار مراقبتی");
                    kindvehicle.setImageResource(R.drawable.professional1);

                    break;
                case "3":
                    name1.setText("ماما");
                    kindvehicle.setImageResource(R.drawable.midwife1);

                    break;
            }
                            // The state text shows the task id.
                            state.setText(item.id + "");



             // The listener is set again on every fill, so a tap opens the request for the item
             // bound now; the id goes as the "id" extra.
             layoutRoot.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View v) {
                                 Intent intent = new Intent(G.context, RequestActivity.class);
                                 intent.putExtra("id", item.id);
                                 G.context.startActivity(intent);
                             }
                         });


        }
    }


}
