/*
 * Shows one audio playlist as a list, drives playback through a bound audio service and offers
 * per-track actions: ringtone, notification and alarm sounds, sharing, caching and track info. The
 * playlist is built directly in onCreate or, when expandable, loaded or expanded by
 * Audio75010_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which calls
 * syncServicePlaylist and bindPlaylistToList here. onStart binds the audio and cache services and
 * registers three receivers; onStop saves, unbinds and unregisters them. Dialog 3 starts a
 * metadata task for the chosen item, and dialog 2 renders the trackInfo fields that setTrackInfo
 * fills. Dialog and list state survive recreation through onSaveInstanceState and onCreate.
 */
package com.garvevik.bell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio75010 extends SherlockListActivity
    implements View.OnClickListener
{

    private static boolean isDebug = true;

    /**
     * Static, so one instance serves every Audio75010; onCreate asks it for the "list" screen
     * title shown in the action bar.
     */
    private static ScreenNameProvider screenNames = new ScreenNameProvider();

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private RefreshTask loadTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset, and both skip that work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while the
     * dialog shows, and restored in onCreate with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * Text for the track info dialog sections; setTrackInfo fills them, they are saved and
     * restored with the instance state, and a null or empty value hides the matching section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; set before showDialog(3) and cleared by loadTrackInfo, a
     * failed asset open and onDestroy. A non-null value restored in onCreate marks a fetch in
     * progress and forces a playlist reload with max age 0.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Metadata task for gettingTrackInfoItem, kept so onDestroy can cancel it; loadTrackInfo and
     * the asset failure path clear it.
     */
    TrackInfoTask infoTask;

    /**
     * Volatile, so reads see the latest write from any thread; saved and restored with the
     * instance state. isNewStatusText compares a live stream's URI against it to decide whether to
     * fetch metadata.
     */
    volatile String lastBad7Html;

    /**
     * Result of Playlist.isExpandable; when true the playlist comes from the manager, onRestart
     * reloads or re-expands it and onStop saves it.
     */
    private boolean playlistIsExpandable;

    /**
     * Request to start track 0 once the playlist is bound; bindPlaylistToList consumes and clears
     * it, and onCreate resets it.
     */
    boolean startPlaybackPending;

    /**
     * True between onRetainNonConfigurationInstance and the next onPause; while set, onDestroy and
     * onUserLeaveHint leave playback running because the activity is being recreated for a
     * configuration change.
     */
    private boolean retainingInstance;

    /**
     * List scroll state from onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then dropped.
     */
    private Parcelable listState;

    /**
     * Refresh action item, null until onCreateOptionsMenu keeps it; progressWhenActionReady
     * records a spinner request made before the item existed, and needRefreshAction decides
     * whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenActionReady;
    private boolean needRefreshAction;

    /**
     * Restored from the saved state; gates filling dialog 2 and saving its scroll offset, and when
     * true on restore forces a playlist reload with max age 0.
     */
    boolean showingTrackInfo;

    /**
     * Added to adapter positions to turn them into playlist indices in list clicks and the context
     * menu.
     */
    private int listOffset;

    /**
     * Current playlist, null until built in onCreate or delivered by PlaylistManagerReceiver;
     * handlers that need it show error_no_playlist or do nothing while it is null.
     */
    Playlist playlist;
    CacheStore pendingLoad;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Updated by AudioServiceReceiver on POSITION_CHANGED; seekBar is cleared in onStop, and
     * currentTimeView is looked up lazily by that receiver.
     */
    SeekBar seekBar;
    TextView currentTimeView;

    /**
     * Cached lookup of the title view; cleared after playTrackAt and in onStop so setTrackTitle
     * looks it up again.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can save it and onCreate reapply it.
     */
    private String statusText;

    /**
     * Bound audio service, cleared in onDestroy; the methods here check it for null before use.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean playbackRequested;
    /**
     * Bound cache service, cleared in onStop after unbinding; while null, the cache actions in the
     * context menu start AudioCacheService with an intent instead.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means unset; onCreate replaces it with ShareHelper's default, and it selects the action
     * bar style and the app title used for sharing.
     */
    int currentListIndex = -1;

    /**
     * Each flag gates both adding its context menu entry and acting on the chosen entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Chooses between wiring the share action provider and removing the share item from the
     * options menu.
     */
    private boolean shareActionEnabled = true;

    boolean autoPlayPending = false;

    /**
     * Created on the thread that constructs the activity, so posted runnables run on that thread's
     * looper.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate; onPause stops playback only when the rotation is
     * still the same, so a pause caused by rotating the device keeps playing.
     */
    private int lastRotation = -1;

    /**
     * Both connections are handed this activity; audioConnection is bound in onStart and
     * playTrackAt, secondaryConnection to AudioCacheService in every onStart.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection secondaryConnection = new SoundboardServiceConnection(this);

    private AudioItemLoader audioItemLoader =
        new AudioItemLoader(new PlaylistLoaderCallback(this));

    Runnable refreshRunnable = new RefreshRunnable(this);

    /**
     * Reused by setRepeatMode so each new message replaces the shown text instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * connected guards unbinding in onStop; serviceStarted marks that a bind was requested, so
     * onStart and playTrackAt don't bind again before connected turns true. onStop resets both
     * after unbinding.
     */
    boolean connected = false;
    private boolean serviceStarted = false;

    /**
     * Builds the share text for one item: the title with artist, album and year in brackets,
     * followed by the URI when the item shares it; without a title only the URI is used. Example:
     * title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". A null item,
     * or one with neither title nor URI, yields listening_to formatted with an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String streamTitle = "";

        if (audioItem != null) {
            final String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                final boolean hasArtist =
                    (artist != null && artist.length() > 0);
                final boolean hasAlbum =
                    (album != null && album.length() > 0);
                final boolean hasYear =
                    (year != null && year.length() > 0);
                final boolean hasExtras =
                    (hasArtist || hasAlbum || hasYear);
                // Present extras are joined with ", " in the order artist, album, year, so an
                // album alone gives "Song (Album)".
                if (hasExtras) {
                    streamTitle = title + " (";
                    if (hasArtist) {
                        streamTitle += artist;
                        if (hasAlbum) {
                            streamTitle += ", " + album;
                        }
                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        streamTitle += album;
                        if (hasYear) {
                            streamTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        streamTitle += year;
                    }
                    streamTitle += ")";
                }
                else {
                    streamTitle = title;
                }
                // Reached only with a non-empty title, so streamTitle already has text and the URI
                // follows after a space.
                if (audioItem.isUriShared()) {
                    if (streamTitle.length() > 0) {
                        streamTitle += " ";
                    }
                    streamTitle += audioItem.getUri();
                }
            }
            else {
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    streamTitle = uri;
                }
            }
        }

        return getString(R.string.listening_to, streamTitle);
    }

    // Fills the track info fields from the stream metadata.
    void setTrackInfo(AudioItem item, StreamMetadata meta)
    {
        // The none() value is compared by reference. With real metadata the stream title follows
        // the item title after a blank line, and the shoutcast text lists status, listener counts
        // and bitrate on separate lines; a status of 0 reads as offline, any other value as
        // online.
        if (meta != null && meta != StreamMetadata.none()) {
            final String newline = System.getProperty("line.separator");
            if (meta.getStreamTitle().length() > 0) {
                trackInfoTitle =
                    item.getTitle() + newline + newline + meta.getStreamTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast =
                new StringBuilder()
                .append(meta.getStatus() != 0
                        ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline))
                .append(newline)
                .append(getString(R.string.metadata_current_listeners,
                                  meta.getCurrentListeners(),
                                  meta.getUniqueListeners()))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                                  meta.getPeakListeners()))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners,
                                  meta.getMaxListeners()))
                .append(newline)
                .append(getString(R.string.metadata_bitrate,
                                  meta.getBitrate()))
                .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Cleared in both branches, so onPrepareDialog hides the artist, album and year sections
        // for info filled here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    boolean isCached(String uri)
    {
        return (audioCacheService != null
                && uri != null
                && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists());
    }

    /**
     * Null gives false; any other text different from lastBad7Html counts as new, so while
     * lastBad7Html is null every non-null text is new.
     */
    private boolean isNewStatusText(String text)
    {
        return (text != null && !text.equals(lastBad7Html));
    }

    /**
     * Moves the playlist cursor, hands the playlist to the service and starts its play action with
     * the index in TRACK_INDEX. The item comes from the list adapter; when it or the service is
     * null nothing is sent, though the cursor has already moved. If the activity isn't connected
     * yet the same intent is bound, and serviceStarted blocks a second bind in onStart.
     */
    private void playTrackAt(int listIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        final AudioItem item =
            (AudioItem)getListAdapter().getItem(listIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.updateState();
            audioService.setPreparing(false);
            Intent intent =
                new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass()
                );
            intent.putExtra(
                "com.garvevik.bell.extra.TRACK_INDEX",
                listIndex
            );
            startService(intent);
            // Forces setTrackTitle to look the view up again on its next call.
            trackTitleView = null;
            if (!connected) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping its current
    // track and progress where the playlists match.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        // If the service playlist differs in content but comes from the same source, the service's
        // current track is located in the new playlist, first by item and then by URI. Its index
        // and playback progress carry over. A playlist from another source leaves the service
        // untouched and returns early. A playlist of the same content takes the service's index.
        // With no service playlist, the new one is installed as is.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The content check is against this.playlist, not newPlaylist;
                // PlaylistManagerReceiver assigns the new playlist to that field before calling,
                // so there both refer to the same object.
                if (!servicePlaylist.isSameContent(playlist)) {
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3; if newPlaylist's item 3 is not the
                    // service's current item, the search below runs, and a result of -1 fails
                    // isValidIndex so newPlaylist keeps its own index.
                    if (currentIndex == -1
                        || !AudioItem.isSame(
                            newPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem()
                        )) {
                        // Look for the service's current item in the new
                        // playlist, falling back to its URI.
                        final AudioItem currentItem =
                            audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex =
                                    newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                else {
                    newPlaylist.setCurrentIndex(servicePlaylist.getCurrentIndex());
                }
                newPlaylist.restoreProgress(audioService.getProgress());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.updateState();
        }
    }

    /**
     * Stores the text before touching the view, so it survives when the layout has no track_title
     * view.
     */
    void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only when both exist and share a source; the receivers and the prev and next buttons
     * use it to tell whether the service is playing this list.
     */
    final boolean isPlayingPlaylist()
    {
        return (audioService != null &&
                playlist != null &&
                playlist.hasSameSource(audioService.getPlaylist()));
    }

    /**
     * Before onCreateOptionsMenu has kept the refresh item there is nothing to show, so the
     * request is stored in progressWhenActionReady and replayed when the menu is built.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressWhenActionReady = false;
        }
        else {
            progressWhenActionReady = true;
        }
    }

    /**
     * Also clears a stored request, so a later menu build doesn't start a spinner for finished
     * work.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressWhenActionReady = false;
    }

    /**
     * Clears the pending task and item before posting, so a new info request can start; the
     * display itself runs later from mainHandler's queue.
     */
    void loadTrackInfo(AudioItem item, StreamMetadata meta)
    {
        infoTask = null;
        gettingTrackInfoItem = null;
        mainHandler.post(
            new ShowInfoRunnable(this, item, meta)
        );
    }

    /**
     * Accepts only the three RingtoneManager types; any other value throws
     * IllegalArgumentException, including from the error toasts in setAsRingtone.
     */
    private String getTypeLabel(int type)
    {
        String label = null;

        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for the ringtone type a cellular radio; the first failure shows a toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int listIndex, int type)
    {
        final String storage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storage)) {
            if (playlist != null) {
                final AudioItem item =
                    (playlist.isValidIndex(listIndex) ? playlist.getItem(listIndex) : null);
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getTypeLabel(type)
                            ),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasCellularRadio()
                             && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        Intent intent =
                            new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                            "com.garvevik.bell.SetRingtoneService.AUDIO_ITEM",
                            item
                        );
                        intent.putExtra(
                            "com.garvevik.bell.SetRingtoneService.AUDIO_FOLDER",
                            playlist.getFolder()
                        );
                        intent.putExtra(
                            "com.garvevik.bell.SetRingtoneService.RINGTONE_TYPE",
                            type
                        );
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                    ).show();
                }
            }
            else {
                Toast.makeText(
                    this, R.string.error_no_playlist, Toast.LENGTH_LONG
                ).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)
                ),
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Applies the mode to the service and playlist when present and persists its name under
     * REPEAT_MODE in the named preferences file that getRepeatMode reads. A null or empty message
     * shows no toast, which is how the options menu calls it.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        final SharedPreferences prefs =
            getSharedPreferences("com.garvevik.bell.SoundBoardActivity",
                                 MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist. maxAgeMilli is passed as the
     * maximum age, e.g. DateUtils.DAY_IN_MILLIS; callers pass 0 to force a reload. The result arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilli)
    {
        Intent intent = new Intent(
            "com.garvevik.bell.Audio75010.PlaylistManager.action.LOAD", null,
            this, Audio75010_PlaylistManager.class
        );
        intent.putExtra(
            "com.garvevik.bell.PlaylistManager.extra.FILENAME",
            "Audio75010_playlist.json"
        );
        intent.putExtra(
            "com.garvevik.bell.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMilli
        );
        startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise hands it the current playlist, then scrolls
     * to the position saved by saveListPosition, index 0 with offset 0 by default. Nothing happens
     * when listView is null.
     */
    void bindPlaylistToList(ListView listView)
    {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity, unlike the named file that holds
            // REPEAT_MODE.
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int firstListIndex =
                    prefs.getInt("listIndex", 0);
                final int firstListTop =
                    prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(
                    firstListIndex, firstListTop
                );
            }

            if (startPlaybackPending
                && playlist != null
                && audioService != null) {
                // Playback starts when the service is stopped, or paused on a different playlist.
                final boolean sameSource =
                    playlist.hasSameSource(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !sameSource)) {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so the request fires at most once.
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Stores the first visible position and its top pixel offset so bindPlaylistToList restores
     * the same scroll. Example: with the seventh row scrolled 20 pixels above the top, this saves
     * listIndex 6 and listTop -20; with no rows shown it saves 0 and 0.
     */
    private void saveListPosition()
    {
        final int listIndex = getListView().getFirstVisiblePosition();
        final View itemView = getListView().getChildAt(0);
        final int listTop = (itemView == null ? 0 : itemView.getTop());

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                editor.commit();
            }
        }
    }

    /**
     * Assumes a radio when the telephony service is unavailable; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasCellularRadio()
    {
        boolean has = true;

        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }

        return has;
    }

    /**
     * Takes the share text from the service's current track, skipping the no_track placeholder and
     * appending a shared URI; failing that from the playlist's current item; and as a last resort
     * from the app title. onCreateOptionsMenu hands one result to the share provider, while the
     * share menu item builds a fresh one each time.
     */
    private Intent createShareIntent()
    {
        String streamTitle = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            final String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0) {
                if (!title.equals(getString(R.string.no_track))) {
                    streamTitle = getString(R.string.listening_to, title);
                }
            }
            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShared()) {
                if (streamTitle.length() > 0) {
                    streamTitle += " ";
                }
                streamTitle += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            streamTitle = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (streamTitle.length() == 0) {
            streamTitle =
                getString(
                    R.string.listening_to,
                    ShareHelper.getAppTitle(this, currentListIndex)
                );
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, streamTitle);

        return intent;
    }

    /**
     * Builds a playlist with this list's source, manual advance, the current shuffle and repeat
     * modes and this class as owner, hands it to the manager through its static setter, and starts
     * EXPAND with the resource ids of four track arrays, the JSON file name and
     * SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * reaches PlaylistManagerReceiver. If build returns null, the existing playlist is bound
     * instead.
     */
    final void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.garvevik.bell.Audio75010.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio75010_PlaylistManager.class
        );

        final Playlist pl =
            new PlaylistBuilder(this)
            .setSource("Audio75010/playlist_505348_377952_75010")
            .setAdvanceMode(AdvanceMode.MANUAL)
            .setShuffleMode(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (pl != null) {
            Audio75010_PlaylistManager.setPlaylist(pl);
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio75010_track_files
            );
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio75010_track_titles
            );
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio75010_track_descriptions
            );
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio75010_track_types
            );
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.FILENAME",
                "Audio75010_playlist.json"
            );
            intent.putExtra(
                "com.garvevik.bell.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
            );
            startService(intent);

            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            bindPlaylistToList(getListView());
        }
    }

    /**
     * The playlist travels through the manager's static setter, not the intent, and is set before
     * the service is started.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent(
            "com.garvevik.bell.Audio75010.PlaylistManager.action.SAVE", null,
            this, Audio75010_PlaylistManager.class
        );
        intent.putExtra(
            "com.garvevik.bell.PlaylistManager.extra.FILENAME",
            "Audio75010_playlist.json"
        );
        Audio75010_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads REPEAT_MODE from the named preferences file, defaulting to OFF when absent; valueOf
     * throws for a stored name that isn't a RepeatMode. The fallback chain runs only when no
     * preferences object is returned.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;

        SharedPreferences prefs =
            getSharedPreferences("com.garvevik.bell.SoundBoardActivity",
                                 MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())
            );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    final ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The helper runs before the default back handling finishes the activity.
     */
    @Override
    public void onBackPressed()
    {
        ActivityLifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator. Play hands the playlist to the
     * service and starts it at the playlist's current index, which can be -1, or at 0 without a
     * playlist.
     */
    @Override
    public void onClick(View button) {
        if (button != null) {
            final int id = button.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.updateState();
                    Intent intent =
                        new Intent(
                            audioService.getPlayAction(), null,
                            this, audioService.getClass()
                        );
                    final int startIndex =
                        (playlist == null
                         ? 0
                         : playlist.getCurrentIndex());
                    intent.putExtra(
                        "com.garvevik.bell.extra.TRACK_INDEX",
                        startIndex
                    );
                    intent.putExtra(
                        "com.garvevik.bell.extra.PLAYER_TYPE",
                        1
                    );
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass()
                        );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent =
                        new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass()
                        );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local cursor moves and the rows redraw.
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass()
                        );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent =
                        new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass()
                        );
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(AdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                final String message;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap steps the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming the new mode.
                final RepeatMode mode = getRepeatMode();

                switch (mode) {
                case OFF:
                    setRepeatMode(
                        RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        RepeatMode.OFF,
                        getString(R.string.repeat_is_off)
                    );
                    break;
                }
            }
        }
    }

    /**
     * Group ids select the action: 1 to 3 the ringtone types, 4 share, 6 track info, 11 and 12
     * download with and without autoplay, 13 cancel a download, 14 and 15 play, 16 pause, 17 stop,
     * 18 reset progress, 19 delete from the cache.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;

        // Items are added with the action as group id and the adapter position as item id.
        final int position = item.getItemId();
        if (position != -1) {
            // Adds listOffset back to the adapter position stored as item id by
            // onCreateContextMenu.
            final int listIndex = listOffset + position;
            final int group = item.getGroupId();
            switch (group) {
            case 1:
                if (ringtoneMenuEnabled) {
                    setAsRingtone(
                        listIndex,
                        RingtoneManager.TYPE_RINGTONE
                    );
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    setAsRingtone(
                        listIndex,
                        RingtoneManager.TYPE_NOTIFICATION
                    );
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    setAsRingtone(
                        listIndex,
                        RingtoneManager.TYPE_ALARM
                    );
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem selectedItem =
                            playlist.getItem(listIndex);
                        if (selectedItem != null) {
                            String streamTitle =
                                buildNowPlayingText(selectedItem);
                            if (streamTitle.length() == 0) {
                                streamTitle =
                                    getString(
                                        R.string.listening_to,
                                        ShareHelper.getAppTitle(this, currentListIndex)
                                    );
                            }
                            intent =
                                new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, streamTitle);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem selectedItem =
                        playlist.getItem(listIndex);
                    if (selectedItem != null) {
                        gettingTrackInfoItem = selectedItem;
                        // The item is recorded before showDialog(3), whose onPrepareDialog reads
                        // it to start the metadata task.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listIndex);
                    // Live streams and non-cacheable items are skipped; with the cache service
                    // bound the request goes straight to it, otherwise AudioCacheService is
                    // started with a DOWNLOAD intent carrying the same autoplay flag, true here
                    // and false for group 12.
                    if (selectedItem != null
                        && selectedItem.isCacheable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(
                                selectedItem.getUri(),
                                false,
                                true
                            );
                        }
                        else {
                            Intent intent = new Intent(
                                "com.garvevik.bell.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class
                            );
                            intent.putExtra(
                                "com.garvevik.bell.extra.FROM_URI",
                                selectedItem.getUri()
                            );
                            intent.putExtra("com.garvevik.bell.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listIndex);
                    if (selectedItem != null
                        && selectedItem.isCacheable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(
                                selectedItem.getUri(),
                                false,
                                false
                            );
                        }
                        else {
                            Intent intent =
                                new Intent(
                                    "com.garvevik.bell.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                            intent.putExtra(
                                "com.garvevik.bell.extra.FROM_URI",
                                selectedItem.getUri()
                            );
                            intent.putExtra("com.garvevik.bell.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selectedItem = playlist.getItem(listIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            case 14:
                playTrackAt(listIndex);
                break;
            case 15:
                playTrackAt(listIndex);
                break;
            case 16:
                if (audioService != null) {
                    // Pause and stop act only on the row that is the current track of the list the
                    // service plays; other rows are ignored.
                    if (playlist != null
                        && playlist.hasSameSource(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                        audioService.updateState();
                        audioService.setPreparing(false);
                        Intent intent =
                            new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass()
                            );
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if (playlist != null
                        && playlist.hasSameSource(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                        audioService.updateState();
                        audioService.setPreparing(false);
                        Intent intent =
                            new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass()
                            );
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changedPosition = false;
                    // For the service's current track both the service progress and the cached
                    // progress are reset; for another track only the cached progress, which needs
                    // the cache service. Rows redraw only when something changed.
                    if (playlist.hasSameSource(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listIndex)) {
                        audioService.updateState();
                        audioService.setPreparing(false);
                        audioService.resetProgress();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                playlist.getItemKey(listIndex),
                                0
                            );
                        }
                        changedPosition = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                            playlist.getItemKey(listIndex),
                            0
                        );
                        changedPosition = true;
                    }
                    if (changedPosition) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem selectedItem = playlist.getItem(listIndex);
                    if (selectedItem != null) {
                        // Deletes the cached copy through the bound service, or by starting
                        // AudioCacheService with a DELETE intent when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(
                                selectedItem.getUri()
                            );
                        }
                        else {
                            Intent intent =
                                new Intent(
                                    "com.garvevik.bell.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                            intent.putExtra(
                                "com.garvevik.bell.extra.FROM_URI",
                                selectedItem.getUri()
                            );
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result directly instead of being marked
                // handled.
                return super.onContextItemSelected(item);
            }
            // Every listed group counts as handled even when its checks skipped the action.
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        setContentView(R.layout.audio_list);

        // The field is -1 at construction, so a new instance takes ShareHelper's default.
        if (currentListIndex == -1) {
            currentListIndex = ShareHelper.getDefaultIndex(this);
        }

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ShareHelper.setupActionBar(bar, false, screenNames.getScreenName(this, "list"));
            ShareHelper.applyStyle(this, bar, currentListIndex);
        }

        ListView listView = getListView();

        // Long presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage =
            (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            Resources res = getResources();
            // First, get the bitmap size...
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // ...to calculate how much to scale it down.
            BitmapFactory.decodeResource(
                res,
                R.drawable.audio75010_background_image,
                options
            );
            options.inSampleSize = BitmapSampler.calculateInSampleSize(options, 1024, 1024);
            options.inJustDecodeBounds = false;
            // Load a scaled-down version into memory.
            Bitmap b = BitmapFactory.decodeResource(
                res,
                R.drawable.audio75010_background_image,
                options
            );
            if (b != null) {
                backgroundImage.setImageBitmap(b);
            }
        }

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // Set when a fetch was in progress at save time; it later forces a playlist reload with
        // max age 0.
        boolean starting = false;
        if (icicle != null) {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastBad7Html = icicle.getString("LastBad7Html");
            gettingTrackInfoItem =
                (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                starting = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            statusText = icicle.getString("StatusText");
            // Reapplied through setTrackTitle so the title view shows the restored text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenActionReady =
                icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                icicle.getBoolean("NeedRefreshAction");
            playlistIsExpandable =
                icicle.getBoolean("PlaylistIsExpandable");
        }

        // A pending start request is dropped on every create.
        startPlaybackPending = false;

        // When the manager is idle the playlist is either requested from it or built here. While
        // it is busy nothing is requested; only a fresh launch recomputes expandability, and a
        // running expansion shows the spinner.
        if (!Audio75010_PlaylistManager.isWorking(this)) {
            playlistIsExpandable = Playlist.isExpandable(this);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // An ordinary launch accepts a saved copy up to a day old. A restore
                // with the info dialog or a pending fetch forces a reload with max age 0.
                loadPlaylist(
                    (!showingTrackInfo
                     && !starting ? DateUtils.DAY_IN_MILLIS : 0L)
                );
            }
            else {
                // Non-expandable playlists are built synchronously and bound at once; only this
                // path sets the playlist's context.
                playlist =
                    new PlaylistBuilder(this)
                    .setSource("Audio75010/playlist_505348_377952_75010")
                    .setContext(this)
                    .setAdvanceMode(AdvanceMode.MANUAL)
                    .setShuffleMode(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();
                bindPlaylistToList(listView);
            }
        }
        else {
            if (icicle == null) {
                playlistIsExpandable =
                    Playlist.isExpandable(this);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio75010_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout mainLayout =
            (LinearLayout)findViewById(R.id.contentLayout);
        ActivityLifecycleHelper.onCreate(this, mainLayout);

        WindowHelper.configure(this);

        // Record the rotation; onPause() compares against it.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }
    }

    /**
     * Item ids carry the adapter position, not the playlist index; onContextItemSelected adds
     * listOffset back. An index outside the playlist leaves the menu empty, and the ringtone entry
     * also needs a cellular radio.
     */
    @Override
    public void onCreateContextMenu(
        ContextMenu menu,
        View v,
        ContextMenu.ContextMenuInfo menuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo)menuInfo;
        final int listIndex = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem selectedItem = playlist.getItem(listIndex);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                menu.add(1, info.position, 0,  R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs: the framework calls this once per id and onPrepareDialog before each
     * showing. Id 0 is an error dialog, 3 a cancellable indeterminate progress while track info
     * loads, and 2 the track info view kept in trackInfoView.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch(id) {
        case 0:
            dialog = DialogFactory.createErrorDialog(this);
            break;
        case 3:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressCancelListener(this));
            break;
        case 2:
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView =
                factory.inflate(R.layout.audio_track_info, null);

            dialog =
                new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(
                    android.R.string.ok,
                    new TrackInfoOkListener(this)
                )
                .setOnCancelListener(
                    new TrackInfoDismissListener(this)
                )
                .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share provider gets the share intent built now; the refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider shareProvider =
                    (ShareActionProvider)shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenActionReady) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stops playback unless the instance is being retained for a configuration change, cancels any
     * metadata task and drops the background bitmap references.
     */
    @Override
    protected void onDestroy()
    {
        ActivityLifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (audioService != null
            && !retainingInstance
            && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
            startService(intent);
        }
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indices are ignored; any other position starts that track.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        final int listIndex = listOffset + position;
        if (listIndex >= 0) {
            playTrackAt(listIndex);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position first so the rebinding after expansion restores it. The
     * shuffle items set nothing and fall through to ShareHelper and the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent =
                    new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass()
                    );
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.shuffle_mode_on:
            break;
        case R.id.shuffle_mode_off:
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(
                this,
                R.string.no_current_track,
                Toast.LENGTH_LONG
            ).show();
            handled = true;
            break;
        }

        // Short-circuits: ShareHelper and then the superclass are asked only for items not handled
        // above.
        if (handled || ShareHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item)) {
            handled = true;
        }

        return handled;
    }

    /**
     * Stops playback when leaving with the rotation unchanged since onCreate, so rotating keeps
     * audio going; then saves the scroll position.
     */
    @Override
    protected void onPause() {
        ActivityLifecycleHelper.onPause(this);

        super.onPause();
        if (audioService != null && audioService.isPlaying()) {
            // Stop playback when leaving without a change of rotation.
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            if (disp != null) {
                int rotation = disp.getRotation();
                if (lastRotation == rotation) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
            }
        }
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Case 2 shows each section with its text when the field is non-empty and hides its heading,
     * divider and text otherwise; the title falls back to track_has_no_title. Case 3 picks the
     * metadata source for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 2:
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView =
                    (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumView =
                    (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearView =
                    (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView =
                    (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descView =
                    (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);
                        ScrollView scrollView =
                            (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view's queue so it runs after this layout pass.
                            scrollView.post(
                                new ScrollToBottomRunnable(this, scrollView)
                            );
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descView != null) {
                        descView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case 3:
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                // Live streams query their URL unless isNewStatusText reports the URI as not new,
                // in which case the info is shown with StreamMetadata.none(). Assets read the
                // packaged file, and other items fetch from their URI.
                if (item.getTrackType().isLiveStream()) {
                    if (isNewStatusText(item.getUri())) {
                        gettingTrackInfoItem = item;
                        MetadataCallback callback =
                            new MetadataCallback(this, item);
                        UrlMetadataTask task = new UrlMetadataTask(callback);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        loadTrackInfo(item, StreamMetadata.none());
                    }
                }
                else {
                    gettingTrackInfoItem = item;
                    MetadataResultCallback handler =
                        new MetadataResultCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                            new AssetMetadataTask(handler);
                        infoTask = task;
                        try {
                            String fromUri = item.getUri();
                            if (playlist == null) {
                                // restored before the playlist is loaded again
                                throw new IOException("No playlist");
                            }
                            String folder = playlist.getFolder();
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens "a.mp3" as is.
                            String fullPath =
                                (folder != null && !"".equals(folder)
                                 ? folder + '/' + fromUri
                                 : fromUri);
                            task.execute(getAssets().openFd(fullPath));
                        }
                        catch (IOException ioe) {
                            // A missing playlist or asset clears the fetch state and posts an
                            // error runnable for this item.
                            ioe.printStackTrace();
                            infoTask = null;
                            gettingTrackInfoItem = null;
                            mainHandler.post(new PostErrorRunnable(this, item));
                        }
                    }
                    else {
                        RemoteMetadataTask task =
                            new RemoteMetadataTask(handler);
                        infoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // Without an item no fetch starts and NoItemRunnable is posted.
                mainHandler.post(
                    new NoItemRunnable(this)
                );
            }
            break;
        }
    }

    /**
     * Checks the submenu entry for the current repeat mode; OFF and any other mode check
     * repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int checkedMode = R.id.repeat_mode_off;
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedMode = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem subItem = subMenu.findItem(checkedMode);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again and SAVED reloads with a
     * one-day max age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistIsExpandable) {
            ActivityLifecycleHelper.onRestart();

            PlaylistStatus status =
                Audio75010_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The list state waits in listState until onResume applies it.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycleHelper.onResume(this);
    }

    /**
     * Marks a configuration-change recreation so onDestroy and onUserLeaveHint keep playback
     * running.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Keys here mirror the reads in onCreate and onRestoreInstanceState. The track info scroll
     * offset is refreshed only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * The audio service is bound with a START intent only when not connected and no bind was
     * already requested; the cache service is bound on every start, since onStop unbinds it every
     * time. Each receiver is registered only while its field is null, and onStop nulls them after
     * unregistering.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        ActivityLifecycleHelper.onStart(this);

        ShareHelper.updateActionBar(getSupportActionBar(), currentListIndex);

        playerType = PodcastPreferences.getPlayerType(this);
        if (!connected) {
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent =
                    new Intent(
                        "com.garvevik.bell.soundboard.action.START",
                        null, this, SoundboardService.class
                    );
                intent.putExtra(
                    "com.garvevik.bell.extra.PLAYER_TYPE",
                    1
                );
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), secondaryConnection,
                    Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvevik.bell.broadcast.STATE_CHANGED");
            filter.addAction("com.garvevik.bell.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.garvevik.bell.broadcast.POSITION_CHANGED");
            filter.addAction("com.garvevik.bell.broadcast.TRACK_CHANGED");
            filter.addAction("com.garvevik.bell.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvevik.bell.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.garvevik.bell.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels any load, unbinds
     * both services, unregisters the receivers, drops the cached views and hides the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistIsExpandable
            && !Audio75010_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (connected) {
            unbindService(audioConnection);
            connected = false;
            serviceStarted = false;
        }
        unbindService(secondaryConnection);
        audioCacheService = null;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        ActivityLifecycleHelper.onStop(this);
    }

    /**
     * Stops playback when the user leaves the activity, for example with the home key, unless the
     * instance is being retained.
     */
    @Override
    protected void onUserLeaveHint()
    {
        if (audioService != null
            && !retainingInstance
            && audioService.isPlaying()) {
            Intent intent = new Intent(audioService.getStopAction(), null,
                                       this, audioService.getClass());
            startService(intent);
        }
    }
}
