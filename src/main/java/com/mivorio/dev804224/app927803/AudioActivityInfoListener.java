/*
 * Receives the loaded TrackInfo for one AudioItem and copies its artist, album and year into the
 * tracks activity's track-info fields, then updates the views, refreshes the panel and shows a
 * dialog. Title and description always come from the item, never from the info, and the Shoutcast
 * field is always cleared.
 */
package com.mivorio.dev804224.app927803;

final class AudioActivityInfoListener implements TrackInfoListener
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
	AudioActivityInfoListener(final Audio493163 tracksActivity, final AudioItem track)
	{
		this.tracksActivity = tracksActivity;
		this.item = track;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo info)
	{
		this.tracksActivity.removeDialog(3);
		this.tracksActivity.resetTrackInfoState();
		this.tracksActivity.trackInfoTitle = this.item.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (info != null)
		{
			this.tracksActivity.trackInfoArtist = info.artist;
			this.tracksActivity.trackInfoAlbum = info.album;
			this.tracksActivity.trackInfoYear = info.year;
		}
		else
		{
			this.tracksActivity.trackInfoArtist = "";
			this.tracksActivity.trackInfoAlbum = "";
			this.tracksActivity.trackInfoYear = "";
		}

		this.tracksActivity.trackInfoShoutcast = "";
		this.tracksActivity.trackInfoDescription = this.item.description;
		this.tracksActivity.updateTrackInfoViews();
		this.tracksActivity.showingTrackInfo = true;
		this.tracksActivity.refreshTrackInfoPanel();
		this.tracksActivity.showDialog(2);
	}
}
