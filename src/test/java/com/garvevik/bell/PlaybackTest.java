/*
 * Robolectric tests of playback from the Audio75010 screen through SoundboardService. They cover
 * row taps, the play, pause, stop, prev and next buttons, the repeat box and options menu, context
 * menu groups, track ends, errors and screen lifecycle. Before each test, launch keeps the
 * activity in a and the service in svc. Each helper performs one user action and then calls
 * host.pump, so the screen and service have handled it before the next assertion. Time-dependent
 * checks move the main looper's clock with idle and depend on the media info ShadowMediaPlayer
 * gives each source.
 */
package com.garvevik.bell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.Menu;
import android.view.Surface;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvevik.bell.host.AppHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final AppHost host = new AppHost();
    private Audio75010 a;
    private SoundboardService svc;
    /**
     * Counts onChanged calls from every observer countRedraws registered; it is never reset within
     * a test.
     */
    private int redraws;

    @Before
    public void launch() {
        a = host.launch();
        // Playback assertions read this service instance rather than the screen.
        svc = host.service(SoundboardService.class);
    }

    private void tap(int row) {
        shadowOf(a.getListView()).performItemClick(row);
        host.pump();
    }

    private void click(Audio75010 on, int id) {
        on.findViewById(id).performClick();
        host.pump();
    }

    private void context(int group, int row) {
        // The item is built outside any context menu, with the group as group id and the row as
        // item id, and handed straight to onContextItemSelected, so the row travels only as the
        // item id.
        a.onContextItemSelected(new PopupMenu(a, a.getListView()).getMenu().add(group, row, 0, "x"));
        host.pump();
    }

    private void play(int index) {
        // Sends PLAY with an index straight to the service, bypassing the screen's buttons and
        // list.
        host.app.startService(new Intent("com.garvevik.bell.soundboard.action.PLAY", null, host.app,
            SoundboardService.class).putExtra("com.garvevik.bell.extra.TRACK_INDEX", index));
        host.pump();
    }

    private void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what falls due; this is how tests
        // let a track play for a while or reach its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    private boolean marked(int row) {
        final ListView list = a.getListView();
        // A row counts as marked when its view has a left compound drawable, which is index 0 of
        // getCompoundDrawables.
        return ((TextView)list.getAdapter().getView(row, null, list)).getCompoundDrawables()[0] != null;
    }

    private int current() {
        return svc.getPlaylist().getCurrentIndex();
    }

    private void countRedraws(Audio75010 on) {
        // Each notifyDataSetChanged on this adapter adds one to redraws.
        on.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { redraws++; }
        });
    }

    private Menu options() {
        final Menu menu = new PopupMenu(a, a.getListView()).getMenu();
        a.onCreateOptionsMenu(menu);
        return menu;
    }

    private void refresh() {
        // options() runs first so the refresh item exists in a menu the test holds; the wait ends
        // when that item's action view is removed, that is, when the refresh has finished.
        final Menu menu = options();
        shadowOf(a).clickMenuItem(R.id.refresh);
        host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null);
    }

    @Test
    public void tappingARowPlaysItsAssetAndMarksItThenAnotherRowPlaysInstead() {
        countRedraws(a);
        tap(0);
        assertTrue(svc.isPlaying());
        assertEquals("Audio75010", svc.getPlaylist().getFolder());
        assertEquals("church_bell.wav", svc.getCurrentItem().getUri());
        // Moving the mark must come with at least one adapter change notification.
        assertTrue(marked(0) && !marked(1) && redraws > 0);

        tap(1);
        assertEquals("bicycle_bell.wav", svc.getCurrentItem().getUri());
        assertTrue(svc.isPlaying() && marked(1) && !marked(0));
    }

    @Test
    public void buttonsPlayPauseResumeStopAndMoveTheServiceOrOnlyTheSelection() {
        click(a, R.id.play);
        assertEquals(0, current());
        // Playing 400 ms before the pause lets the test check that resuming continues from at
        // least that point instead of restarting.
        idle(400);
        click(a, R.id.pause);
        assertTrue(svc.isPaused());
        click(a, R.id.play);
        assertTrue(svc.isPlaying() && svc.getProgress() >= 400);
        click(a, R.id.next);
        click(a, R.id.next);
        // Two nexts and a prev from index 0 leave the service at index 1.
        click(a, R.id.prev);
        assertEquals(1, current());
        click(a, R.id.stop);
        assertTrue(svc.isStopped());

        // With START unbindable, a second screen b cannot reach the service, so its buttons can
        // only act on its own playlist.
        shadowOf(host.app).declareActionUnbindable("com.garvevik.bell.soundboard.action.START");
        final Audio75010 b = Robolectric.buildActivity(Audio75010.class).setup().get();
        click(b, R.id.next);
        // Before b's playlist has loaded, b answers next with the no-playlist toast.
        assertEquals(a.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> b.playlist != null);
        countRedraws(b);
        final int from = b.playlist.getCurrentIndex();
        click(b, R.id.next);
        click(b, R.id.next);
        click(b, R.id.prev);
        assertEquals(from + 1, b.playlist.getCurrentIndex());
        // Three clicks give three redraws while the service stays stopped; b's selection moves
        // from + 2 - 1 = from + 1.
        assertEquals(3, redraws);
        assertTrue(svc.isStopped());
    }

    @Test
    public void atATracksEndOffStopsOneTrackReplaysAllTracksGoesOnAndWraps() {
        // Row 3 is the last of four; the test counts on 1000 ms passing that track's end, which
        // stops the service when repeat is off.
        tap(3);
        idle(1000);
        assertTrue(svc.isStopped());

        // The first repeat box click gives one-track repeat, so the same track replays and the
        // index stays 3.
        click(a, R.id.indicator_repeat_box);
        tap(3);
        idle(1000);
        assertTrue(svc.isPlaying());
        assertEquals(3, current());

        // The second click gives repeat-all: the end of row 3 wraps to 0, and a second later
        // playback moves on to 1.
        click(a, R.id.indicator_repeat_box);
        idle(1000);
        assertEquals(0, current());
        idle(1000);
        assertEquals(1, current());
        assertTrue(svc.isPlaying());
    }

    @Test
    public void repeatBoxCyclesWithToastsAndTheMenuModeIsCheckedAndSurvivesARestart() {
        // Three clicks cycle one-track, all-tracks and off, each with its toast, so the box ends
        // where it started.
        final String[] toasts = {"Repeating the current sound", "Repeating all sounds", "Repeat is off"};
        for (String toast : toasts) {
            click(a, R.id.indicator_repeat_box);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        Menu menu = options();
        // The chosen menu mode must show as checked once onPrepareOptionsMenu runs.
        shadowOf(a).clickMenuItem(R.id.repeat_mode_single);
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());

        // Destroying and relaunching the screen must keep the mode: the new menu shows it checked
        // and the service reports ONE_TRACK.
        host.screen.pause().stop().destroy();
        a = host.launch();
        menu = options();
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(RepeatMode.ONE_TRACK, svc.getRepeatMode());
    }

    @Test
    public void refreshKeepsTheServicesTrackWhereverTheNewListHasIt() throws Exception {
        tap(2);
        // A plain refresh keeps index 2 and its mark.
        refresh();
        assertEquals(2, current());
        assertTrue(marked(2));

        // an older list of the same source, with the ship's bell first
        final JSONObject older = new JSONObject(svc.getPlaylist().toJson());
        final JSONArray items = older.getJSONArray("items");
        // Reordering the items as 3, 0, 1, 2 puts at index 0 the item the arrays place at index 3.
        older.put("items", new JSONArray().put(items.get(3)).put(items.get(0)).put(items.get(1)).put(items.get(2)));
        svc.setPlaylist(Playlist.fromJson(older.toString()));
        // The service plays index 0 of the reordered list; after the refresh, that track is found
        // at index 3 of the rebuilt list, so the index follows the track rather than staying 0.
        play(0);
        refresh();
        assertEquals("ship_bell.wav", svc.getCurrentItem().getUri());
        assertEquals(3, current());
    }

    @Test
    public void optionsStopStopsAndGoToCurrentTrackShowsItsToast() {
        tap(2);
        // options() is called only so the stop and goto items exist for clickMenuItem.
        options();
        shadowOf(a).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(svc.isStopped());
        // After the stop there is no current track, so goto answers with its toast.
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseStopAndRestartOnlyTheServicesCurrentRow() {
        // The rows are chosen on purpose: group 16 on row 2 and group 17 on row 0 must leave the
        // playing track alone, while the same groups on the current row pause it and stop it.
        context(14, 1);
        assertEquals(1, current());
        context(16, 2);
        assertTrue(svc.isPlaying());
        context(16, 1);
        assertTrue(svc.isPaused());
        context(15, 2);
        assertEquals(2, current());
        idle(500);
        // After 500 ms of play, group 18 on the current row must start the track over, hence
        // progress under 500.
        context(18, 2);
        assertTrue(svc.isPlaying() && svc.getProgress() < 500);
        context(17, 0);
        assertTrue(svc.isPlaying());
        context(17, 2);
        assertTrue(svc.isStopped());
    }

    @Test
    public void aTrackThatCannotPlaySendsErrorAndTheScreenShowsItAsTheTitle() {
        // A provider that returns null gives no media info for any source, so no track can be
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(0);
        String message = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            // The last ERROR broadcast's message is kept, and the screen must show that same text
            // as the track title.
            if ("com.garvevik.bell.broadcast.ERROR".equals(intent.getAction())) {
                message = intent.getStringExtra("com.garvevik.bell.extra.ERROR_MESSAGE");
            }
        }
        assertNotNull(message);
        assertEquals(message, ((TextView)a.findViewById(R.id.track_title)).getText().toString());
        assertTrue(svc.isStopped());
    }

    @Test
    public void leavingTheScreenStopsPlaybackButARotationKeepsIt() {
        tap(0);
        // Leaving the screen and a plain pause must each stop playback; resume brings the screen
        // back for the rotation case.
        host.screen.userLeaving();
        host.pump();
        assertTrue(svc.isStopped());
        tap(0);
        host.screen.pause();
        host.pump();
        assertTrue(svc.isStopped());
        host.screen.resume();

        tap(0);
        // Rotating and recreating must keep the track playing, while a full pause, stop and
        // destroy stops it.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        host.screen.recreate();
        host.pump();
        assertTrue(svc.isPlaying());
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        host.screen.pause().stop().destroy();
        host.pump();
        assertTrue(svc.isStopped());
    }

    @Test
    public void endsWrapOnlyForAllTracksAnInvalidIndexPlaysTheCurrentAndPlayWaitsForPreparing() {
        tap(0);
        // With repeat off, prev at the first row and next at the last leave the index where it is.
        click(a, R.id.prev);
        assertEquals(0, current());
        tap(3);
        click(a, R.id.next);
        assertEquals(3, current());
        // Two clicks give repeat-all, under which next and prev wrap at both ends.
        click(a, R.id.indicator_repeat_box);
        click(a, R.id.indicator_repeat_box);
        click(a, R.id.next);
        assertEquals(0, current());
        click(a, R.id.prev);
        assertEquals(3, current());

        click(a, R.id.stop);
        // Index 99 is out of range for four rows; the service plays its current track, 3, instead.
        play(99);
        assertEquals(3, current());
        assertTrue(svc.isPlaying());

        // With this media info, a play(2) arriving right after the tap on row 1 must not switch
        // tracks: row 1 stays current and plays from 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        tap(1);
        play(2);
        assertEquals(1, current());
        assertTrue(svc.isPlaying() && svc.getProgress() == 0);
    }
}
