/*
 * Bridges a TrackDownloader for one AudioItem to its owner. A finished download goes to
 * applyDownloadResult, and a failure message is kept in owner.errorMessage.
 */
package com.mivorio.dev804224.app927803;

final class Audio493129TrackDownloadListener implements TrackDownloader.DownloadListener {
	final Audio493129 owner;
	final AudioItem item;

	Audio493129TrackDownloadListener(Audio493129 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		Audio493129.applyDownloadResult(owner, item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Error codes other than -3 and -1 are dropped, leaving errorMessage unchanged.
		if (errorCode == -3 || errorCode == -1) {
			owner.errorMessage = errorMsg;
		}
	}
}
