package com.evtedor.tamilsongs;

import android.os.AsyncTask;

/**
 * The track-info lookup a screen holds while its progress dialog shows, so that cancelling the
 * dialog can cancel it: a live stream's statistics (RemoteTrackInfoTask) or a file's tags
 * (AssetTrackInfoLoader, RemoteTrackInfoLoader).
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
