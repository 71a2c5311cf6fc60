/*
 * Passes a web request's result, with its audio item, to the activity's handleWebResult; errors
 * only record their text.
 */
package com.norbefen.djdangdut;

final class Audio347130$16 implements WebRequest.ResultListener {
	final Audio347130 outer;

	final AudioItem item;

	Audio347130$16(Audio347130 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(WebResult result) {
		outer.handleWebResult(item, result);
	}

	@Override
	public final void onError(String string, int code) {
		switch (code) {
		default:
			break;
		// Only codes -1 and -3 keep the text in lastBadHtml; any other code is ignored.
		case -1:
		case -3:
			outer.lastBadHtml = string;
			break;
		}
	}
}
