/*
 * Forwards a fetch result for one item to the outer screen's showTrackInfo, and keeps the error
 * string only for codes -3 and -1.
 */
package com.norbefen.djdangdut;

final class Audio347128$16 implements Fetcher.ResultListener {
  final Audio347128 outer;
  final AudioItem item;
  
  Audio347128$16(Audio347128 audio347128, AudioItem audioItem) {
    super();
    outer = audio347128;
    item = audioItem;
  }
  
  @Override
  public final void onResult(AudioResult audioResult) {
    outer.showTrackInfo(item, audioResult);
  }
  
  @Override
  public final void onError(String string, int i) {
    // Any other error code is ignored.
    if (i == -3 || i == -1)
      outer.lastBadHtml = string;
  }
}
