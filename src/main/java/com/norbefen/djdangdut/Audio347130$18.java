/*
 * Shows the track-info dialog for one audio item using only its title and description.
 */
package com.norbefen.djdangdut;

final class Audio347130$18 implements Runnable {
	final Audio347130 outer;

	final AudioItem item;

	Audio347130$18(Audio347130 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.cancelTrackInfoRequest();
		outer.trackInfoTitle = item.title;
		// Unlike the track-info listener, artist, album, year and shoutcast are always left empty
		// here.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfo();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
