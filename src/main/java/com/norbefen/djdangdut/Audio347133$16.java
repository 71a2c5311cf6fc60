/*
 * Callback for fetching one audio item: a result is handed to the outer Audio347133 together with
 * the item, and an error only records its HTML when the code is -3 or -1.
 */
package com.norbefen.djdangdut;

final class Audio347133$16 implements Fetcher.ResultListener
{
	Audio347133$16(Audio347133 paramAudio347133, AudioItem paramAudioItem)
	{
		this.outer = paramAudio347133;
		this.item = paramAudioItem;
	}

	@Override
	public final void onResult(AudioResult result)
	{
		Audio347133.access$3300(this.outer,this.item, result);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1)) {
			this.outer.lastBadHtml = html;
		}
	}
        
  final Audio347133 outer;
  final AudioItem item;
}
