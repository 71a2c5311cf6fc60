/*
 * Passes a fetch result for the captured audio item to the owner's handleStreamComplete; on error
 * it may store the text in owner.lastErrorHtml and otherwise ignores the call.
 */
package com.norbefen.djdangdut;

final class Audio347132$16 implements Fetcher.ResultListener {
    final AudioItem item;
    final Audio347132 owner;

    Audio347132$16(Audio347132 author, AudioItem item) {
        owner = author;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        owner.handleStreamComplete(item, audioResult);
    }

    @Override
    public final void onError(String errorText, int errorCode) {
        // Only these error codes keep the error text.
        switch(errorCode) {
            case -3:
            case -1:
                owner.lastErrorHtml = errorText;
                break;
        }
    }

}
