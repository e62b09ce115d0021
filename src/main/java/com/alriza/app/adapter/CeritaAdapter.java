/*
 * Binds each Cerita in the given list to an item_cerita row showing title and synopsis, and passes
 * row taps to the listener along with the tapped Cerita. The list is held by reference, so the
 * owner changes it in place and then calls notifyDataSetChanged.
 */
package com.alriza.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alriza.app.R;
import com.alriza.app.model.Cerita;

import java.util.ArrayList;

public class CeritaAdapter extends RecyclerView.Adapter<CeritaAdapter.CeritaViewHolder> {

    private ArrayList<Cerita> ceritaList;
    private OnCeritaClickListener listener;

    public interface OnCeritaClickListener {
        void onCeritaClick(Cerita cerita);
    }

    public CeritaAdapter(ArrayList<Cerita> ceritaList, OnCeritaClickListener listener) {
        this.ceritaList = ceritaList;
        this.listener = listener;
    }

    @NonNull
    @Override
    public CeritaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cerita, parent, false);
        return new CeritaViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CeritaViewHolder holder, int position) {
        // The click lambda captures the Cerita bound here, so a recycled row gets a fresh listener
        // on each bind; a null listener makes taps do nothing.
        Cerita cerita = ceritaList.get(position);
        holder.tvJudul.setText(cerita.getJudul());
        holder.tvSinopsis.setText(cerita.getSinopsis());
        
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onCeritaClick(cerita);
        });
    }

    @Override
    public int getItemCount() {
        // The size is read from the shared list each time, so it reflects the owner's latest clear
        // and refill.
        return ceritaList.size();
    }

    static class CeritaViewHolder extends RecyclerView.ViewHolder {
        TextView tvJudul, tvSinopsis;

        CeritaViewHolder(@NonNull View itemView) {
            super(itemView);
            tvJudul = itemView.findViewById(R.id.tvJudul);
            tvSinopsis = itemView.findViewById(R.id.tvSinopsis);
        }
    }
}
