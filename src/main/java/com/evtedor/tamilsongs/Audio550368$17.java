package com.evtedor.tamilsongs;

final class Audio550368$17
		implements TrackInfoCallback {

	final Audio550368 outer;
	final AudioItem item;

	Audio550368$17(Audio550368 audio550368, AudioItem audioitem) {
		super();

		outer = audio550368;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown for this item.
		outer.removeDialog(3);
		Audio550368.access$5300(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values from an earlier track never show.
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// Always cleared on this path.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio550368.access$5100(outer);
		// Set before access$5500 and showDialog(2) run.
		outer.showingTrackInfo = true;
		Audio550368.access$5500(outer);
		outer.showDialog(2);
	}

}
