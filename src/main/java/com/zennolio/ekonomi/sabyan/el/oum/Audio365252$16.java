package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * Passes Shoutcast track info for one item on to the activity.
 */
final class Audio365252$16 implements ProcessMetadataTask.ProcessMetadataListener {

	private final Audio365252 activity;
	private final AudioItem item;

	Audio365252$16(Audio365252 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void onProcessMetadataComplete(int status, ShoutcastInfo trackInfo) {
		this.activity.showTrackInfo(this.item, trackInfo);
	}

	public void onTrackInfoError(String error, int errorCode) {
		// Only error codes -1 and -3 keep the returned text
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		// Any other error code is ignored.
		this.activity.lastBadHtml = error;
	}
}
