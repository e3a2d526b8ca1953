package com.evtedor.tamilsongs;

/**
 * Forwards a remote track-info result to owner. The raw HTML is kept only for warning codes -3 and
 * -1.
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

	@Override public final void onWarning(String html, int warningCode)
	{
		if (warningCode == -3
				|| warningCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}
}
