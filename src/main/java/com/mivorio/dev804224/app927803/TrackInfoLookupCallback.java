package com.mivorio.dev804224.app927803;

// Callback for the track info lookup.
final class TrackInfoLookupCallback implements HttpMetadataTask.PlaylistCallback {
	final Audio494004 owner;
	final AudioItem item;
	
	TrackInfoLookupCallback(final Audio494004 _owner, 
			final AudioItem _item) {
		this.owner = _owner;
		this.item = _item;
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo trackInfo) {
		owner.doPlayAudio(item, trackInfo);
	}

	@Override
	public final void onResponse(final String html, final int websiteResponseCode) {
		// Keep the html content for these response codes.
		if (websiteResponseCode == -3 || 
				websiteResponseCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
