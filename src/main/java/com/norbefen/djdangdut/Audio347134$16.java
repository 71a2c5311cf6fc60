/*
 * Passes the result of a metadata fetch for one audio item back to its Audio347134: fetched
 * Shoutcast info is applied to that item, and some errors keep the raw response.
 */
package com.norbefen.djdangdut;

final class Audio347134$16 implements MetadataFetchTask.Listener {

	final Audio347134 outer;
	final AudioItem item;
	
	Audio347134$16(
		final Audio347134 audioPane274,
		final AudioItem audioItem
	) {
		this.outer = audioPane274;
		this.item = audioItem;
	}

	@Override
	public final void onInfoFetched(final ShoutcastInfo shoutcastInfo) {
		outer.applyShoutcastInfo(item, shoutcastInfo);
	}

	@Override
	public final void onFetchError(
		final String response,
		final int responseCode
	) {
		// Only response codes -3 and -1 keep the response
		
		if (responseCode != -3 && responseCode != -1) {
			return;
		}
		// This replaces any response kept earlier; other codes leave the kept one unchanged.
		outer.lastBadHtml = response;
	}
}
