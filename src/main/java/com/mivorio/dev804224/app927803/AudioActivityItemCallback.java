package com.mivorio.dev804224.app927803;

/**
 * Hands stream metadata results to the tracks activity.
 */
final class AudioActivityItemCallback implements HttpMetadataTask.PlaylistCallback
{
	/**
	 * The tracks activity
	 */
	final Audio493163 tracksActivity;
	/**
	 * The item the metadata was requested for
	 */
	final AudioItem item;

	/**
	 * Constructor
	 *
	 * @param tracksActivity The tracks activity
	 * @param item The item the metadata was requested for
	 */
	AudioActivityItemCallback(final Audio493163 tracksActivity, final AudioItem item)
	{
		this.tracksActivity = tracksActivity;
		this.item = item;
	}

	@Override
	public final void onInfoReady(ShoutcastInfo info) {
		tracksActivity.showTrackInfo(item, info);
	}

	/**
	 * Only codes -3 and -1 are acted on. Every other error is dropped without notice.
	 */
	@Override
	public final void onError(final String html, final int statusCode)
	{
		// Keep the page content for these two error codes
		if (statusCode == -3 || statusCode == -1)
		{
			tracksActivity.lastBadHtml = html;
		}
	}
}
