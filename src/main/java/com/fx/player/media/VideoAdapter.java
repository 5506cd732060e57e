/*
 * Binds VideoItem rows into item_video views. filter rebuilds the shown list from the full one,
 * and then onBindViewHolder formats each duration and routes taps to clickListener. context and
 * clickListener are public fields that must be set before the adapter is attached.
 */
package com.fx.player.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import callbacks.CallbackTask;

/**
 * The device's videos, one row each: name and duration. videos is the shown list, allVideos the
 * whole one that the search filters. A tap goes to clickListener.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {
    public Context context;
    public ArrayList<VideoItem> videos;
    public ArrayList<VideoItem> allVideos;
    public CallbackTask clickListener;

    /** Shows the videos whose name contains the query, ignoring case; an empty query shows all. */
    public void filter(String query) {
        String needle = query == null ? "" : query.toLowerCase(Locale.ROOT);
        // videos and allVideos must be separate list objects; if they were the same list, clear
        // would empty both and nothing would be added back.
        videos.clear();
        for (VideoItem video : allVideos) {
            // The query is not trimmed, so a single space matches only names that contain a space;
            // videos with a null name appear only for an empty query.
            if (needle.isEmpty() || (video.name != null && video.name.toLowerCase(Locale.ROOT).contains(needle))) {
                videos.add(video);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_video, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        VideoItem video = videos.get(position);
        holder.name.setText(video.name);
        // Milliseconds are truncated to whole seconds, so 3725000 gives 3725 and is shown as
        // "1:02:05", while 125900 gives 125 and is shown as "2:05".
        long seconds = video.duration / 1000;
        holder.duration.setText(seconds >= 3600
                ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
        // The listener captures the bound item, so a rebound holder reports its new video.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(video));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView duration;

        public ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.video_name);
            duration = itemView.findViewById(R.id.video_duration);
        }
    }
}
