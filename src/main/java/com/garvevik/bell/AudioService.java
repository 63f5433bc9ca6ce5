/*
 * Plays one playlist's tracks with a single MediaPlayer that is created on first use and reset
 * between tracks. onStartCommand routes each action to play, pause, stop, previous or next.
 * startTrack sets the data source and prepares asynchronously; onPrepared then starts playback.
 * Every state change goes through setState, which broadcasts it. onCompletion applies the repeat
 * mode, and any error goes through fail, which stops and broadcasts the message. A client must
 * hand over a playlist with setPlaylist before PLAY has any effect.
 */
package com.garvevik.bell;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * A started and bound service that plays the tracks of one playlist with a MediaPlayer. Subclasses
 * name the actions it answers to. Every change is broadcast to the screens: the state, the
 * position, the track, the now-playing text and errors.
 */
public abstract class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener {

    /**
     * The player holds a started or paused track only in PLAYING and PAUSED, so getProgress and
     * resetProgress query it only then.
     */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    private State state = State.STOPPED;
    private Playlist playlist;
    private RepeatMode repeatMode = RepeatMode.OFF;  // used only while there is no playlist
    private MediaPlayer player;
    private AudioItem playerItem;  // the track loaded into the player, null when stopped
    private boolean preparing;  // while true, PLAY is ignored
    private int playerType = 1;  // as sent in the clients' PLAYER_TYPE extra

