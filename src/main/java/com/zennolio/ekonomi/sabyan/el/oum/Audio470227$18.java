package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227$18 implements Runnable {

	final Audio470227 this$0;
	final AudioItem audioItem;

	Audio470227$18(Audio470227 audio470227, AudioItem audioitem) {
		this$0 = audio470227;
		audioItem = audioitem;
	}

	/**
	 * Shows only title and description, clearing the other fields before dialog 2 opens;
	 * prepareTrackInfoDialog runs before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.prepareTrackInfoDialog();
		this$0.trackInfoTitle = audioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.comment;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
