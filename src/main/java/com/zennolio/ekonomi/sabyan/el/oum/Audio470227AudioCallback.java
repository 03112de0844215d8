package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio470227AudioCallback {

	final Audio470227 owner;
	final AudioItem item;

	Audio470227AudioCallback(Audio470227 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	public final void onTrackInfo(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the text in lastBadHtml; any other code leaves the
		// previous value.
		switch (errorCode) {
			case -3:
			case -1:
				owner.lastBadHtml = html;
				break;
		}
	}
}
