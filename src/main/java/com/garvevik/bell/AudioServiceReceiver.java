/*
 * Relays audio service broadcasts to Audio75010, acting only while the activity's playlist is the
 * one the service plays. State changes redraw the list rows, position changes move the seek bar
 * and current-time label, and errors replace the track title; now-playing and track-change
 * broadcasts are ignored. The activity registers it in onStart and unregisters it in onStop.
 */
package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class AudioServiceReceiver
    extends BroadcastReceiver
{

    final Audio75010 activity;

    public AudioServiceReceiver(Audio75010 act)
    {
        activity = act;
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        // Broadcasts about another playlist's playback are dropped, so this list isn't changed by
        // them.
        if (activity.isPlayingPlaylist()) {
            if ("com.garvevik.bell.broadcast.STATE_CHANGED".equals(action)) {
                final BaseAdapter adapter =
                    (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.garvevik.bell.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop, and then the position is ignored; a missing
                // position extra reads as 0, and the time label is looked up once and cached on
                // the activity.
                if (activity.seekBar != null) {
                    final int seekPos =
                        intent.getIntExtra(
                            "com.garvevik.bell.extra.SEEK_POSITION",
                            0
                        );
                    activity.seekBar.setProgress(seekPos);
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView =
                            (TextView)activity.findViewById(R.id.time_current);
                    }
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(
                            TimeFormatter.formatTime(seekPos)
                        );
                    }
                }
            }
            else if ("com.garvevik.bell.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.garvevik.bell.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            }
            else if ("com.garvevik.bell.broadcast.ERROR".equals(action)) {
                final String message =
                    intent.getStringExtra("com.garvevik.bell.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

}
