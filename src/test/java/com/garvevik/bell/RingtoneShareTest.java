/*
 * Robolectric tests of setting a row's sound as ringtone, notification or alarm sound, and of
 * sharing a track as text. Tests reach the context menu in two ways: through pick, which builds a
 * real context menu for a row, or by passing onContextItemSelected a bare item. A ringtone request
 * ends in a broadcast, and result() returns the first broadcast's action. Shares are read from the
 * ACTION_SEND intent the screen starts. launchSaved writes a three-item playlist file before
 * launch, so the screen starts on those items.
 */
package com.garvevik.bell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.PopupMenu;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.garvevik.bell.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * Broadcast action that reports a ringtone set successfully.
     */
    private static final String SET = "com.garvevik.bell.SetRingtoneService.RINGTONE_SET";
    private final AppHost host = new AppHost();
    private Audio75010 activity;

    /** Launches on a saved playlist: a bell with artist, album and year, a live stream, a lost file. */
    private void launchSaved(int current) throws Exception {
        // The JSON uses unquoted keys and single quotes, which org.json's tokener accepts.
        final String items = "[{uri:'church_bell.wav',title:'Church bell',artist:'Ann',album:'Bells',"
            + "year:'1999',trackType:FILE},{uri:'http://127.0.0.1/live',title:'Radio',trackType:LIVE_STREAM},"
            + "{uri:'lost.wav',title:'Lost',trackType:FILE}]";
        // The caller picks currentIndex; the share test uses 0 to make the bell the current item.
        Files.write(host.app.getFileStreamPath("Audio75010_playlist.json").toPath(),
                    ("{source:'Audio75010/p',owner:'com.garvevik.bell.Audio75010',advanceMode:MANUAL,"
                     + "shuffleMode:SEQUENTIAL,repeatMode:OFF,progress:0,currentIndex:" + current
                     + ",items:" + items + "}").getBytes(StandardCharsets.UTF_8));
        activity = host.launch();
    }

    /** Long-presses a row and picks the entry of the group; false when the menu lacks it. */
    private boolean pick(int row, int group) {
        // Filling the platform's ContextMenuBuilder through onCreateContextMenu, with the row as
        // position and id, yields exactly the entries the screen offers for that row.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, activity.getListView(),
                                     new AdapterContextMenuInfo(activity.getListView(), row, row));
        for (int i = 0; i < menu.size(); i++) {
            // Only the first entry with the group is selected; broadcasts are cleared just before
            // it, so result() sees only this request's answer.
            if (menu.getItem(i).getGroupId() == group) {
                shadowOf(host.app).clearBroadcastIntents();
                activity.onContextItemSelected(menu.getItem(i));
                return true;
            }
        }
        return false;
    }

    /** Waits for the service's answer. */
    private String result() {
        // Waits for any broadcast and returns the first one's action, so callers must clear the
        // list beforehand, as pick does.
        host.runUntil(() -> !shadowOf(host.app).getBroadcastIntents().isEmpty());
        return shadowOf(host.app).getBroadcastIntents().get(0).getAction();
    }

    private static byte[] bytes(InputStream in) throws IOException {
        // try-with-resources on an existing variable closes the stream once it has been read.
        try (in) {
            return in.readAllBytes();
        }
    }

    private String optionsShare() {
        activity.onCreateOptionsMenu(new PopupMenu(activity, activity.getListView()).getMenu());
        shadowOf(activity).clickMenuItem(R.id.share);
        return sent();
    }

    private String sent() {
        // Takes the next started activity, checks it is an ACTION_SEND, and returns its text
        // extra.
        final Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void ringtoneNotificationAndAlarmEntriesMakeTheRowsBellTheNewDefault() throws Exception {
        // With storage mounted, rows 0, 1 and 2 use groups 1, 2 and 3, paired with the ringtone,
        // notification and alarm types; each new default uri must read back the same bytes as that
        // row's asset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.launch();
        final String[] files = activity.getResources().getStringArray(R.array.Audio75010_track_files);
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                             RingtoneManager.TYPE_ALARM};
        for (int row = 0; row < 3; row++) {
            pick(row, row + 1);
            assertEquals(SET, result());
            final Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[row]);
            assertArrayEquals(bytes(activity.getAssets().open("Audio75010/" + files[row])),
                              bytes(host.app.getContentResolver().openInputStream(uri)));
        }
    }

    @Test
    public void refusalsShowTheirToastAndALostSoundBroadcastsError() throws Exception {
        launchSaved(-1);
        // Storage is not mounted yet, so group 2 on row 0 is refused with the storage toast.
        pick(0, 2);
        assertEquals("Unable to set the notification sound: no external storage",
                     ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 1 is the live stream, which group 3 refuses.
        pick(1, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Item id 7 is past the three rows, so no sound can be found for it.
        activity.onContextItemSelected(new PopupMenu(activity, activity.getListView()).getMenu()
                                       .add(1, 7, 0, "x"));
        assertEquals("Could not get the selected sound", ShadowToast.getTextOfLatestToast());

        // With no phone, row 0's menu lacks group 1, so pick finds nothing; a bare group-1 item
        // still gets the no-phone toast and starts no service.
        shadowOf(activity.getSystemService(TelephonyManager.class))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, 1));
        activity.onContextItemSelected(new PopupMenu(activity, activity.getListView()).getMenu()
                                       .add(1, 0, 0, "x"));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());

        // Row 2's file is not among the assets, so the service answers ERROR and no alarm default
        // is set.
        pick(2, 3);
        assertEquals("com.garvevik.bell.SetRingtoneService.ERROR", result());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void contextShareSendsTheRowsTitleArtistAlbumAndYear() throws Exception {
        launchSaved(-1);
        // Group 4 shares the row, adding artist, album and year in parentheses after the title.
        pick(0, 4);
        assertEquals("Listening to Church bell (Ann, Bells, 1999)", sent());
    }

    @Test
    public void optionsShareTellsThePlayingTrackElseTheCurrentItemElseTheAppName() throws Exception {
        activity = host.launch();
        // On a fresh launch with nothing playing, the share names the app.
        assertEquals("Listening to Bell Soundboard", optionsShare());

        shadowOf(host.app).clearBroadcastIntents();
        // The first screen is destroyed and its save awaited before launchSaved writes the same
        // file, so that save cannot overwrite the new content.
        host.screen.pause().stop().destroy();
        host.runUntil(() -> shadowOf(host.app).getBroadcastIntents().stream().anyMatch(
            i -> i.getAction().endsWith("PLAYLIST_SAVED")));
        launchSaved(0);
        // Item 0 is now current but not playing, so the item's full details are shared.
        assertEquals("Listening to Church bell (Ann, Bells, 1999)", optionsShare());

        activity.findViewById(R.id.play).performClick();
        host.runUntil(() -> host.service(SoundboardService.class).hasCurrentTrack());
        // Once the service has a current track, the share uses it, and here the text holds only
        // the title.
        assertEquals("Listening to Church bell", optionsShare());
    }
}
