/*
 * Receives the outcome of a metadata fetch for one AudioItem and passes successful results to the
 * owning Audio343565.
 */
package com.norbefen.djdangdut;

final class Audio343565$16 implements MetadataFetchTask.Listener
{
  Audio343565$16(Audio343565 audio343565, AudioItem paramAudioItem) {
    this.audio = audio343565;this.item = paramAudioItem; }
  
  final Audio343565 audio;final AudioItem item;
  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    Audio343565.access$3300(this.audio, this.item, paramShoutcastInfo);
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
