package com.evtedor.tamilsongs;

final class Audio550368$18
		implements Runnable {

	final Audio550368 outer;
	final AudioItem item;

	Audio550368$18(Audio550368 audio550368, AudioItem audioitem) {
		super();

		outer = audio550368;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Shows the dialog without fetched info, so artist, album, year and shoutcast are all
		// blank.
		outer.removeDialog(3);
		Audio550368.access$5300(outer);
		// Unlike the track info callback, this runs before the fields are filled and before
		// showingTrackInfo is set.
		Audio550368.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio550368.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
