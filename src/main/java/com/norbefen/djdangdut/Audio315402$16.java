/*
 * Receives the outcome of a metadata fetch for one AudioItem and passes successful results to the
 * owning Audio315402.
 */
package com.norbefen.djdangdut;

final class Audio315402$16 implements MetadataFetchTask.Listener
{
  Audio315402$16(Audio315402 audio315402, AudioItem paramAudioItem) {
    this.audio = audio315402;this.item = paramAudioItem; }
  
  final Audio315402 audio;final AudioItem item;
  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio315402.access$3300(this.audio, this.item, paramShoutcastInfo);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the returned text in lastBadHtml; other codes are ignored.
    switch (paramInt)
    {
    case -3: 
    case -1: 
      this.audio.lastBadHtml = paramString;
    }
  }
}
