package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * Receives the result of a track-info lookup for one item and hands it back to the owning
 * Audio365281.
 */
final class Audio365281AudioCallback implements ProcessMetadataTask.ProcessMetadataListener {

    final Audio365281 owner;
    final AudioItem item;

    Audio365281AudioCallback(Audio365281 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onProcessMetadataComplete(int status, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Every other error code is
        // ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
