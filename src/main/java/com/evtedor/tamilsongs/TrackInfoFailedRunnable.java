package com.evtedor.tamilsongs;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio550370 owner;

	TrackInfoFailedRunnable(Audio550370 owner)
	{
		this.owner = owner;
	}

	/**
	 * Removes dialog 3 first, then reports the failure in a long toast.
	 */
	@Override public final void run()
	{
		owner.removeDialog(3);
		Toast toast = Toast.makeText(owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG);
		toast.show();
	}
}
