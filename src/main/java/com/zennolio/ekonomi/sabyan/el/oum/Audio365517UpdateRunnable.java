/*
 * Shows the track info dialog for an item using only its title and comment, leaving artist, album,
 * year and shoutcast empty. Unlike the fetch listener, it calls prepareTrackInfoDialog before
 * filling the fields, and it calls updateTrackInfo after.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365517UpdateRunnable implements Runnable {

    final Audio365517 owner;
    final AudioItem item;

    Audio365517UpdateRunnable(Audio365517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.comment;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
