/*
 * Passes the result of a metadata fetch for one item back to the activity's
 * doneFetchingTotalPlaytime; for error types -1 and -3 the returned HTML is kept in lastBadHtml,
 * and other errors are ignored.
 */
package com.norbefen.djdangdut;

final class ShoutcastResultListener implements MetadataFetchTask.Listener {
    final Audio347126 audio;
    final AudioItem item;

    ShoutcastResultListener(final Audio347126 audio,
                            final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo result) {
        audio.doneFetchingTotalPlaytime(item, result);
    }

    @Override
    public final void onError(final String html, final int errorType) {
        switch (errorType) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;
        }
    }
}
