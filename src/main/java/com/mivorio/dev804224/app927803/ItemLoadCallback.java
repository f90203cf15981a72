package com.mivorio.dev804224.app927803;

/**
 * A "closure" in Java to give a track item load callback scope
 * and access to the containing classes.
 *
 */
final class ItemLoadCallback implements HttpMetadataTask.PlaylistCallback {
	final Audio494019 owner;
	final AudioItem item;

    ItemLoadCallback(Audio494019 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int error) {
        // Only error codes -3 and -1 record the URL in owner.lastBadHtml. Other errors are
        // ignored.
        if (error == -3 || error == -1) {
	        owner.lastBadHtml = url;
        }
	}
}
