/*
 * RecyclerView adapter over a list of mosafer items that inflates moshtari_list_row for each row.
 * Binding sets nothing and the holder looks up no views, so every row shows the layout as
 * inflated.
 */
package com.app.aza.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.aza.Model.mosafer;
import com.app.aza.R;

import java.util.List;

public class mosaferAdapter extends RecyclerView.Adapter<mosaferAdapter.mosaferViewHolder> {
    /**
     * Held by reference; getItemCount reads its size at each call.
     */
    List<mosafer> mosafers;

    public mosaferAdapter(List<mosafer> mosafers) {
        this.mosafers=mosafers;
    }

    @Override
    public mosaferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Not attached to the parent, because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.moshtari_list_row, parent, false);

        return new mosaferViewHolder(v);

    }

    @Override
    public int getItemCount() {
        return mosafers.size();
    }

    @Override
    public void onBindViewHolder(mosaferViewHolder holder, int i) {

    }

    public class mosaferViewHolder extends RecyclerView.ViewHolder{
        TextView Title,Qeymat;
        public mosaferViewHolder(View itemView) {

            super(itemView);
        }

    }
}
