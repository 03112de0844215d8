package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227$16 {

	final Audio470227 this$0;
	final AudioItem audioItem;

	Audio470227$16(Audio470227 audio470227, AudioItem audioitem) {
		this$0 = audio470227;
		audioItem = audioitem;
	}

	public final void onTrackInfo(ShoutcastInfo trackinfo) {
		this$0.showTrackInfo(audioItem, trackinfo);
	}

	public final void onResponse(String s, int i) {
		// Only response codes -3 and -1 store the text in lastBadHtml; any other code leaves the
		// previous value.
		switch (i) {
			case -3:
			case -1:
				this$0.lastBadHtml = s;
				break;
		}
	}
}
