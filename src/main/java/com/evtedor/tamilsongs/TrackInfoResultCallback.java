package com.evtedor.tamilsongs;

final class TrackInfoResultCallback implements TrackInfoCallback
{
	final Audio550370 owner;
	final AudioItem item;

	TrackInfoResultCallback(Audio550370 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	/**
	 * The fields are filled before the scroll reset. A null trackInfo blanks artist, album and
	 * year instead of leaving earlier values.
	 */
	@Override public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(Audio550370.DIALOG_TRACK_INFO_LOADING);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.removeDialog(Audio550370.DIALOG_TRACK_INFO);
		owner.showDialog(Audio550370.DIALOG_TRACK_INFO);
	}
}
