package com.evtedor.tamilsongs;

/**
 * Forwards a live stream's statistics to owner. On an error the stream uri is kept as lastFailedUri
 * only for a bad page or an unreachable server, and the failure is shown.
 */
final class TrackInfoLoadListener implements RemoteTrackInfoTask.ResultCallback
{
	final Audio550370 owner;
	final AudioItem item;

	TrackInfoLoadListener(Audio550370 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void onResult(LoadResult resultContainer)
	{
		owner.showTrackInfo(item, resultContainer);
	}

	@Override public final void onError(String uri, int errorCode)
	{
		if (errorCode == RemoteTrackInfoTask.ERROR_BAD_PAGE
				|| errorCode == RemoteTrackInfoTask.ERROR_UNREACHABLE)
		{
			owner.lastFailedUri = uri;
		}
		owner.clearTrackInfo();
		owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
	}
}
