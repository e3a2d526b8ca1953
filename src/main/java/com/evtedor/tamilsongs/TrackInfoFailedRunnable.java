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
	 * Removes the loading dialog first, then reports the failure in a long toast.
	 */
	@Override public final void run()
	{
		owner.removeDialog(Audio550370.DIALOG_TRACK_INFO_LOADING);
		Toast toast = Toast.makeText(owner,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG);
		toast.show();
	}
}
