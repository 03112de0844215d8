/*
 * Shows the track info dialog for an item using only the item's own title and comment, leaving
 * artist, album, year and shoutcast empty. Unlike the fetch listener, it calls
 * prepareTrackInfoDialog before the fields are filled.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365281UpdateRunnable implements Runnable {

    final Audio365281 owner;
    final AudioItem item;

    Audio365281UpdateRunnable(Audio365281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.comment;
        owner.setTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
