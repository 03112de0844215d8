/*
 * Opens Audio365252's track info dialog 2 for one item, showing only the item's title and
 * description, once dialog 3 is removed.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365252UpdateRunnable implements Runnable {

	private final Audio365252 activity;
	private final AudioItem item;

	Audio365252UpdateRunnable(Audio365252 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfo();
		// Called before the fields are set, whereas Audio365252TrackDetailsListener fills them
		// first.
		this.activity.prepareTrackInfo();
		// Blanked so values from an earlier track don't show.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoDescription = this.item.comment;
		this.activity.populateTrackInfo();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
