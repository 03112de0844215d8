/*
 * Relays a metadata task's result for one audio item to its activity. Completion hands the info to
 * showTrackInfo whatever the status, and some errors store the returned text in lastBadHtml.
 */
package com.zennolio.ekonomi.sabyan.el.oum;

final class Audio365252AudioCallback implements ProcessMetadataTask.ProcessMetadataListener {

	private final Audio365252 activity;
	private final AudioItem item;

	Audio365252AudioCallback(Audio365252 audio, AudioItem audioItem) {
		this.activity = audio;
		this.item = audioItem;
	}

	@Override
	public void onProcessMetadataComplete(int status, ShoutcastInfo info) {
		this.activity.showTrackInfo(this.item, info);
	}

	public void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the returned text
		if (errorCode != -3 && errorCode != -1) {
			return;
		}
		this.activity.lastBadHtml = html;
	}
}
