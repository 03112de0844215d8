/*
 * Fills the activity's track-info fields for one audio item once a details fetch finishes, then
 * replaces dialog 3 with dialog 2.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365252TrackDetailsListener implements HtmlFetchTask.FetchListener {

	private final Audio365252 activity;
	private final AudioItem item;

	Audio365252TrackDetailsListener(Audio365252 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void onFetchComplete(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year as empty strings rather than null. The title
		// and description always come from the item.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoYear = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoArtist = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.comment;
		// The fields must be set before populateTrackInfo and prepareTrackInfo run, and
		// showingTrackInfo is raised before the dialog is shown.
		this.activity.populateTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.prepareTrackInfo();
		this.activity.showDialog(2);
	}
}
