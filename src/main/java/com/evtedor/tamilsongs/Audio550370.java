/*
 * Shows a playlist of audio tracks, drives a bound playback service and a bound cache service, and
 * keeps the seek bar, buttons, title and row states in step with them. On creation the playlist is
 * either built at once from resource arrays or requested from a playlist manager service. That
 * service answers with a local broadcast, which replaces the playlist field, hands the list to the
 * playback service and rebinds the list adapter. onStart binds both services and registers three
 * local receivers, and onStop undoes each step, so broadcasts and service calls only reach the
 * screen while it is started. The playlist, audioService and audioCacheService fields are shared
 * by the UI callbacks, the receivers and a background task that reconciles cached-file states with
 * the player. A long press on a row offers track info, setting the track as a phone sound after
 * the write-settings and storage permission steps, sharing, and cache or playback actions chosen
 * by menu group id.
 */
package com.evtedor.tamilsongs;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the item-click and the
 * context-menu listener for the playlist adapter. refreshPlaylistAdapter builds that adapter with
 * this activity passed in all three listener slots.
 */
public class Audio550370 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * True from the cache service's onServiceConnected until onStop unbinds it. onStart checks it
     * so the cache service is bound at most once per start.
     */
    private boolean cacheServiceBound;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The most recently started sync. onStop cancels it with interruption and drops the reference;
     * a cancelled AsyncTask gets onCancelled, which is empty here, instead of onPostExecute.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Contents of the track-info dialog. showTrackInfo fills them and onPrepareDialog renders
     * them. onSaveInstanceState and onCreate carry them across recreation, so a dialog that was
     * open reappears with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_TRACK_INFO_LOADING)
     * and read by onPrepareDialog to start the lookup. It is saved under "GettingTrackInfo", and a
     * non-null value after recreation makes onCreate request the playlist with a zero age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup. onDestroy and the loading dialog's cancel listener cancel it, and
     * showTrackInfo and the IOException path drop it once the lookup is over.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewUri before a live-stream lookup starts. It is volatile, so a write from
     * another thread is seen by the main thread. It is saved and restored under the "LastBad7Html"
     * key.
     */
    volatile String lastFailedUri;

    protected LinearLayoutManager layoutManager;
    /**
     * playlistExpandable selects the manager-service path for loading and saving.
     * refreshInProgress remembers a spinner request made before the refresh menu item existed.
     */
    private boolean playlistExpandable, autoPlayPending, refreshInProgress;
    /**
     * Set only when onCreateOptionsMenu keeps the refresh item. startRefreshing and stopRefreshing
     * swap its action view between a ProgressBar and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable when the
     * playlist is loaded through the manager service.
     */
    private boolean needRefreshAction;

    /**
     * -1 means the app label resource has not been looked up yet. onCreate resolves it once, and
     * the share paths pass it to AppLabels.getLabel.
     */
    int appLabelRes = -1;

    /**
     * Static, so one checker instance serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Reads the class names from the R.array.activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate relies on this layout containing the music_controls stub
        // and the recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio550370_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Stores the text in statusText before touching the view, so the title survives a missing view
     * and is saved by onSaveInstanceState. The view is looked up lazily because playTrackAt and
     * onStop reset titleView to null.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(titleText);
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album and year
     * "1999" give "Song (A, 1999)", and a remote item then gets a space plus its URI. With an
     * empty title the URI alone is used, or "" if that is empty too. The result is always passed
     * through the listening_to format string.
     */
    private String describeTrack(AudioItem trackItem) {
        // Starting empty means a null item still reaches the format step, with an empty argument.
        String s = "";


        if (trackItem != null) {

            s = trackItem.title;


            // A null or empty title goes to the URI-only branch below.
            if (s != null && s.length() > 0) {

                String artistText = trackItem.artist;
                String albumText = trackItem.album;
                String yearText = trackItem.year;

                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present. The nested branches put ", " only between parts that are present.
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";

                    if (hasArtist) {
                        s += artistText;

                        if (hasAlbum) {
                            s += ", " + albumText;

                            if (hasYear) {
                                s += ", " + yearText;
                            }
                        } else if (hasYear) {
                            s += ", " + yearText;
                        }
                    } else if (hasAlbum) {
                        s += albumText;

                        if (hasYear) {
                            s += ", " + yearText;
                        }
                    } else if (hasYear) {
                        s += yearText;
                    }

                    s += ")";
                }

                // Remote items carry their URI in the text. The separating space is skipped when
                // nothing came before it.
                if (trackItem.isRemote()) {
                    if (s.length() > 0)
                        s += " ";

                    s += trackItem.uri;
                }
            } else {
                // Without a title the URI stands alone, and a null URI is normalised to "" so the
                // format call never receives null.
                s = trackItem.uri;

                if (s == null || s.length() <= 0)
                    s = "";
            }
        }

        s = getString(R.string.listening_to, s);

        return s;
    }

    /**
     * Runs when a bind from onStart or playTrackAt completes. It takes the service from the
     * binder, refreshes the controls, reconciles the two playlists and then honours any pending
     * auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is expected to be a ServiceBinder whose reference yields the service. The
            // yielded value can be null, which is why the later steps check audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.reference.get();
            serviceBound = true;
            // Refreshing first makes the seek bar, times and buttons reflect the service before
            // the playlists are reconciled.
            syncPlaybackUi();
            if (audioService != null) {
                // A service paused on this screen's playlist is signalled by blinking the
                // elapsed-time label.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks simply adopts this playlist. The retry count is reset
                // and any resume request cleared, so the service starts from a clean state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                } else {

                    // When the service already holds an equivalent list, this screen switches to
                    // the service's instance, so both sides see one current index and player
                    // state, and the adapter is rebound to it. A list judged different is left
                    // untouched.
                    if (playlist.isSame(servicePlaylist)) {

                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra. It is
                // cleared after use so a later reconnection does not start the track again;
                // autoPlayPending plays the first track instead.
                if (autoPlayTrack >= 0) {


                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators come from the saved preferences rather than from the service.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that tracks downloaded files. On connection it switches the service
     * to the "audio_cache.dat" store and passes this screen's own "Audio550370_cache.dat" name to
     * mergeAndDelete. It then starts a sync, now that both the playlist and the service may be
     * present.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.reference.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio550370_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // activeLoader is dropped together with the flag.
            activeLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible. blinkVisible is
     * toggled after it is applied, so successive ticks alternate.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stopping the blinker alone could leave the label hidden mid-cycle, so the label is forced
     * visible afterwards. Nothing happens when the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Re-reads the seek bar on every call because onStop nulls it. With a service playing this
     * playlist, it copies duration, position, title and button state and starts the one-second
     * ticker. Otherwise it resets every control to the idle "no track" state.
     */
    private void syncPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isTrackLoaded()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, nothing has been shown, or "no track" is shown. In any other case, text
                // set by broadcasts, such as an error message, is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                // The service reports -1 when position or duration is unknown, and "0:00" is shown
                // in that case.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                // The ticker reposts itself each second only while playing, so a single post here
                // starts the updates.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressTicker, 1000L);
            } else
                seekBar.setProgress(0);

            // A new listener replaces the previous one on each sync. Only user drags seek, and
            // only when this playlist is the one playing; the elapsed-time label follows the thumb
            // either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist())
                            audioService.seekTo(progress);

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Covers both the case of no bound service and that of a service playing another
            // playlist. Rows are redrawn further down so none keeps a playing mark.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * False when either side is missing; otherwise Playlist.isSame decides, so an equivalent list
     * in another instance also counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            playingCurrent = playlist.isSame(servicePlaylist);
        }

        return playingCurrent;
    }

    /**
     * Sets the current index on this screen's playlist and takes the item from the adapter. It
     * then hands the playlist to the service and sends a play intent with the index. Nothing is
     * started when the adapter, the item or the service is missing, though the index change stays.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;

        if (trackItem != null) {
            if (audioService != null) {

                // The playlist is given to the service before the intent, so the index in
                // "TRACK_INDEX" refers to this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                audioService.setResumeRequested(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", position);
                // startService keeps the service running independently of the bind, so playback
                // continues after onStop unbinds.
                startService(intent);

                // Dropping the cached title view makes the next syncPlaybackUi fetch it again and
                // also take the service's now-playing text, because that method updates the title
                // whenever titleView is null.
                titleView = null;

                // If no bind is live, one is started with the same intent and the controls refresh
                // in onServiceConnected; otherwise they refresh now.
                if (!serviceBound) {
                    // Marks a bind in flight, so onStart does not bind again and onStop still
                    // unbinds.
                    serviceBinding = true;

                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Caches the elapsed-time view on first use; onStop does not reset it.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Polls the service once a second and copies the position to the seek bar and label, showing
     * "0:00" when the service reports -1. It reposts itself only while the service is still
     * playing. It also stops once audioService or seekBar is null.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };


    /**
     * True while the track-info dialog should be visible. Both dismiss paths of the dialog clear
     * it, and after recreation onCreate uses it to request the playlist with a zero age.
     */
    boolean showingTrackInfo;


    /**
     * Result handler for a finished info lookup, which may arrive off the main thread. The pending
     * fields are cleared at once, and the UI work is posted to the handler created with the
     * activity. A null or empty result yields a dialog with only the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {

        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    String s;

                    // Only a non-empty result adds the stream's own title and the status block.
                    // The comparison is by reference to LoadResult.empty().
                    if (result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        // The stream's title goes after a blank line. Example: item "Radio" and
                        // stream title "Live" give "Radio", two line separators, then "Live".
                        if (result.getTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + result.getTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the online text and zero the offline text. The
                        // listener counts, peak, maximum and bitrate follow, one per line, with no
                        // separator after the last.
                        s = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        s += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator;
                        s += getString(R.string.metadata_peak_listeners, result.peakListeners) + separator;
                        s += getString(R.string.metadata_max_listeners, result.maxListeners) + separator;
                        s += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        s = "";
                    }

                    // Artist, album and year are cleared and the scroll offset reset, so
                    // onPrepareDialog hides those sections and opens the description at the top.
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog makes onPrepareDialog run, which copies the fields above into the
                    // inflated view.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup, so a later save or cancel doesn't restart it.
     */
    void clearTrackInfo() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * True for a non-null URI that differs from the last recorded failure. While no failure is
     * recorded, any non-null URI counts as new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * Requires a bound cache service, a non-empty name and an existing file at the path the
     * service maps the name to. CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Pause is shown only when playback is running and the service holds this playlist; otherwise
     * play is shown. Example: a service playing another screen's list leaves play visible here
     * even with playing true.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean validState = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility(validState ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility(validState ? View.VISIBLE : View.GONE);
    }

    /**
     * SEQUENTIAL restores the shuffle drawable in the plain icon colour. SHUFFLE keeps the current
     * drawable and tints it with the accent colour. Any other value falls into the SEQUENTIAL case
     * through the default label.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS share the repeat drawable, while ONE_TRACK switches to the repeat-one
     * drawable. Any unlisted value is treated as OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, reshuffling each
     * when SHUFFLE is chosen. It then updates the indicator, stores the mode name and shows the
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching back to SEQUENTIAL only changes the mode field here; no reordering call is
            // made.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service list is reshuffled only when its order differs from the local list. A
            // list the two sides share, already shuffled above, is therefore not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = playlist != null ? servicePlaylist.sameOrder(playlist) : false;
                if (!sameOrder)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // The enum name is stored under "PLAYLIST_MODE", and getSavedShuffleMode reads it
                // back with valueOf, so renaming a constant breaks stored values. commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // The options menu passes null, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, then on the local playlist, refreshes the indicator and stores
     * the name under "REPEAT_MODE". Unlike shuffle, there is no reordering step.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One Toast instance is reused and its text replaced, so rapid taps update a single message
     * rather than queueing several. Null or empty text is ignored.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }

        }
    }

    /**
     * A colour of -1 means the toolbar supplied none, so the accent is taken from the primary text
     * colour of the toolbar theme. If that theme attribute does not resolve, accentColor keeps its
     * previous value. The shuffle and repeat icons use the theme's secondary text colour, and the
     * other controls use the accent.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeAttributes.primaryTextColor(ThemeAttributes.themedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        // iconColor falls back to the accent when no toolbar theme resolves.
        iconColor = accentColor;
        int themeId = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            iconColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.themedContext(this, themeId), accentColor);

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(accentColor);

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setTextColor(accentColor);

        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setTextColor(accentColor);
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays and save
     * it. A named, empty skeleton carrying the saved modes is first stored statically in the
     * manager. The service then gets resource ids rather than data, and the reply arrives as
     * PLAYLIST_EXPANDED; the refresh spinner runs until then.
     */
    private void expandPlaylist() {


        Intent intent = new Intent("com.evtedor.tamilsongs.Audio550370.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio550370_PlaylistManager.class);


        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);

        // This name must match the one used for the resource-built list in onCreate.
        pb.name = "Audio550370/playlist_992180_352275_550370";


        // The builder gets no track arrays here; those reach the manager as resource ids in the
        // intent extras below.
        pb.source = Playlist.PlaylistSource.AUTOMATIC;


        pb.shuffleMode = getSavedShuffleMode();
        pb.repeatMode = getSavedRepeatMode();


        // Records this activity's class name as the owner of the built playlist.
        pb.ownerClass = getClass().getName();

        // The intent carries no playlist, so the skeleton is handed over through this static
        // setter and must be set before startService.
        Audio550370_PlaylistManager.setLoadedPlaylist(pb.build());


        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILES_RES_ID"

                , R.array.Audio550370_track_files
        );


        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.TITLES_RES_ID"

                , R.array.Audio550370_track_titles
        );


        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID"

                , R.array.Audio550370_track_descriptions
        );


        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID"

                , R.array.Audio550370_track_types
        );


        // loadPlaylistService and savePlaylistToService use the same file name, so the expanded
        // list is the one later loads read.
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550370_playlist.json");
        // Tells the manager to write the file once expansion finishes, which is why the
        // PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        startService(intent);

        startRefreshing();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll row, starts a cache sync and runs any pending auto-play. It
     * returns early when the recycler view is missing.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio550370));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // "listIndex" lives in this activity's private preferences and is written by
        // savePlaylistState; 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);

        }

        startCacheSync();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean playingCurrent = playlist.isSame(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused on this list is never restarted.
                // Example: a service paused on this list stays paused, yet both flags are cleared
                // anyway.
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)
                        )
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                boolean playingCurrent = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)
                        )
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    // Brings the service's playlist in line with a freshly loaded one before handing it over.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.validate();

                // Callers in this class assign the playlist field to the new list before calling,
                // so this compares the service's list with newPlaylist itself. An identical list
                // skips the index search.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing an unrelated list keeps it. The method returns before
                    // setPlaylist and leaves the retry count alone.
                    if (!servicePlaylist.isSame(newPlaylist))
                        return;

                    // The service list's index is trusted only when its item equals the service's
                    // current item. Otherwise the now-playing item is searched in the new list,
                    // first as an item and then by URI. -1 results when it is absent or nothing is
                    // playing.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.get(currentTrack), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();

                        if (nowPlayingItem != null) {
                            currentTrack = newPlaylist.indexOf(nowPlayingItem);

                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index the new list cannot hold, including -1, leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The new list inherits the service's playback state, so later saves record that
                // state.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist at all; the new list is then handed
            // over without any index work.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Inflates the controls, wires the listeners and the recycler view, and restores saved fields.
     * It then either builds the playlist from resources now or leaves loading to the playlist
     * manager. The manager's reply is received only once onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio550370_activity_title
        );

        // Views defined in the stub layout do not exist until it is inflated, so the controls are
        // looked up afterwards. An inflated id of View.NO_ID keeps the id from the layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // A stub that inflates nothing is hidden rather than left in the layout.
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        // These lookups depend on the stub having been inflated just above.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler; there is no null check before setHasFixedSize.
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the recycler skip laying itself out again when row content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = AppLabels.getLabelRes(this);

        boolean gettingTrackInfo = false;
        // A non-null bundle means recreation; each key read here matches one written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A non-null pending item means a lookup was running when the old instance went away.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown right away, before any service connects.
            if (statusText != null)
                setTrackTitle(statusText);



            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1, the default, means no auto-play was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // The "fromNotification" extra is read, but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager already loading for this screen will broadcast its result, so no second
        // request is made.
        if (!Audio550370_PlaylistManager.isLoading(this)) {

            // Decides from the track-type and file resource arrays whether the playlist must be
            // expanded by the manager service.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio550370_track_types
                    , R.array.Audio550370_track_files
            );


            if (playlistExpandable) {

                needRefreshAction = true;
                // One day in milliseconds: 60 × 60 × 24 × 1000 = 86,400,000.
                long maxAgeMillis = 60 * 60 * 24 * 1000;

                // When the info dialog was open or loading, the age limit passed to the manager
                // becomes 0 instead.
                boolean reloading = showingTrackInfo || gettingTrackInfo;
                if (reloading)
                    maxAgeMillis = 0;

                loadPlaylistService(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays,
                // under the same name expandPlaylist uses, and shown at once.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio550370/playlist_992180_352275_550370";

                pb = pb.fromResources(this
                        , R.array.Audio550370_track_files
                        , R.array.Audio550370_track_titles
                        , R.array.Audio550370_track_descriptions
                        , R.array.Audio550370_track_types
                );

                pb.source = Playlist.PlaylistSource.AUTOMATIC;

                pb.shuffleMode = getSavedShuffleMode();
                pb.repeatMode = getSavedRepeatMode();
                pb.ownerClass = getClass().getName();

                playlist = pb.build();

                refreshPlaylistAdapter();
            }
        } else {

            // With a load already running, the flags are recomputed only on a fresh start, because
            // after recreation the bundle has already restored them.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio550370_track_types, R.array.Audio550370_track_files);


            if (Audio550370_PlaylistManager.isExpanding(this))
                startRefreshing();
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);



        // Records the current display rotation in the rotation field.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();

        if (defaultDisplay != null)
            rotation = defaultDisplay.getRotation();

        // -1 asks applyToolbarTheme to take its colours from the toolbar theme;
        // onToolbarSwatchReady may later apply real swatch colours.
        applyToolbarTheme(-1);
    }

    /**
     * Saves the dialog fields, the pending lookup item, the refresh flags and the title under the
     * keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when a lookup is pending, so a missing key reads back as null and no lookup
        // is assumed.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastFailedUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing.
        // Otherwise no offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);


        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {

        // Cancels the running info lookup with interruption allowed. The pending item is cleared
        // whether or not a task existed.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;


        // The bind was already released in onStop; dropping the reference keeps later code from
        // reaching the service through this instance.
        audioService = null;


        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and the playlist's state and index each time the screen loses the
        // foreground.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same content layout onCreate used.
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives the toolbar swatch colours. -1 for the background leaves the control strip's colour
     * as it was. The foreground colour is passed on, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(foregroundColor);
    }

    /**
     * If the refresh item exists, its action view becomes a spinner. Otherwise refreshInProgress
     * is set, so onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshInProgress = false;
        } else
            refreshInProgress = true;
    }

    /**
     * Clears the spinner and the pending flag together, so a later menu creation does not restart
     * it.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);

        refreshInProgress = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Binds the playback service, registers the three local receivers, binds the cache service and
     * refreshes the controls. Each step is guarded by a flag or a null check, and onStop reverses
     * each one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // Skipped when a bind is live or already in flight; BIND_AUTO_CREATE creates the service
        // if it does not exist.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.evtedor.tamilsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is non-null exactly while its receiver is registered, because onStop
        // unregisters it and nulls the field; this prevents double registration.
        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent within this process, and only
            // while the receiver is registered.
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.evtedor.tamilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evtedor.tamilsongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evtedor.tamilsongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evtedor.tamilsongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evtedor.tamilsongs.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The cache service connection starts a cache sync as soon as it completes.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Refreshes the controls from whatever service reference is currently held.
        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist through the manager unless a save is already running. It then
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops the
     * cached views.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable) {
            if (!Audio550370_PlaylistManager.isSaving(this))
                savePlaylistToService();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);

            cacheSyncTask = null;
        }

        // The connection is unbound even when only a bind is in flight, because bindService has
        // already registered it.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }



        // The nulled views force fresh lookups after a restart. The ticker also stops, because it
        // checks seekBar.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Only expandable playlists are reconsidered. A manager status of EXPANDED triggers a new
     * expansion and SAVED a reload that allows one-day-old data; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Ad state is reset only for expandable playlists on restart.
            AdHelper.reset();
            LoadStatus status = Audio550370_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED)
                expandPlaylist();
            else if (status == LoadStatus.SAVED)
                loadPlaylistService(60 * 60 * 24 * 1000);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.evtedor.tamilsongs.Audio550370.PlaylistManager.action.LOAD", null, this, Audio550370_PlaylistManager.class);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550370_playlist.json");

        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static slot, so the field is stored there before the
     * SAVE intent goes out. A null playlist is passed on as it is.
     */
    private void savePlaylistToService() {
        Intent intent = new Intent("com.evtedor.tamilsongs.Audio550370.PlaylistManager.action.SAVE", null, this, Audio550370_PlaylistManager.class);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550370_playlist.json");



        Audio550370_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the results of the ringtone service; both actions are matched, but no handling
     * follows.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtedor.tamilsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playback broadcasts to the controls, but only while the service holds this screen's
     * playlist. Broadcasts about another list are ignored entirely.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.evtedor.tamilsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evtedor.tamilsongs.extra.STATE");

                intent.getIntExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so the service must send one of
                // the enum constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Stopped:
                        // The seek bar may have been nulled, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real track title is cleared on stop, while a "no track" title stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button and zeroes the progress before any position
                    // is known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    // A full sync restarts the one-second ticker and refreshes the duration and
                    // title for the new track.
                    case Playing:
                        syncPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }


                // Every state change redraws the rows so their play marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.evtedor.tamilsongs.broadcast.POSITION_CHANGED".equals(action)) {

                // Positions are applied only while the seek bar is held, which is from a sync
                // until onStop.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.evtedor.tamilsongs.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.evtedor.tamilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.evtedor.tamilsongs.extra.NOW_PLAYING_TEXT");



                // An empty text means nothing is loaded. A stopped service with a real title
                // blanks it instead, matching the Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if ("com.evtedor.tamilsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.evtedor.tamilsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE");

                // A null message keeps the current title.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the playlist
     * field, take the saved modes, are passed to the service and rebind the list. A missing file
     * leads to expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {


                // Worked out before the field is replaced: false with no service, true when the
                // service has no playlist, and otherwise isSame against the old list.
                boolean playingCurrent = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSame(playlist);

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // The manager stores its result statically; null leaves the current playlist and
                // UI as they are.
                Playlist loadedPlaylist = Audio550370_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;
                    // The saved preferences override whatever modes were stored in the playlist
                    // file.
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Writes the loaded list, now carrying the saved modes and the service's
                    // state, back through the manager.
                    savePlaylistToService();

                    // When the service was on this screen's list or had none, the new instance is
                    // handed over again, even after syncServicePlaylist.
                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    syncPlaybackUi();


                    // Restarts the blinking label if the service is paused on this playlist.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {


                // A missing or too old file leads to rebuilding the list from resources, which
                // also saves it.
                expandPlaylist();
            } else if ("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {


                // Same steps as the loaded case minus the save, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                boolean playingCurrent = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSame(playlist);

                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();


                Playlist loadedPlaylist = Audio550370_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (playingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshing();
            } else if ("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.evtedor.tamilsongs.Audio550370.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName =
                        intent.getStringExtra("com.evtedor.tamilsongs.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws for an unknown status name; a null name skips the switch.
                    LoadStatus status = LoadStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Its handler does nothing with the broadcasts it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Saves the first fully visible row (row 0 when none is fully visible), plus the playlist's
     * player state and current index, into this activity's private preferences. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaylistState() {

        if (layoutManager != null) {

            int firstVisiblePosition =

                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1)
                firstVisiblePosition =

                        0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat choices. It is separate from the
     * activity-private file that getPreferences returns for the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evtedor.tamilsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none is stored. An unknown stored name makes
     * valueOf throw. The fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
            Playlist.RepeatMode mode = null;
            SharedPreferences prefs = getPrefs();

            if (prefs != null)
                mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

            if (mode == null) {
                if (playlist != null)
                    mode = playlist.repeatMode;
                else if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }

            return mode;
    }

    /**
     * Same scheme for shuffle under "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
            Playlist.ShuffleMode mode = null;
            SharedPreferences prefs = getPrefs();

            if (prefs != null)
                mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

            if (mode == null) {
                if (playlist != null)
                    mode = playlist.shuffleMode;
                else if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }

            return mode;
    }


    /**
     * Checks the radio items in the shuffle and repeat submenus to match the saved modes; menus
     * without those items are left alone.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
            if (modeMenuItem != null) {

                SubMenu modeSubMenu = modeMenuItem.getSubMenu();

                if (modeSubMenu != null) {

                    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                    boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;

                    MenuItem modeItem = modeSubMenu.findItem(sequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                    if (modeItem != null)
                        modeItem.setChecked(true);
                }
            }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {

                SubMenu repeatSubMenu = repeatModeItem.getSubMenu();

                if (repeatSubMenu != null) {

                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    int id = R.id.repeat_mode_off;

                    // Unlisted values fall to the off item through the default label.
                    switch (repeatMode) {
                        default:
                        case OFF:
                            id = R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            id = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            id = R.id.repeat_mode_all;
                            break;
                    }

                    MenuItem modeItem = repeatSubMenu.findItem(id);

                    if (modeItem != null)
                        modeItem.setChecked(true);
                }
            }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Inflates the options menu and keeps or removes the share and refresh items. It records the
     * refresh item so a pending spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater optionsMenuInflater = getMenuInflater();
        optionsMenuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needRefreshAction is set, and refreshInProgress,
        // possibly restored from the bundle, starts its spinner.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshing();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and the result to the base class's three-argument overload.
        return super.onCreateOptionsMenu(optionsMenuInflater, menu, result);
    }


    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException. Callers in this class pass only the three supported constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Validates before asking SetRingtoneService to install the track: external storage must be
     * mounted, the index valid and the item not a live stream, and a ringtone needs a phone radio.
     * Each failure shows a long toast and returns.
     */
    private void setAsSound(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType))
                        , Toast.LENGTH_LONG).show();
                return;
        }

        if (playlist != null) {

            AudioItem audioItem = playlist.isValidIndex(position) ? playlist.get(position) : null;

            if (audioItem != null) {
                if (audioItem.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType))
                            , Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                }

                // The item, the playlist folder and the sound type travel in the intent. The
                // service's outcome comes back as a local broadcast to SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
                setRingtoneIntent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These flags gate the context-menu entries and the share action; they are initialised true
     * and not reassigned in this class.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;


    // Starts the cache sync once the playlist and the cache service are both here.
    private void startCacheSync() {
        // A new task is created on every call, and the field keeps only the latest one for onStop
        // to cancel.
        if (playlist != null && audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio550370 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Storage readability and writability are sampled once per run, not per track.
                boolean readable = StorageState.isReadable();
                boolean writable = StorageState.isWritable();
                if (activity.audioService != null) {
                    // When the service is not playing this playlist, a placeholder item from
                    // AudioItem.empty() stands in as the current item, and each track's matches()
                    // result is computed against it.
                    boolean playingCurrent = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                            playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop also ends early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem == null)
                            continue;
                        String uri = trackItem.uri;
                        boolean isCurrent = trackItem.matches(currentItem);
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A saved entry whose file is unreadable or gone is marked unsaved.
                            if (cacheItem.saved) {
                                if (!(readable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemSaved(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemSaved(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries are queued again only when storage is writable, and
                            // only for remote tracks that are not live streams.
                            if (writable && cacheState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isRemote() && !trackItem.trackType.isLiveStream())
                                    activity.audioCacheService.enqueueDownload(trackItem.uri);
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isCurrent)) {
                                // A PLAYING or STREAMING mark on a track that is not the service's
                                // current one for this list is turned into STOPPED.
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's entry mirrors the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other player state leaves the entry as
                        // it is and moves on to the next track.
                        if (playingCurrent && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // With no playback service, only the saved-file checks run; play states left
                    // from earlier playback stay as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.get(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (readable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (readable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed flag is what onPostExecute receives.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are redrawn only when something changed, the task was
         * not cancelled and the recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object postExecute) {
            Boolean changed = (Boolean) postExecute;
            if (isCancelled() || !changed || activity.recyclerView == null)
                return;
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }


    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when the cache service connects. Methods that need it check for null, and some fall back
     * to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private AudioCacheCallbacks activeLoader;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * The last title shown, kept even when the title view is missing, and saved across recreation.
     */
    private String statusText;

    /**
     * The request code and track index of a sound-setting action in progress; -1 means none. They
     * carry the user's choice across the permission dialogs and the settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart with the playback type from PodcastPreferences.
     */
    private PlaybackType playerType = PlaybackType.STREAM;
    private Toast toast = null;
    /**
     * Initial accent and icon colours; applyToolbarTheme replaces them when a colour resolves.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until unbinding. serviceBinding marks a bind
     * request that onStop has not yet cleared.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;


    private AudioService audioService;

    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index to play on connection or after loading; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Inflated for the track-info dialog. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;

    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and a sound request is pending, it continues with the storage permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == REQUEST_NOTIFY_SYSTEM_SETTINGS_CHANGED) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    saveToStorage(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A grant counts only when the first result is PERMISSION_GRANTED, so an empty result array
     * counts as denied. The request code picks the sound type, and the pending fields are cleared
     * afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        boolean granted = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        int soundType = -1;

        switch (requestCode) {
            case PERMISSION_GET_RINGTONE:

                if (granted) {
                    soundType = RingtoneManager.TYPE_RINGTONE;

                    // pendingTrackIndex still holds the row chosen before the permission dialog.
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
            case PERMISSION_GET_NOTIFICATION:

                if (granted) {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;

                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
            case PERMISSION_GET_ALARM:

                if (granted) {
                    soundType = RingtoneManager.TYPE_ALARM;

                    setAsSound(pendingTrackIndex, soundType);
                }
                break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * 1 to 3 serve both as context-menu group ids and as permission request codes, and the code
     * matches one against the other. The two DIALOG values are dialog ids in a separate
     * space, so the overlap with 2 does not matter.
     */
    private static final int REQUEST_NOTIFY_SYSTEM_SETTINGS_CHANGED = 50;
    private static final int PERMISSION_GET_RINGTONE = 1;
    private static final int PERMISSION_GET_NOTIFICATION = 2;
    private static final int PERMISSION_GET_ALARM = 3;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Before Android 6.0 there is no runtime write-settings permission, so true is returned.
     */
    private boolean canWriteSettings() {
            boolean result = true;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                result = Settings.System.canWrite(this);
            }

            return result;
    }

    /**
     * Without a telephony manager the device is assumed to have a phone; otherwise PHONE_TYPE_NONE
     * means no phone radio.
     */
    private boolean hasTelephony() {
            boolean hasTelephony = true;

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            }

            return hasTelephony;
    }

    /**
     * Second step of setting a sound, after the write-settings check. Without storage permission
     * it asks for it, first with an explanation dialog when the platform recommends one, and the
     * answer arrives in onRequestPermissionsResult with the same request code. With permission it
     * sets the sound at once and clears the pending fields.
     */
    private void saveToStorage(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {



            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {



                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        switch (arg1) {
                            case DialogInterface.BUTTON_POSITIVE: {

                                // The listener runs later, so the request code is read from the
                                // field set above.
                                ActivityCompat.requestPermissions(Audio550370.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
            } else {

                // The request code doubles as the sound-type selector when the answer comes back.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {


            switch (requestCode) {
                case PERMISSION_GET_RINGTONE:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_GET_NOTIFICATION:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_GET_ALARM:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons go to the same click listener, which tells them apart by the button constant.
     * Cancelling by back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener,
                                   DialogInterface.OnCancelListener cancelListener) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder = builder.setMessage(message);
            builder = builder.setPositiveButton(android.R.string.ok, yesListener);
            builder = builder.setNegativeButton(android.R.string.cancel, yesListener);
            builder = builder.setOnCancelListener(cancelListener);
            builder.create().show();
    }

    /**
     * Records the pending request, then asks the user to open the system screen that grants this
     * package write-settings access. The return lands in onActivityResult with code 50, and
     * declining clears the pending fields.
     */
    private void requestWriteSettingsThenRecord(int requestCode, int position) {
                pendingRequestCode = requestCode;
                pendingTrackIndex = position;

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        switch (arg1) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evtedor.tamilsongs"));
                                startActivityForResult(intent, REQUEST_NOTIFY_SYSTEM_SETTINGS_CHANGED);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }


    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both of its dismiss paths clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                }).create();
            // An indeterminate progress dialog. Cancelling it cancels the lookup task and removes
            // the dialog, so the next showDialog builds a new one and onPrepareDialog starts a
            // fresh lookup.
            case DIALOG_TRACK_INFO_LOADING: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;

                            // removeDialog runs only when a task existed.
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener);

                return progressDialog;
            }
        }
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts a lookup for the loading dialog.
     * Managed dialogs are prepared again each time they are shown, including after recreation, so
     * a pending item leads to a new lookup then.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);

            switch (id) {
                default: {
                    break;
                }
                case DIALOG_TRACK_INFO: {
                    // Each section's heading, divider and text are shown together when the field
                    // is non-empty, and all hidden otherwise.
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView titleView;
                        View headingView;
                        View lineView;
                        TextView textView;
                        String titleText;

                        titleView = trackInfoView.findViewById(R.id.title_text);

                        if (titleView != null) {
                            // An empty title is replaced by the "no title" string.
                            titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                            titleView.setText(titleText);
                        }

                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null)
                                headingView.setVisibility(View.VISIBLE);

                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);

                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The saved scroll offset is applied in a posted runnable, after
                                // the scroll view has been laid out with the new text.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }

                                    });
                                }
                            }
                        } else {
                            if (headingView != null)
                                headingView.setVisibility(View.GONE);

                            if (lineView != null)
                                lineView.setVisibility(View.GONE);

                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                case DIALOG_TRACK_INFO_LOADING: {
                    // Reads the item stored by onContextItemSelected or restored after recreation.
                    final AudioItem item = pendingTrackItem;


                    if (item != null) {
                        // Live streams are queried for their status unless this URI was the last
                        // one to fail, in which case the dialog opens with an empty result.
                        if (item.trackType.isLiveStream()) {
                            if (isNewUri(item.uri)) {
                                pendingTrackItem = item;
                                RemoteTrackInfoTask.ResultCallback listener = new TrackInfoLoadListener(this, item);

                                RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(listener);
                                pendingTask = streamTask;
                                streamTask.execute(new String[]{item.uri});
                                return;
                            }

                            showTrackInfo(item, LoadResult.empty());
                            return;
                        }

                        // Other tracks have their tags read either from the bundled asset or from
                        // the remote URI.
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoResultCallback(this, item);

                        if (item.isAsset()) {
                            AssetTrackInfoLoader assetTask = new AssetTrackInfoLoader(listener);
                            pendingTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist.folder;

                                // The asset path is the playlist folder joined to the file name
                                // with "/", or the file name alone when the folder is null or
                                // empty.
                                if (folderName != null
                                        && !
                                                "".equals(folderName)
                                        )
                                    fileName = folderName + "/" + fileName;

                                final AssetFileDescriptor afd = getAssets().openFd(fileName);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                    handler.post(new TrackInfoReadyRunnable(this, item));
                                return;
                            }
                        }

                        RemoteTrackInfoLoader remoteTask = new RemoteTrackInfoLoader(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    } else {
                        // With nothing to look up, the loading dialog is removed on a later pass
                        // of the handler's loop.
                        if (handler != null)
                            handler.post(new Runnable() {

                                @Override
                                public void run() {

                                    removeDialog(DIALOG_TRACK_INFO_LOADING);
                                }
                            });
                    }
                }
            }
    }

    /**
     * Builds the long-press menu for a row. The group id carries the action and the item id
     * carries the row position, which onContextItemSelected reads back; invalid positions get no
     * entries.
     */
    @Override
    public void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.get(position
            );

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 is the track-info action; it is added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only on devices with a phone radio.
            if (canSetRingtone && hasTelephony()) {
                menu.add(PERMISSION_GET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(PERMISSION_GET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(PERMISSION_GET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the playlist position. An item id of -1
     * or an unknown group goes to the base class, and every handled group returns true.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        if (itemId == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    // The position comes from the menu, which is built only for a valid index.
                    AudioItem audioItem = playlist.get(itemId);

                    if (audioItem != null) {
                        audioItem.trackType.isLiveStream();

                        // Stored before showDialog so the loading dialog's onPrepareDialog finds
                        // the item.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            case PERMISSION_GET_RINGTONE:
                if (canSetRingtone) {
                    // Write-settings access is checked first; only then does saveToStorage check
                    // the storage permission.
                    if (canWriteSettings())
                        saveToStorage(PERMISSION_GET_RINGTONE, itemId);
                    else
                        requestWriteSettingsThenRecord(PERMISSION_GET_RINGTONE, itemId);
                }
                break;
            case PERMISSION_GET_NOTIFICATION:
                if (canSetNotification) {
                    if (canWriteSettings())
                        saveToStorage(PERMISSION_GET_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsThenRecord(PERMISSION_GET_NOTIFICATION, itemId);
                }
                break;
            case PERMISSION_GET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings())
                        saveToStorage(PERMISSION_GET_ALARM, itemId);
                    else
                        requestWriteSettingsThenRecord(PERMISSION_GET_ALARM, itemId);
                }
                break;
            case 4:
                if (canShare == true) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(itemId);

                        if (audioItem != null) {
                            // The same text building as the share action uses for the current
                            // track.
                            String text = describeTrack(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play: builds a PLAY intent for the service, wraps it in a
            // PendingIntent and hands it to the cache service, so playback starts when the
            // download finishes. Only remote tracks that are not live streams qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from replacing another one
                        // built from an otherwise matching intent.
                        int requestCode = IdGenerator.next();
                        String episodeTitle = audioItem.title;

                        Intent playIntent = new Intent("com.evtedor.tamilsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_MANAGER_PREFIX"

                                , Audio550370_PlaylistManager.getPrefix()
                        );

                        if (episodeTitle != null && !episodeTitle.isEmpty()) {
                            playIntent.putExtra("com.evtedor.tamilsongs.extra.TITLE", episodeTitle);
                        }

                        // A load intent for this screen's playlist file travels as its own
                        // PendingIntent, with another fresh request code, so the service can
                        // reload the list.
                        Intent reloadPlaylistIntent = Audio550370_PlaylistManager.createLoadIntent(this, "Audio550370_playlist.json");
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_LOAD_INTENT"

                                , PendingIntent.getService(
                                        this, IdGenerator.next(), reloadPlaylistIntent, 0));

                        PendingIntent afterDownloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (afterDownloadIntent != null) {
                            // Without a bound cache service, the download is requested by starting
                            // the service with the same URI and autoplay intent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, afterDownloadIntent);
                            } else {
                                Intent startCacheServiceIntent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);

                                startCacheServiceIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", audioItem.uri);

                                startCacheServiceIntent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", true);
                                startCacheServiceIntent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT", afterDownloadIntent);

                                startService(startCacheServiceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            // Queues a download without playback, through the bound service or a start intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent startCacheServiceIntent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DOWNLOAD"
                                    , null, getApplicationContext(), AudioCacheService.class);
                            startCacheServiceIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", audioItem.uri);
                            startCacheServiceIntent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", false);

                            startService(startCacheServiceIntent);
                        }
                    }
                }

                break;
            // Cancelling a download is possible only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.get(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrackAt(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause applies only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist());

                    if (playingCurrent && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;

                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist());

                    if (playingCurrent && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;

                        audioService.setResumeRequested(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            // Rewinds a track. The current track is also sought to 0, and the cache's saved
            // position is zeroed where the cache service is bound. The rows are redrawn only if
            // something was updated.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playingCurrent = playlist.isSame(audioService.getPlaylist());
                    boolean updated = false;

                    if (playingCurrent && playlist.isCurrent(itemId)) {
                        audioService.retryCount = 0;

                        audioService.setResumeRequested(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);

                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSavedPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            // Deletes the cached copy through the bound service or, without one, by starting the
            // service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(itemId);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent deleteCacheItemsIntent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheItemsIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", audioItem.uri);

                            startService(deleteCacheItemsIntent);
                        }
                    }
                }

                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the transport and mode buttons by view id. Play hands this playlist to the service
     * and starts it at the current index. Previous and next go through the service only when it
     * holds this list; otherwise they just move this list's index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play does not check for a playlist; the index falls back to 0 when there is
                    // none.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    intent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.TriggerSource.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles based on the saved preference rather than a playlist field.
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                boolean sequential = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                String message;

                if (sequential) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(newMode, message);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode newMode;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                String message;

                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and shows a toast for the new mode.
                switch (repeatMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }

                setRepeatMode(newMode, message);
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onPlaylistItemClick(int position) {
        if (position < 0)
            return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * A false result hands the item to the base class as well. The shuffle items always do so, and
     * the repeat items do when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        int id = item.getItemId();
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (id) {
            // This item only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                shuffleMode = id == R.id.shuffle_mode_off ? Playlist.ShuffleMode.SEQUENTIAL : Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else
                    result = false;

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else
                    result = false;

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else
                    result = false;

                break;
            // Saves the scroll position before the playlist is rebuilt and the adapter swapped.
            case R.id.refresh:
                savePlaylistState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                break;
            // Shares the now-playing text plus the remote URI when the service has a track loaded.
            // Otherwise it shares the description of this playlist's current item, and failing
            // both, a default text naming the app.
            case R.id.share:
                String sharedText = "";

                if (audioService != null && audioService.isTrackLoaded()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                        sharedText = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null && currentAudioItem.isRemote()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";

                        sharedText += currentAudioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrent());
                }

                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);

                startActivity(shareIntent);

                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            default:
                result = false;
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }


}
