/*
 * Opens the track-info dialog for an item from its own title and description alone, blanking
 * artist, album, year and shoutcast and resetting the scroll.
 */
package com.evtedor.tamilsongs;

final class TrackInfoReadyRunnable implements Runnable
{
	final Audio550370 owner;
	final AudioItem item;

	TrackInfoReadyRunnable(Audio550370 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override public final void run()
	{
		owner.removeDialog(Audio550370.DIALOG_TRACK_INFO_LOADING);
		owner.clearTrackInfo();
		// Removing the dialog before showDialog makes it be created again with these new fields
		// instead of reusing the old one.
		owner.removeDialog(Audio550370.DIALOG_TRACK_INFO);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio550370.DIALOG_TRACK_INFO);
	}
}
