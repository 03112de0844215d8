/*
 * Fills the owner's track-info fields for one item from the tags a fetch returns, then swaps
 * dialog 3 for dialog 2, which shows them.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227TrackDetailsListener implements HtmlFetchTask.FetchListener {

	final Audio470227 owner;
	final AudioItem item;

	Audio470227TrackDetailsListener(Audio470227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onFetchComplete(TrackInfo details) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result, as AssetInfoTask gives for an unreadable track, leaves artist, album and
		// year empty, so only title and description show.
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
