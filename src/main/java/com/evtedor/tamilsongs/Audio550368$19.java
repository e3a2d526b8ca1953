package com.evtedor.tamilsongs;

import android.widget.Toast;

final class Audio550368$19
		implements Runnable {

	final Audio550368 outer;

	Audio550368$19(Audio550368 audio550368) {
		super();

		outer = audio550368;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed, and the failure shows only as a long toast, with no dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
