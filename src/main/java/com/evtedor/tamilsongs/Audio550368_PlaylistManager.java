/*
 * Runs playlist work on the IntentService worker thread: a load action reads a saved playlist file
 * through PlaylistLoader and can reject it as too old, an expand action rebuilds the current
 * playlist with tracks from string-array resources through PlaylistBuilder, and a save action
 * writes the current playlist to a file. Each step records a LoadStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through the static readStatus
 * helpers. Results go out as local broadcasts, and the loaded or expanded playlist is kept in a
 * static field that callers share. A cancel intent is acted on in onStartCommand as soon as it
 * arrives, rather than waiting in the queue, by flagging the running loader or builder.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.evtedor.tamilsongs.Playlist.PlaylistBuilder;
import com.evtedor.tamilsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio550368_PlaylistManager extends IntentService
{

	/**
	 * Namespace for action and broadcast names; the extras are built from EXTRA_PREFIX, which does
	 * not include it.
	 */
	public static String getPrefix() {
		return "com.evtedor.tamilsongs.Audio550368.PlaylistManager.";
	}

	private static final String ACTION_PREFIX = getPrefix() + "action.";

	public static final String EXTRA_PREFIX = "com.evtedor.tamilsongs.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Shared-preferences key that setStatus writes and readStatus reads.
	 */
	private static final String STATUS = "STATUS";

	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	/**
	 * Maximum accepted age of the saved file; zero or less skips the age check in loadPlaylist,
	 * and a missing extra means one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the expand intent's filename is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	public static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED
		= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * report it to receivers.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder builder;

	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;

	public Audio550368_PlaylistManager()
	{
		// The name is given to the worker thread that runs onHandleIntent.
		super(Audio550368_PlaylistManager.class.getSimpleName());
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent 
			= new Intent(ACTION_LOAD, null, context, Audio550368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the staleness check, so the file is accepted
		// however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns null when the playlist is stale, not found, unreadable, cancelled or failed. A
	 * cancelled loader leaves the status as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;

		loader = new PlaylistLoader();
		if (loader != null)
		{
			try
			{ 
				// Taken before the load so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis();
				// load from file
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// For example, with a one-day limit of 86,400,000 ms, a timestamp 90,000,000
					// ms before now gives an age over the limit and STALE; a timestamp after now
					// gives a negative age, which is also STALE.
					long existingPlaylistAge = now - loader.timestamp;
					if (maxAgeMillisecs > 0)
					{
						// do not load if too old
						if (existingPlaylistAge < 0 || existingPlaylistAge > maxAgeMillisecs)
						{
							setStatus(LoadStatus.STALE);
							return null;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(LoadStatus.FRESH);
					// AudioService hears of the new playlist before any broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(LoadStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException fx)
			{
				// Caught before IOException because FileNotFoundException is a subclass of it;
				// reversing the order would report NOT_FOUND as ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			}
			catch(IOException iox)
			{
				iox.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the same preferences file that setStatus writes, so any component can check progress;
	 * UNKNOWN means no status has been stored yet, and a stored name matching no LoadStatus
	 * constant makes valueOf throw.
	 */
	static LoadStatus readStatus(ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		String sharedPreferencesName = "com.evtedor.tamilsongs.Audio550368.PlaylistManager";
		SharedPreferences settings = context.getSharedPreferences(
				sharedPreferencesName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(STATUS))
			{
				status = LoadStatus.valueOf(settings.getString(
							STATUS, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so an expansion makes isBusy
		// true either way.
		return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		LoadStatus status = readStatus(context);
		return (status == LoadStatus.SAVING  || status == LoadStatus.EXPANDING);
	}

	/** True while a load, expand or save is under way, so a new save must not be queued. */
	static boolean isBusy(ContextWrapper context)
	{
		return isLoading(context) || isSaving(context);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(LoadStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try 
			{
				loader.save(this, filename);
				setStatus(LoadStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				// Returning here keeps the success path away from the error status and broadcast
				// below.
				return;
			}
			catch(IOException iox)
			{
				iox.printStackTrace();
			}
		}
		// Reached on bad arguments or on an IOException from the save.
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this instance; the framework calls onCreate before
		// delivering any intent to onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left to finish; only loading or parsing is interrupted.
		if (status != LoadStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isParsing()))
			{
				// interrupt loading
				loader.state = PlaylistLoader.State.CANCELLED;
			}
		}
		if (builder != null)
		{
			if (builder.isBuilding() || builder.isExpanding())
			{
				// Only a builder that is still building or expanding is cancelled.
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	private void setStatus(LoadStatus status)
	{
		this.status = status;
		String sharedPreferencesName = "com.evtedor.tamilsongs.Audio550368.PlaylistManager";
		SharedPreferences settings = 
			getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			// we need a Editor object to make preference changes.
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(STATUS, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status just set, so receivers can tell a failed load, save or expand from a
		// cancelled one.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker thread,
		// which is why cancellation is handled here rather than in the queue.
		if (intent != null)
		{
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction))
			{
				cancelled = true;
				if (loader != null)
				{
					// interrupt loading
					loader.state = PlaylistLoader.State.CANCELLED;
				}
				if (builder != null)
				{
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it comes up.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(LoadStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// getLongExtra() method's second parameter is a default
				// value, returned if requested parameter is not present in the
				// Intent
				// default maxAgeMillisecs = 86400000
				// (number of hours * minutes per hour * seconds per minute 
				// * milliseconds per second)
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						(24 * 60 * 60 * 1000));
				// An empty or missing filename fails before any loader is created.
				if (filename == null || "".equals(filename))
				{
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked whether or not a playlist came back, so a cancel overrides the status
				// loadPlaylist set.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled()))
				{
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist == null)
				{
					// notify app that the load failed (if we weren't cancelled)
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				else
				{
					// notify app that the load is complete
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so a receiver calling getCurrentPlaylist
						// sees the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(LoadStatus.SAVING);
				// Saves whatever playlist the last load or expand left in the static field.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(LoadStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					// null passed for filename since we're not saving
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts below, which report the playlist that was being
				// expanded.
				final String originalPlaylistId = playlist.id;
				// Missing resource ids default to 0 and are passed as they are to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty-string filename disables saving; otherwise the flag decides.
				if (!"".equals(filename))
				{
					saveAfterExpanding = 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  
				}
				Playlist expandedPlaylist = null;
				// A cancel that arrived before this intent started stops the expansion before any
				// resources are read.
				if (cancelled)
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					// null passed for filename since we're not saving
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// expand the existing playlist
					Resources resources = getResources();
					if (resources != null)
					{
						// The new builder keeps the id and name of the playlist being expanded.
						builder = new PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null)
						{
							// populate the Playlist from string resources
							// exposed as string arrays
							String[] filesNames = resources.getStringArray(filesResId);
							String[] trackTitles = resources.getStringArray(titlesResId);
							String[] trackDescriptions = resources.getStringArray(
									descriptionsResId);
							String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							// carry over the playlist's properties
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.version = playlist.version;
							expandedPlaylist = 
								builder.addTracks(filesNames, trackTitles, trackDescriptions, trackTypes)
								.build();
						}
					}
				}
				// Checked before the null-result test so a cancelled build reports
				// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if (builder != null && builder.isCancelled())
				{
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					// null passed for filename since we're not saving
					broadcastError(null, originalPlaylistId);
					return;
				}
				if (expandedPlaylist == null)
				{
					setStatus(LoadStatus.ERROR_EXPANDING);
					// null passed for filename since we're not saving
					broadcastError(null, originalPlaylistId);
				}
				else
				{
					// The status is stored and AudioService notified before the expanded broadcast
					// goes out.
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						// notify app that expansion is complete
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers and a following save see the
						// expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						if (saveAfterExpanding)
						{
							// Runs on the same worker thread after the broadcast, moving the
							// status on to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				}
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

}
