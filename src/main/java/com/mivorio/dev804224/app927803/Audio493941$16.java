package com.mivorio.dev804224.app927803;

// Receives the results of a stream info lookup for an audio item
final class Audio493941$16 implements StreamInfoFetcher.Listener {
	final Audio493941 audio;
	final AudioItem item;
	Audio493941$16(Audio493941 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public void onStreamInfo(StreamInfo nowPlaying) {
		Audio493941.access$2900(audio, item, nowPlaying);
	}

	@Override
	public void onResponse(String streamUrl, int responseCode) {
		// For response codes -3 and -1 the stream URL is kept in lastBadHtml; any other code
		// leaves it unchanged.
		if(responseCode == -3 || responseCode == -1) {
		    audio.lastBadHtml = streamUrl;
		}
	}
}
