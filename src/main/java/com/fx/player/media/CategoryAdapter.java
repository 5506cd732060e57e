/*
 * A RecyclerView adapter that shows saved QrEntry items, one name-and-link row each, and passes a
 * tapped entry to clickListener. items has no type parameter; any element that is not a QrEntry
 * fails the cast when its row is bound.
 */
package com.fx.player.media;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/** The saved links, one row each: name and link. A tap goes to clickListener. */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {
    /**
     * Must be set before the adapter is attached, since getItemCount reads its size.
     */
    public ArrayList items;
    /**
     * Needed only when a row is tapped, because the lambda reads the field at tap time.
     */
    public CategoryCallback clickListener;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_saved_entry, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        QrEntry entry = (QrEntry) items.get(position);
        holder.name.setText(entry.name);
        holder.url.setText(entry.url);
        // The listener is set again on each bind, replacing the one left from the holder's
        // previous entry.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(entry));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView url;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.entry_name);
            url = itemView.findViewById(R.id.entry_url);
        }
    }
}
