package com.garvevik.bell;

/**
 * Shows the fetched details of a track: fills the activity's track info fields and swaps the
 * progress dialog (3) for the track info dialog (2).
 */
public class ShowInfoRunnable implements Runnable {

    private final Audio75010 activity;
    private final AudioItem item;
    private final StreamMetadata meta;

    public ShowInfoRunnable(Audio75010 activity, AudioItem item, StreamMetadata meta) {
        super();
        this.activity = activity;
        this.item = item;
        this.meta = meta;
    }

    @Override
    public void run() {
        this.activity.setTrackInfo(this.item, this.meta);
        // setTrackInfo blanks these; the item's own tags fill them back.
        if (this.item.getArtist() != null) {
            this.activity.trackInfoArtist = this.item.getArtist();
        }
        if (this.item.getAlbum() != null) {
            this.activity.trackInfoAlbum = this.item.getAlbum();
        }
        if (this.item.getYear() != null) {
            this.activity.trackInfoYear = this.item.getYear();
        }
        // A new showing opens at the top.
        this.activity.trackInfoScrollY = 0;
        // Set before the dialog appears. The OK and cancel listeners clear it again.
        this.activity.showingTrackInfo = true;
        // The progress dialog goes before the info dialog is shown.
        this.activity.removeDialog(3);
        // A new dialog 2 each time: Robolectric prepares a managed dialog only when it creates it.
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
    }
}
