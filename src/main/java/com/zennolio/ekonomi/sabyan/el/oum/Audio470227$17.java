package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227$17 implements HtmlFetchTask.FetchListener {

	final Audio470227 this$0;
	final AudioItem audioItem;

	Audio470227$17(Audio470227 audio470227, AudioItem audioitem) {
		this$0 = audio470227;
		audioItem = audioitem;
	}

	@Override
	public final void onFetchComplete(TrackInfo trackdetails) {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = audioItem.title;
		// Null details clear artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (trackdetails != null) {
			this$0.trackInfoArtist = trackdetails.artist;
			this$0.trackInfoAlbum = trackdetails.album;
			this$0.trackInfoYear = trackdetails.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = audioItem.comment;
		this$0.updateTrackInfo();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
