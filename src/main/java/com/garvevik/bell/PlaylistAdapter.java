package com.garvevik.bell;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows one row a track, with a play indicator on the row that the audio service is playing.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final Audio75010 activity;
    private Playlist playlist;

    public PlaylistAdapter(Audio75010 activity, Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The rows are redrawn at once for the new list.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (playlist == null ? 0 : playlist.size());
    }

    @Override
    public Object getItem(int position) {
        return (playlist == null ? null : playlist.getItem(position));
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView)convertView;
        if (row == null) {
            row = (TextView)LayoutInflater.from(activity)
                .inflate(android.R.layout.simple_list_item_1, parent, false);
            // The color is set only when a row is inflated, because recycled rows keep it.
            row.setTextColor(Color.WHITE);
        }
        row.setText(playlist.getItem(position).getTitle());
        // isPlayingPlaylist is checked first, and audioService is used only when that check
        // passes.
        final boolean playing =
            activity.isPlayingPlaylist()
            && activity.audioService.isPlaying()
            && activity.audioService.getPlaylist().isCurrentIndex(position);
        // A resource of 0 clears the icon. It is set on every call because a recycled row may
        // carry another row's icon.
        row.setCompoundDrawablesWithIntrinsicBounds(
            playing ? android.R.drawable.ic_media_play : 0, 0, 0, 0
        );
        return row;
    }
}