    public abstract String getPlayAction();
    public abstract String getPauseAction();
    public abstract String getStopAction();
    public abstract String getPreviousAction();
    public abstract String getNextAction();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // A request without the extra keeps the previous value; every state broadcast echoes it.
        playerType = intent.getIntExtra("com.garvevik.bell.extra.PLAYER_TYPE", playerType);
        if (getPlayAction().equals(action)) {
            // preparing is set by startTrack and cleared by onPrepared, stop and setPreparing. A
            // PLAY during that time is dropped instead of restarting the prepare.
            if (!preparing) {
                // -1 when the extra is absent, which makes play fall back to the current or the
                // first track.
                play(intent.getIntExtra("com.garvevik.bell.extra.TRACK_INDEX", -1));
            }
        }
        else if (getPauseAction().equals(action)) {
            pause();
        }
        else if (getStopAction().equals(action)) {
            stop();
        }
        else if (getPreviousAction().equals(action)) {
            // When the playlist cannot move, the player is left as it was.
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack();
            }
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.moveToNext(AdvanceReason.MANUAL)) {
                startTrack();
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver the request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Releasing frees the player's native resources.
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPreparing(boolean preparing) {
        this.preparing = preparing;
    }

    public AudioItem getCurrentItem() {
        return (playlist == null ? null : playlist.getCurrentItem());
    }

    public boolean hasCurrentTrack() {
        return getCurrentItem() != null;
    }

    public String getNowPlayingText() {
        final AudioItem item = getCurrentItem();
        return (item != null && item.getTitle() != null
                ? item.getTitle() : getString(R.string.no_track));
    }

    /**
     * The position in milliseconds in the loaded track; 0 when stopped or preparing.
     */
    public int getProgress() {
        return (state == State.PLAYING || state == State.PAUSED
                ? player.getCurrentPosition() : 0);
    }

    public void resetProgress() {
        if (state == State.PLAYING || state == State.PAUSED) {
            player.seekTo(0);
        }
        broadcastPosition(0);
    }

    public RepeatMode getRepeatMode() {
        // Once a playlist is set, it owns the repeat mode; a mode stored in the field earlier is
        // not copied into it.
        return (playlist == null ? repeatMode : playlist.getRepeatMode());
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist == null) {
            repeatMode = mode;
        }
        else {
            playlist.setRepeatMode(mode);
        }
    }

    public ShuffleMode getShuffleMode() {
        return (playlist == null ? ShuffleMode.SEQUENTIAL : playlist.getShuffleMode());
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    /**
     * A track being prepared counts as playing: it starts as soon as it is ready.
     */
    public boolean isPlaying() {
        // PREPARING counts as playing because onPrepared starts the track as soon as it is ready.
        return state == State.PLAYING || state == State.PREPARING;
    }

    public void updateState() {
        final Intent intent = new Intent("com.garvevik.bell.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.STATE", state.name());
        intent.putExtra("com.garvevik.bell.extra.PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    /**
     * Plays the track at the index, else the current track, else the first. The paused track
     * resumes where it was.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: in a 3-track playlist, PLAY with index -1 picks the current index if it is
            // valid, else track 0.
            index = (playlist.isValidIndex(playlist.getCurrentIndex())
                     ? playlist.getCurrentIndex() : 0);
        }
        // Resuming applies only when the requested track has the same uri and title as the loaded
        // one. Paused on track 1, PLAY with index 1 resumes at the paused position, while PLAY
        // with index 2 loads track 2 from the start.
        if (state == State.PAUSED && AudioItem.isSame(playerItem, playlist.getItem(index))) {
            player.start();
            setState(State.PLAYING);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Loads the playlist's current track into the player and prepares it; onPrepared starts it.
     */
    private void startTrack() {
        // The listeners are registered once. Later tracks reset the player to its idle state,
        // where setDataSource is accepted again.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        else {
            player.reset();
        }
        playerItem = playlist.getCurrentItem();
        // Both broadcasts go out before the source is set, so screens show the new track even when
        // loading it fails.
        sendAction("com.garvevik.bell.broadcast.TRACK_CHANGED");
        sendAction("com.garvevik.bell.broadcast.NOW_PLAYING_TEXT_CHANGED");
        try {
            if (playerItem.isAsset()) {
                // For example, folder "bells" and uri "a.mp3" open the asset "bells/a.mp3". The
                // descriptor is closed once setDataSource has returned.
                try (AssetFileDescriptor fd =
                         getAssets().openFd(playlist.getFolder() + "/" + playerItem.getUri())) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                                         fd.getLength());
                }
            }
            else {
                player.setDataSource(playerItem.getUri());
            }
            // prepareAsync returns at once, and onPrepared is called later.
            player.prepareAsync();
        }
        catch (Exception e) {
            fail(e.getMessage());
            return;
        }
        // preparing and PREPARING are set only after prepareAsync was accepted; a failure above
        // has already stopped the service.
        preparing = true;
        setState(State.PREPARING);
    }

    private void pause() {
        // Only a playing track pauses. A PAUSE during PREPARING is ignored, and the track still
        // starts when it is ready.
        if (state == State.PLAYING) {
            player.pause();
            setState(State.PAUSED);
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        if (player != null) {
            // The player is reset rather than released, so the next track reuses it.
            player.reset();
        }
        playerItem = null;
        preparing = false;
        setState(State.STOPPED);
        broadcastPosition(0);
    }

    /**
     * Stops and tells the screens why the track cannot play.
     */
    private void fail(String message) {
        final Intent intent = new Intent("com.garvevik.bell.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The fallback message reads playerItem before stop clears it.
        intent.putExtra("com.garvevik.bell.extra.ERROR_MESSAGE",
                        (message != null ? message : "Cannot play " + playerItem.getUri()));
        stop();
        // Screens get STOPPED and position 0 before the error message.
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        mp.start();
        setState(State.PLAYING);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        final RepeatMode mode = getRepeatMode();
        if (mode == RepeatMode.ONE_TRACK) {
            // start on a completed player begins the track again from its start; the state stays
            // PLAYING, so nothing is broadcast.
            mp.start();
        }
        else if (mode == RepeatMode.ALL_TRACKS && playlist != null
                 && playlist.moveToNext(AdvanceReason.MANUAL)) {
            startTrack();
        }
        else {
            // Repeat off, or a playlist that cannot move to the next track, ends playback.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(null);
        // Returning true marks the error as handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        // Each call broadcasts, even when the state has not changed.
        updateState();
    }

    private void broadcastPosition(int position) {
        final Intent intent = new Intent("com.garvevik.bell.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garvevik.bell.extra.SEEK_POSITION", position);
        sendBroadcast(intent);
    }

    private void sendAction(String action) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
