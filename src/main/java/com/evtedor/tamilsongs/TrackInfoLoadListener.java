package com.evtedor.tamilsongs;

/**
 * Forwards a live stream's statistics to owner. On an error the stream uri is kept as lastBadHtml
 * only for codes -3 and -1, and the failure is shown.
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

	@Override public final void onError(String html, int warningCode)
	{
		if (warningCode == -3
				|| warningCode == -1)
		{
			owner.lastBadHtml = html;
		}
		owner.clearTrackInfo();
		owner.runOnUiThread(new TrackInfoFailedRunnable(owner));
	}
}
