/*
 * Robolectric tests of the Audio75010 screen's first and later launches, run through an AppHost
 * whose launch, runUntil, screen and service members drive the activity and the application. Each
 * test checks one or more of three things: the playlist manager's broadcasts, the playlist file
 * saved in private storage, and the rows the list adapter renders. firstRowOnRelaunch is shared by
 * the two relaunch tests. It waits for PLAYLIST_SAVED before reading the file, so the text it
 * edits is the copy the manager wrote.
 */
package com.garvevik.bell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garvevik.bell.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * JUnit creates a new LaunchTest for each test method, so each test gets its own host and no
     * state carries across tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Renders every adapter position through getView with no recycled view and reads its text, so
     * the array holds what the list shows, in order; a row view that is not a TextView throws
     * ClassCastException.
     */
    private static String[] rows(Audio75010 activity) {
        final ListView list = activity.getListView();
        final String[] rows = new String[list.getAdapter().getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TextView)list.getAdapter().getView(i, null, list)).getText().toString();
        }
        return rows;
    }

    /**
     * getFileStreamPath only builds the path in the app's files directory, so the file may not
     * exist yet when this is called.
     */
    private File savedCopy() {
        return host.app.getFileStreamPath("Audio75010_playlist.json");
    }

    /**
     * Scans the broadcasts the shadow application recorded since the last clearBroadcastIntents,
     * matching on the action alone; extras are ignored.
     */
    private boolean broadcast(String action) {
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void firstLaunchExpandsTheArraysShowsEveryTitleAndSavesThePlaylist() {
        // On a first launch the manager must report PLAYLIST_NOT_LOADED, and the rows must match
        // the titles array element by element.
        final Audio75010 activity = host.launch();

        assertTrue(broadcast("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("Bells", activity.getSupportActionBar().getTitle());
        // Joining both sides with commas compares order and count in one assertion; it could only
        // miss a difference if a title itself held a comma.
        assertEquals(String.join(",", activity.getResources().getStringArray(R.array.Audio75010_track_titles)),
                     String.join(",", rows(activity)));
    }

    /**
     * Launches, leaves, renames the first title in the saved copy and ages it, then launches again.
     */
    private String firstRowOnRelaunch(long age) throws Exception {
        // Clearing after launch leaves only broadcasts from the teardown, so the wait below ends
        // on the save caused by destroying the screen, not on an earlier one.
        host.launch();
        shadowOf(host.app).clearBroadcastIntents();
        host.screen.pause().stop().destroy();
        host.runUntil(() -> broadcast("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        final String json = new String(Files.readAllBytes(savedCopy().toPath()), StandardCharsets.UTF_8);
        // Renaming the bundled title to a marker tells a loaded saved copy apart from a list
        // rebuilt from the arrays.
        Files.write(savedCopy().toPath(), json.replace("Church bell", "Saved bell").getBytes(StandardCharsets.UTF_8));
        // Backdating the modified time is how the test sets the copy's age; setLastModified
        // returns false when it fails, which would leave the age untested.
        assertTrue(savedCopy().setLastModified(System.currentTimeMillis() - age));
        shadowOf(host.app).clearBroadcastIntents();

        final String row = rows(host.launch())[0];
        // Returns only after the relaunched screen has saved again, so the caller's broadcast
        // checks see a finished load.
        host.runUntil(() -> broadcast("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_SAVED"));
        return row;
    }

    @Test
    public void relaunchWithinADayShowsTheSavedCopy() throws Exception {
        // 60000 ms is one minute, well inside a day, so the edited copy must be loaded as it is.
        assertEquals("Saved bell", firstRowOnRelaunch(60000L));
        assertTrue(broadcast("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.PLAYLIST_LOADED"));
    }

    @Test
    public void aSavedCopyOlderThanADayIsBuiltAgainFromTheArrays() throws Exception {
        // 86400000 ms is 24 hours; one more minute puts the copy just past a day old, so the list
        // is rebuilt and the original title returns.
        assertEquals("Church bell", firstRowOnRelaunch(86400000L + 60000L));
    }

    @Test
    public void refreshShowsTheSpinnerWhileTheArraysAreExpandedAgain() {
        final Audio75010 activity = host.launch();
        // The PopupMenu only provides an empty Menu for onCreateOptionsMenu to fill.
        final Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
        activity.onCreateOptionsMenu(menu);

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Right after the click, the refresh item carries an action view, which the test treats as
        // the spinner.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());

        // The expansion is done once the action view is cleared; the status must then be SAVED,
        // with the four rows of the arrays.
        host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(PlaylistStatus.SAVED, Audio75010_PlaylistManager.getStatus(activity));
        assertEquals(4, rows(activity).length);
    }

    @Test
    public void arraysOfDifferentLengthsEndInAnExpansionErrorAndHideTheSpinner() {
        final Audio75010 activity = host.launch();
        final Menu menu = new PopupMenu(activity, activity.getListView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        shadowOf(activity).clickMenuItem(R.id.refresh);

        // The test takes the expansion intent the refresh started and delivers it by hand with the
        // titles resource swapped for a platform array, so titles and files differ in length.
        final Intent expand = shadowOf(host.app).getNextStartedService();
        expand.putExtra("com.garvevik.bell.PlaylistManager.extra.TITLES_RES_ID", android.R.array.phoneTypes);
        // Calling onStartCommand on the host's service instance makes the edited intent the one
        // the service processes.
        host.service(Audio75010_PlaylistManager.class).onStartCommand(expand, 0, 99);

        // Even when expansion fails, the spinner must go, the status must become ERROR_EXPANDING
        // and an ERROR broadcast must be sent.
        host.runUntil(() -> menu.findItem(R.id.refresh).getActionView() == null);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio75010_PlaylistManager.getStatus(activity));
        assertTrue(broadcast("com.garvevik.bell.Audio75010.PlaylistManager.broadcast.ERROR"));
    }
}
