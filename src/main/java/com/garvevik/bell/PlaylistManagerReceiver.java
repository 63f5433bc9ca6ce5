/*
 * Applies playlist manager results to Audio75010. A loaded or expanded playlist is taken from the
 * manager's static slot, given the activity's repeat and shuffle modes, synced into the audio
 * service and bound to the list; a loaded one is also saved again at once. A failed load falls
 * back to expansion, and an expansion error only stops the refresh spinner. Saves need no action.
 */
package com.garvevik.bell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlaylistManagerReceiver
    extends BroadcastReceiver
{

    final Audio75010 activity;

    public PlaylistManagerReceiver(Audio75010 act)
    {
        activity = act;
    }

    @Override public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        if ("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so the source check compares the
            // service's playlist with the previous one. It stays true when the service has no
            // playlist or the same source, and a true value means audioService is non-null for the
            // later calls.
            boolean needServiceReset = true;
            if (activity.audioService == null
                || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().hasSameSource(activity.playlist))) {
                needServiceReset = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist pl = Audio75010_PlaylistManager.getPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Preserve previous playlist's track and progress but
                // maybe in a new position.
                activity.syncServicePlaylist(activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                activity.savePlaylist();
                if (needServiceReset) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }
            }
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // Playlist could not be loaded, so expand.
            activity.expandPlaylist();
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as for a load, taken against the playlist being replaced.
            boolean needServiceReset = true;
            if (activity.audioService == null
                || (activity.audioService.getPlaylist() != null
                    && !activity.audioService.getPlaylist().hasSameSource(activity.playlist))) {
                needServiceReset = false;
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            ShuffleMode shuffleMode = activity.getShuffleMode();
            Playlist pl = Audio75010_PlaylistManager.getPlaylist();
            if (pl != null) {
                activity.playlist = pl;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setShuffleMode(shuffleMode);
                // Preserve previous playlist's track and progress but
                // maybe in a new position.
                activity.syncServicePlaylist(activity.playlist);
                activity.bindPlaylistToList(activity.getListView());
                if (needServiceReset) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.updateState();
                }
            }
            // Runs whether or not the manager had a playlist, so the spinner started by
            // expandPlaylist stops either way.
            activity.hideRefreshProgress();
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            // Nothing to do.
        }
        else if ("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String message =
                intent.getStringExtra("com.garvevik.bell.PlaylistManager.extra.STATUS");
            if (message != null) {
                // valueOf throws IllegalArgumentException for a status name that isn't a
                // PlaylistStatus.
                PlaylistStatus status = PlaylistStatus.valueOf(message);
                switch (status) {
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                default:
                    break;
                }
            }
        }
    }

}
