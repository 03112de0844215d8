package com.zennolio.ekonomi.sabyan.el.oum;

/**
 * Receives the result of a track-info lookup for one item and hands it back to the owning
 * Audio365517.
 */
final class Audio365517AudioCallback implements ProcessMetadataTask.ProcessMetadataListener {

    final Audio365517 owner;
    final AudioItem item;

    Audio365517AudioCallback(Audio365517 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onProcessMetadataComplete(int status, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned HTML in lastHtml. Any other error code is
        // ignored.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastHtml = html;
    }
}
