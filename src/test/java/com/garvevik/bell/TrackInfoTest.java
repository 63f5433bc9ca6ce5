/*
 * Robolectric tests of track info. Context group 6 on a row shows progress dialog 3 while an
 * AsyncTask gathers tags or stream statistics, then replaces it with an info dialog or an error
 * dialog. Tags come from ShadowMediaMetadataRetriever entries keyed by data source. Stream
 * statistics come from a local ShoutcastServer, or fail against a port with no answer. Across
 * cancellation, failures and rotation, the tests check the screen's fields infoTask,
 * gettingTrackInfoItem, showingTrackInfo and lastBad7Html.
 */
package com.garvevik.bell;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.garvevik.bell.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Thirty lines long, giving row 0's dialog content to scroll in the rotation test.
     */
    private static final String DESC = "Rings twice.\n".repeat(30);
    private static final String REMOTE = "http://127.0.0.1:9/bell.mp3";
    private final AppHost host = new AppHost();
    private Audio75010 activity;

    /** Launches on a saved playlist: a bundled sound, a remote file, a live stream on the port, a missing sound. */
    private void launch(int port) throws Exception {
        // Writing the file before launch makes the screen load these four items, at indexes 0 to 3
        // in the order they are added.
        Playlist pl = new Playlist("Audio75010/bells", null, AdvanceMode.MANUAL, ShuffleMode.SEQUENTIAL, RepeatMode.OFF);
        pl.addItem(new AudioItem("bicycle_bell.wav", "Bicycle bell", null, null, null, DESC, TrackType.FILE));
        pl.addItem(new AudioItem(REMOTE, "Remote bell", null, null, null, null, TrackType.FILE));
        // The "/;" path matches the request listen sends to the server.
        pl.addItem(new AudioItem("http://127.0.0.1:" + port + "/;", "Live bells", null, null, null, null, TrackType.LIVE_STREAM));
        pl.addItem(new AudioItem("missing.wav", "Lost bell", null, null, null, null, TrackType.FILE));
        Files.write(new File(host.app.getFilesDir(), "Audio75010_playlist.json").toPath(), pl.toJson().getBytes());
        activity = host.launch();
    }

    /** A listener of the stream at the port, counted once the server sends to it. */
    private static Socket listen(int port) throws Exception {
        // Reading one byte blocks until the server writes, so when listen returns, the server has
        // accepted and answered this listener.
        Socket s = new Socket("127.0.0.1", port);
        s.getOutputStream().write("GET /; HTTP/1.0\r\n\r\n".getBytes());
        s.getInputStream().read();
        return s;
    }

    private DataSource asset() throws Exception {
        // The transform turns the asset's descriptor and offset into a key, so metadata registered
        // on this DataSource matches the source the app builds from the same asset.
        DataSource.setFileDescriptorTransform((fd, off) -> "fd@" + off);
        var afd = activity.getAssets().openFd("Audio75010/bicycle_bell.wav");
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    /** Track info (context group 6) on a row; returns the progress dialog. */
    private Dialog select(int row) {
        // A RoboMenuItem with the row as item id and group id 6 goes straight to
        // onContextItemSelected.
        RoboMenuItem mi = new RoboMenuItem(row);
        mi.setGroupId(6);
        activity.onContextItemSelected(mi);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until the screen has removed the progress dialog (3); returns the dialog shown after it. */
    private Dialog after(Dialog progress) {
        // Checks that the progress dialog is up, then waits until dialog 3 is no longer registered
        // with the screen; the dialog shown after it is the result.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        host.runUntil(() -> shadowOf(activity).getDialogById(3) == null);
        return ShadowDialog.getLatestDialog();
    }

    /** The sections of the latest dialog, "-" when hidden. */
    private String texts() {
        String s = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                                 R.id.shoutcast_text, R.id.description_text}) {
            TextView v = ShadowDialog.getLatestDialog().findViewById(id);
            // Hidden sections appear as "-", and each section is followed by "|", so one string
            // holds all six in order.
            s += (v.getVisibility() == View.VISIBLE ? v.getText() : "-") + "|";
        }
        // Line separators are normalised so the expected strings can use \n.
        return s.replace(System.lineSeparator(), "\n");
    }

    @Test
    public void bundledSoundShowsItsTagsAndDescriptionInPlaceOfTheProgress() throws Exception {
        launch(1);
        DataSource ds = asset();
        addMetadata(ds, METADATA_KEY_TITLE, "Tagged bell");
        addMetadata(ds, METADATA_KEY_ARTIST, "Ann");
        addMetadata(ds, METADATA_KEY_YEAR, "1999");
        // Only title, artist and year tags are set, so album stays hidden; the description comes
        // from the item, not from the tags.
        assertTrue(after(select(0)).isShowing() && activity.showingTrackInfo);
        assertEquals("Tagged bell|Ann|-|1999|-|" + DESC + "|", texts());
    }

    @Test
    public void remoteFileShowsTheTagsReadFromItsUri() throws Exception {
        launch(1);
        addMetadata(REMOTE, METADATA_KEY_ALBUM, "Bells Vol. 1");
        after(select(1));
        // Row 1's tags are keyed by its uri string; only the album is set, so the item's own title
        // shows.
        assertEquals("Remote bell|-|Bells Vol. 1|-|-|-|", texts());
    }

    @Test
    public void liveStreamShowsTheServersStatusListenersAndBitrate() throws Exception {
        ShoutcastServer server = new ShoutcastServer();
        // start(0) lets the server pick a free port, which getPort reads back.
        server.start(0);
        server.setTitle("Gongs");
        server.setBitrate(64);
        launch(server.getPort());
        // Two listeners from one address stay open while the info is fetched, giving 2 listeners
        // and 1 unique.
        try (Socket a = listen(server.getPort()); Socket b = listen(server.getPort())) {
            after(select(2));
        }
        assertEquals("Live bells\n\nGongs|-|-|-|Online\nListeners: 2 (1 unique)\nPeak listeners: 2\n"
                     + "Max listeners: 32\nBitrate: 64 kbps|-|", texts());
        // A successful fetch leaves lastBad7Html null.
        assertNull(activity.lastBad7Html);
        server.stop();
    }

    @Test
    public void unreadableStatisticsAreRememberedSoThePlainTitleShowsWithoutFetching() throws Exception {
        // Binding and then closing a server socket yields a loopback port with nothing listening,
        // so the statistics fetch fails.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        launch(gone.getLocalPort());
        after(select(2));
        // After the failure, lastBad7Html holds the stream's uri and the dialog shows only the
        // item title.
        assertEquals(activity.playlist.getItem(2).getUri(), activity.lastBad7Html);
        assertEquals("Live bells|-|-|-|-|-|", texts());
        Dialog progress = select(2);
        // A second request for the same uri starts no task, yet the progress still ends in the
        // same plain dialog.
        assertNull(activity.infoTask);
        after(progress);
        assertEquals("Live bells|-|-|-|-|-|", texts());
    }

    @Test
    public void soundThatCannotBeOpenedOrReadShowsTheErrorDialog() throws Exception {
        launch(1);
        // The exception is registered for the bundled asset, and row 3's file is missing, so both
        // rows end in the error dialog with no info showing and no item pending.
        addException(asset(), new IllegalArgumentException());
        for (int row : new int[] {3, 0}) {
            AlertDialog error = (AlertDialog)after(select(row));
            assertEquals(activity.getString(R.string.error_getting_track_info), "" + shadowOf(error).getMessage());
            assertFalse(activity.showingTrackInfo);
            assertNull(activity.gettingTrackInfoItem);
        }
    }

    @Test
    public void withNoItemTheProgressDialogJustEnds() throws Exception {
        launch(1);
        // Shown directly with no item requested, dialog 3 must end at once: it is still the latest
        // dialog afterwards and no info shows.
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertSame(progress, after(progress));
        assertFalse(activity.showingTrackInfo);
    }

    /** Launches with the live stream on a silent server, asks its track info and cancels the progress. */
    private AsyncTask<?, ?, ?> cancelStreamFetch(ServerSocket silent) throws Exception {
        // The port accepts connections, but nothing ever answers, so the fetch keeps running until
        // cancelled.
        launch(silent.getLocalPort());
        Dialog progress = select(2);
        AsyncTask<?, ?, ?> task = activity.infoTask;
        // Cancelling the progress must cancel the task and clear infoTask and
        // gettingTrackInfoItem.
        progress.cancel();
        host.pump();
        return task;
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AsyncTask<?, ?, ?> task = cancelStreamFetch(silent);
        assertTrue(task.isCancelled());
        assertNull(activity.infoTask);
        assertNull(activity.gettingTrackInfoItem);
        // Closing the socket lets the blocked task finish; as it was cancelled, it must neither
        // show info nor mark the uri.
        silent.close();
        host.runUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.lastBad7Html);
    }

    @Test
    public void okAndCancelOnTheInfoDialogEndTheShowing() throws Exception {
        launch(1);
        for (int i = 0; i < 2; i++) {
            AlertDialog info = (AlertDialog)after(select(1));
            assertTrue(activity.showingTrackInfo);
            // Round 0 closes the dialog with OK and round 1 cancels it; both must clear
            // showingTrackInfo and dismiss the dialog.
            if (i == 0) info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            else info.cancel();
            host.pump();
            assertFalse(activity.showingTrackInfo || info.isShowing());
        }
    }

    @Test
    public void aRotationWhileABundledSoundsInfoIsQueuedEndsInTheErrorDialog() throws Exception {
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        AsyncTask<?, ?, ?> stream = cancelStreamFetch(silent); // holds the task queue until its server closes
        // Row 0's request is made while the stream task is still running, and the screen is
        // recreated before the request can complete.
        select(0);
        Audio75010 rotated = host.screen.recreate().get();
        // Robolectric keeps no managed dialogs across recreation; the system shows the progress
        // again before the playlist is loaded.
        rotated.showDialog(3);
        host.pump();
        // The rotated screen must have created dialog 0 by now; the stuck task is then released
        // and awaited.
        assertNotNull(shadowOf(rotated).getDialogById(0));
        silent.close();
        host.runUntil(() -> stream.getStatus() == AsyncTask.Status.FINISHED);
    }

    @Test
    public void infoDialogReopensAtItsScrollOffsetAfterARotation() throws Exception {
        launch(1);
        // Row 0's info dialog is scrolled to 40 before recreation; the new screen's dialog 2 must
        // show at the same offset.
        after(select(0)).findViewById(R.id.scrollview).scrollTo(0, 40);
        Audio75010 rotated = host.screen.recreate().get();
        // Robolectric keeps no managed dialogs across recreation; the system would show it again.
        rotated.showDialog(2);
        host.pump();
        assertTrue(rotated.showingTrackInfo);
        assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }
}
