/*
 * Download listener for one AudioItem of an Audio493957: completion hands the item and result to
 * Audio493957.access$2900, while an error only stores its text in audio.lastBadHtml for some
 * codes.
 */
package com.mivorio.dev804224.app927803;

	final class Audio493957$16
		implements LookupCallback.DownloadListener
{

	@Override
	public final void onComplete(DownloadResult downloadresult)
	{
		Audio493957.access$2900(audio, item, downloadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// only these result codes keep the returned text
		if (i == -3 || i == -1)
			audio.lastBadHtml = s;
	}

	final Audio493957 audio;
	final AudioItem item;

	Audio493957$16(Audio493957 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}
}
