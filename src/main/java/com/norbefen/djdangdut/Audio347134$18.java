/*
 * Shows dialog 2 for one audio item with only its title and description, after removing dialog 3,
 * leaving artist, album, year and Shoutcast empty.
 */
package com.norbefen.djdangdut;

final class Audio347134$18 implements Runnable {

	final Audio347134 outer;
	final AudioItem item;
	
	Audio347134$18(
		final Audio347134 audioPane274,
		final AudioItem audioItem
	) {
		this.outer = audioPane274;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		// Unlike Audio347134$17, the dialog refresh here runs before the fields are assigned.
		outer.refreshTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);

	}
}
