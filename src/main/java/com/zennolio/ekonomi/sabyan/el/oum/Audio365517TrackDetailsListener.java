/*
 * Receives the result of an HTML fetch for one audio item and opens the owner's track info dialog
 * with it. It closes dialog 3 and clears the old info. It takes the title and description from the
 * item and the artist, album and year from the details, then calls updateTrackInfo and opens
 * dialog 2.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365517TrackDetailsListener implements HtmlFetchTask.FetchListener {

    final Audio365517 owner;
    final AudioItem item;

    Audio365517TrackDetailsListener(Audio365517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetchComplete(TrackInfo details) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (details != null) {
            owner.trackInfoArtist = details.artist;
            owner.trackInfoAlbum = details.album;
            owner.trackInfoYear = details.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.comment;

        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
