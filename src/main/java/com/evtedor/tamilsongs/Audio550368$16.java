package com.evtedor.tamilsongs;

final class Audio550368$16
		implements RemoteTrackInfoTask.ResultCallback {

	final Audio550368 outer;
	final AudioItem item;

	Audio550368$16(Audio550368 audio550368, AudioItem audioitem) {
		super();

		outer = audio550368;
		item = audioitem;
	}

	@Override
	public final void onResult(LoadResult loadresult) {
		Audio550368.access$3300(outer, item, loadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the error text; -2 and other codes are ignored.
		switch (i) {
			case -3:
			case -1:
				outer.lastBadHtml = s;
				break;
			case -2:
			default:
				break;
		}
	}

}
