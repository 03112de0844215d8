/*
 * Receives the result of an HTML fetch for one audio item and shows it in the owner's track info
 * dialog. It closes dialog 3 and clears the old info. It fills the title and description from the
 * item and the artist, album and year from the fetched details, then marks the info as showing and
 * opens dialog 2.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365281TrackDetailsListener implements HtmlFetchTask.FetchListener {

    final Audio365281 owner;
    final AudioItem item;

    Audio365281TrackDetailsListener(Audio365281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetchComplete(TrackInfo details) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (details != null) {
            owner.trackArtist = details.artist;
            owner.trackAlbum = details.album;
            owner.trackYear = details.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackShoutcast = "";
        owner.trackDescription = item.comment;

        // All fields are set before setTrackInfoView and showDialog(2), so the dialog opens with
        // this item's values.
        owner.setTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
