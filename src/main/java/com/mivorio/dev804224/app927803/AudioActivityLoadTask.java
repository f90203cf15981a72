package com.mivorio.dev804224.app927803;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blank.
 */
final class AudioActivityLoadTask implements Runnable
{
	/**
	 * The tracks activity
	 */
	final Audio493163 tracksActivity;
	/**
	 * The track to display details for
	 */
	final AudioItem item;

	/**
	 * Constructor
	 *
	 * @param tracksActivity The tracks activity
	 * @param track The track to display details for
	 */
	AudioActivityLoadTask(final Audio493163 tracksActivity, final AudioItem track)
	{
		this.tracksActivity = tracksActivity;
		this.item = track;
	}

	@Override
	public final void run()
	{
		this.tracksActivity.removeDialog(3);
		this.tracksActivity.resetTrackInfoState();
		this.tracksActivity.trackInfoTitle = this.item.title;
		this.tracksActivity.trackInfoArtist = "";
		this.tracksActivity.trackInfoAlbum = "";
		this.tracksActivity.trackInfoYear = "";
		this.tracksActivity.trackInfoShoutcast = "";
		this.tracksActivity.trackInfoDescription = this.item.description;
		// Views are updated after every field is set.
		this.tracksActivity.updateTrackInfoViews();
		this.tracksActivity.showingTrackInfo = true;
		this.tracksActivity.refreshTrackInfoPanel();
		this.tracksActivity.showDialog(2);
	}
}
