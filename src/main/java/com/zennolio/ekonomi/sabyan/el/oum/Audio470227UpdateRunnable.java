package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227UpdateRunnable implements Runnable {

	final Audio470227 owner;
	final AudioItem item;

	Audio470227UpdateRunnable(Audio470227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Shows only title and description, clearing the other fields before dialog 2 opens;
	 * prepareTrackInfoDialog runs before the fields are set.
	 */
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
