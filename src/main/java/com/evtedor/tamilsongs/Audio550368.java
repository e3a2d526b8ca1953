package com.evtedor.tamilsongs;

import android.Manifest;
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
 * Acts as the click listener for every playback control and as the row-click and context-menu
 * listener handed to the playlist adapter, so taps on buttons and rows both land here and share
 * the playlist and service fields below.
 */
public class Audio550368 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /*
     * Data members - non-UI settings
     */

    private static boolean trackPosition = true;

    /**
     * One checker shared by all instances; isParentReachable asks it, with the key "material",
     * whether a parent screen can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The default tint color for the play button, prev and next track buttons, now-playing text, etc.
    private int defaultTint = -536870913;

    // The tint color for the shuffle and repeat indicators when they are off
    private int tintColor = -536870913;

    // Set to true if we allow the user to set clips as ringtones
    private boolean ringtoneAllowed = true;

    // Set to true if we allow the user to set clips as notification sounds
    private boolean notificationAllowed = true;

    // Set to true if we allow the user to set clips as alarm sounds
    private boolean alarmAllowed = true;

    // Set to true if we allow the user to share clips
    private boolean shareAllowed = true;

    // Set to true if we allow the user an action button to share clips
    private boolean shareVisible = true;

    // Set to true if the playlist is expandable and can be auto-refreshed
    private boolean playlistExpandable;

    // If true, auto-start playing as soon as the audio service has connected to this activity
    private boolean autoPlayPending;

    // If non-negative, auto-start playing the specified track as soon as the audio service has connected to this activity
    private int autoPlayTrack = -1;

    // The context menu group and track index of a pending ringtone, notification or alarm request
    private int pendingRequestCode = -1;
    /**
     * Codes 1, 2 and 3 mean ringtone, notification and alarm, the same numbers as the context-menu
     * groups, and -1 means nothing is pending. The code and the row index are kept across the trip
     * to the system settings screen and the runtime permission prompt, so the result callbacks can
     * finish the request.
     */
    private int pendingTrackIndex = -1;

    /*
     * Data members - runtime data for an instance
     */

    // The current playback type for this activity
    private PlaybackType playerType = PlaybackType.STREAM;

    // A toast object we create on the fly
    private Toast toast = null;

    // The current song list
    private Playlist playlist;

    // The current audio service receiver
    private AudioServiceReceiver audioReceiver;

    // The current ringtone set service receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // The current playlist manager receiver instance
    private PlaylistManagerReceiver playlistReceiver;

    // The LocalBroadcastManager
    private LocalBroadcastManager broadcastManager;

    // The audio service (instantiated by onServiceConnected when the app first binds to it)
    private AudioService audioService;

    // The audio cache service (instantiated by onServiceConnected when the app first binds to it)
    private AudioCacheService cacheService;

    // True if the audio service is bound to this activity
    private boolean serviceBound = false;

    // True if the audio service is in the process of binding to this activity
    private boolean serviceBinding = false;

    // True if the cache service is bound to this activity
    private boolean cacheBound;

    private AudioCacheCallbacks cacheInfo;

    /**
     * Background color from the toolbar swatch, also painted onto the playback controls.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, so it
     * can be saved under StatusText and restored, and several checks compare it with the no_track
     * string before they overwrite the title.
     */
    private String statusText;

    /**
     * Created with the activity on the main thread; lookup callbacks post their dialog changes
     * through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Flipped on each blink tick, so the next tick applies the opposite visibility.
     */
    private boolean blinkVisible = false;
    /**
     * Read once in onCreate from the default display.
     */
    private int displayRotation = -1;
    /**
     * Raised when a configuration change retains state and lowered again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Assigned in onCreate. refreshAdapter attaches the PlaylistAdapter once a playlist exists, so
     * getAdapter can return null before that.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate resolves the app label's string resource.
     */
    int appLabelRes = -1;

    /**
     * Non-null only while the options menu holds a refresh item, which is when refreshNeeded was
     * true as the menu was built.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the menu existed; onCreateOptionsMenu then
     * shows it. The flag is saved across recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item; it is set when the playlist is expandable.
     */
    private boolean refreshNeeded;

    // Properties of the current song
    private TextView trackTitleView;
    /**
     * Views looked up on first use. seekBar and trackTitleView are nulled in onStop, and
     * trackTitleView also in playTrack, so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Track info details dialog (id = 2)
    private View trackInfoView;

    // Cache task
    private CacheSyncTask cacheSyncTask;

    // Track info retrieved for the track info dialog
    TrackInfoTask trackInfoTask;
    /**
     * The track whose info is being fetched for dialog 3. It is saved under GettingTrackInfo, so a
     * recreated activity still knows a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * True while dialog 2 should show track info. Its OK button or a cancel clears it, and it is
     * saved under ShowingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in dialog 2. A null or empty value hides that section, and all of them are saved
     * so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view. onSaveInstanceState captures it, and
     * onPrepareDialog applies it again after the description is laid out.
     */
    int trackInfoScrollY;

    /**
     * The stream uri that isNewUri treats as already failed. It survives recreation under
     * LastBad7Html.
     */
    volatile String lastFailedUri;

    // The audio service connection object
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Handles the playback service binding: it reconciles the two playlists, applies any
        // pending auto-play and repaints the controls.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get may return null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Repaints the controls from the service's state now that a service is available.
            updatePlayerUi();

            // Reconnecting to a paused track of this playlist starts the blinking time at once
            // rather than waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Is there a playlist loaded?
            if (playlist != null && audioService != null) {
                // Does the audio service already have a playlist?
                Playlist newPlaylist = audioService.getPlaylist();

                // A service that already holds a non-empty playlist equal to ours by isSame gives
                // us its instance, so both sides share the current index and state. A different
                // playlist in the service is left alone, and an empty or missing one is replaced
                // by ours.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // Synchronize our current playlist with the audio service's current playlist
                    if (playlist.isSame(newPlaylist)) {
                        playlist = newPlaylist;
                        // Both branches reset the retry counter and clear any resume request when
                        // the service takes or shares this playlist.
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                } else {
                    // Set our playlist in the audio service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                }

                // Are we auto-starting a track?
                if (autoPlayTrack >= 0) {
                    // A specific track from the launching intent wins over a plain auto-play
                    // request, which starts track 0. Both are cleared so a later reconnect doesn't
                    // start playback again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the indicators
            updateShuffleIndicator(getShuffleMode());
            // Both indicators read the saved modes from preferences, which hold them even before
            // any playlist exists.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    // The audio cache service connection object
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Handles the cache service binding, which chooses where the cache state is stored and
        // starts the first sync.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            // The service is switched to its persistent file and the per-screen file is merged
            // into it before the sync, so the sync sees the merged state.
            cacheBound = true;

            // Tell the cache service where to store cache info we want to persist across sessions
            cacheService.switchTo("audio_cache.dat");

            // Merge the ad hoc cache with the persistent cache
            cacheService.mergeAndDelete("Audio550368_cache.dat");
            // The sync also needs a playlist; if none is loaded yet, refreshAdapter starts it
            // later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheInfo = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(
            new Runnable() {
                // Each tick flips the current-time label between visible and invisible; stopBlink
                // makes it visible again, so a stop between ticks can't leave it hidden.
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service for the position and reposts itself every 1000 ms while the service
     * reports playing. The loop ends once playback stops or the service or seek bar is gone, and
     * seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getPosition();

            // Set the seekBar progress to the current position
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                // A position of -1 means the service has none, so the label shows 0:00.
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text from the title, a parenthesized list of the non-empty album, artist and
     * year, and the uri for remote items. Example: title Song, album A, year 1999, no artist and
     * remote uri u give Song (A, 1999) u. Without a title only the uri is used. The text always
     * goes through the listening_to format, so the result is never empty, even for a null item.
     */
    private String buildTrackLabel(AudioItem item) {
        String text = "";

        if (item != null) {
            String editableTitle = item.title;
            if (editableTitle != null && editableTitle.length() > 0) {
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;

                // Commas go only between the parts present. Example: artist B and year 1999
                // without an album give Song (B, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    editableTitle += " (";
                    if (hasAlbum) {
                        editableTitle += album;
                        if (hasArtist)
                            editableTitle += ", " + artist;
                        if (hasYear)
                            editableTitle += ", " + year;
                    } else if (hasArtist) {
                        editableTitle += artist;
                        if (hasYear)
                            editableTitle += ", " + year;
                    } else if (hasYear)
                        editableTitle += year;
                    editableTitle += ")";
                }

                // For remote items the uri follows the title after one space.
                if (item.isRemote()) {
                    if (editableTitle.length() > 0)
                        editableTitle += " ";
                    editableTitle += item.uri;
                }

                text = editableTitle;
            } else {
                // Without a title only the uri is used, and with an empty uri the text stays
                // empty.
                editableTitle = item.uri;

                if (editableTitle != null && editableTitle.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Runs the chosen sound action once WRITE_EXTERNAL_STORAGE is held, and otherwise asks for it
     * first. The requestCode 1, 2 or 3 picks ringtone, notification or alarm and also serves as
     * the permission request code, so onRequestPermissionsResult maps it back the same way.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        // Without the storage permission, this method
        // returns while the rationale dialog or the system request is open. The pending fields are
        // then cleared on refusal or in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // A rationale dialog comes first when the platform reports an earlier refusal. OK
                // requests the permission; Cancel, back or any other button drops the pending
                // request.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used here; it is the same value the
                                        // method stored at its start.
                                        ActivityCompat.requestPermissions(
                                                Audio550368.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // The permission is already held, so the action runs now. Codes outside 1 to 3 do nothing
        // but still clear the pending pair.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * expiredMs. The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
     * makes the receiver expand the playlist from resources instead. Example: 1000 * 60 * 60 * 24
     * = 86,400,000 ms, which is one day.
     */
    private void startPlaylistLoad(long expiredMs) {
        Intent intent = new Intent(
                "com.evtedor.tamilsongs.Audio550368.PlaylistManager.action.LOAD",
                null,
                this,
                Audio550368_PlaylistManager.class);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550368_playlist.json");
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", expiredMs);
        startService(intent);
    }

    /**
     * Fills dialog 2 for a live stream from its metadata result and shows it. The lookup fields
     * are cleared first, so cancelling dialog 3 no longer finds a task, and the dialog work is
     * posted to uiHandler so it runs on the main thread.
     */
    private void showTrackInfo(final AudioItem track, final LoadResult result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (uiHandler != null)
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 appears.
                    removeDialog(3);

                    // If we have stream metadata, add it to the track info
                    if (result == null || result == LoadResult.empty()) {
                        // A null or empty result shows only the playlist title and leaves the
                        // stream section empty, so it is hidden.
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Builds the stream section one line per value: online status, current and
                        // unique listeners, peak, maximum and bitrate. A non-empty stream title
                        // follows the track title after a blank line, so Radio and Song become
                        // Radio, a blank line, then Song.
                        String nl = System.getProperty("line.separator");

                        if (result.getTitle().length() > 0)
                            trackInfoTitle = track.title + nl + nl + result.getTitle();
                        else
                            trackInfoTitle = track.title;

                        // A non-zero status counts as online.
                        trackInfoShoutcast =
                                getString((result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        trackInfoShoutcast += nl + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        trackInfoShoutcast += nl + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    // Streams carry no tags here, so the artist, album and year sections stay
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    // Must be true before showDialog runs, or onPrepareDialog leaves the view
                    // unfilled.
                    showingTrackInfo = true;

                    showDialog(2);
                    isNewUri(track.uri);
                }
            });
    }

    /**
     * Forgets the finished lookup, so a later save or cancel doesn't restart it.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * Shows a file's tags (artist, album, year) in the info dialog, with the track's own title and
     * description.
     */
    static final class TrackTagsCallback
            implements TrackInfoCallback {

        final Audio550368 outer;
        final AudioItem item;

        TrackTagsCallback(Audio550368 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Shows the file's tags after removing the progress dialog. A null trackInfo leaves
         * artist, album and year empty so those sections hide. Dialog 2 is removed and shown again
         * so onCreateDialog inflates a fresh view for onPrepareDialog to fill.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(3);
            outer.clearTrackInfo();
            outer.trackInfoTitle = item.title;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            }
            else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            // Set before the stale dialog 2 is removed and showDialog(2) runs.
            outer.showingTrackInfo = true;
            outer.removeDialog(2);
            outer.showDialog(2);
        }

    }

    /**
     * SEQUENTIAL and any unknown mode reset the shuffle icon in the dim tint; SHUFFLE keeps the
     * current drawable and gives it the full tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to our playlist and then to the service's playlist, repaints the
     * indicator, saves the mode as PLAYLIST_MODE and shows an optional toast. The menu paths pass
     * null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist may be a separate object from ours, so it takes the mode as well.
        Playlist svc = audioService == null ? null : audioService.getPlaylist();
        if (svc != null) {
            svc.shuffleMode = shuffleMode;

            // Shuffle the audio service playlist unless it already has our order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svc.sameOrder(playlist)))
                svc.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Save the setting
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the value to disk before returning.
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the dim tint. ONE_TRACK swaps to the
     * repeat-one icon and ALL_TRACKS uses the plain icon, both in the full tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on our playlist, repaints the indicator and saves the mode
     * as REPEAT_MODE, which getRepeatMode returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save the setting
        SharedPreferences settings = this.getPrefs();
        if (settings != null) {
            SharedPreferences.Editor spe = settings.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; the
     * cancel listener covers back and outside taps, which press no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener lsn,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, lsn)
                .setNegativeButton(android.R.string.cancel, lsn)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // Update the play and pause button visibility
    private void updatePlayPauseButtons(boolean isPlaying) {
        // We're playing if the audio service is playing and we're playing the active playlist
        isPlaying = isPlaying && isPlayingThisPlaylist();

        // Exactly one of play or pause is visible when both views exist. Example: the service is
        // playing a different playlist, so isPlaying becomes false and play is shown.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (!isPlaying)
                playButton.setVisibility(View.VISIBLE);
            else
                playButton.setVisibility(View.GONE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True if the cache service has a file with the given name on disk
    private boolean hasCachedFile(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise it
        // checks for a file at the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * A null uri always counts as not new.
     */
    private boolean isNewUri(final String uri) {
        // Compare with the last failed uri so we don't loop trying to load the same one
        return uri != null && !uri.equals(lastFailedUri);
    }

    /**
     * WRITE_SETTINGS can't be granted by a runtime prompt, so OK opens the system write-settings
     * screen for this package with request 50, and onActivityResult then checks canWrite and
     * resumes the pending request. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Help the user get to the settings page where the permission is granted
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evtedor.tamilsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist savedList) {
        // Passes a loaded playlist to the service while keeping its place. Callers assign playlist
        // first, so isIdentical compares against the new list. If the service holds an unrelated
        // playlist, nothing is passed over. Otherwise the current track is carried over and the
        // service's player state is copied before setPlaylist.
        if (audioService != null && savedList != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.validate();
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSame(savedList))
                        return;

                    // The service list's own index is kept only if it still points at the item the
                    // service is on; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: index 3 points at another item than the
                    // service's current B, and B is at 5 in savedList, so 5 becomes current.
                    int oldTrack = audioServicePlaylist.getCurrentIndex();

                    if (oldTrack == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.get(oldTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            oldTrack = savedList.indexOf(track);
                            if (oldTrack == -1)
                                oldTrack = savedList.indexOfUri(track.uri);
                        } else
                            oldTrack = -1;
                    }

                    // An index that is not valid in the new list leaves its current index as it
                    // was.
                    if (savedList.isValidIndex(oldTrack))
                        savedList.setCurrentIndex(oldTrack);
                }

                savedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(savedList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * Colors the controls. A newColor of -1 means no color was given: the toolbar theme's primary
     * text color is used if a toolbar theme resolves, and otherwise defaultTint stays. Play,
     * pause, prev, next, the title and both times take defaultTint; the shuffle and repeat
     * indicators take tintColor.
     */
    private void applyThemeColors(int newColor) {
        // Get the default tint color
        if (newColor == -1) {
            int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                defaultTint = ThemeAttributes.primaryTextColor(ThemeAttributes.themedContext(this, theme));
            }
        } else {
            defaultTint = newColor;
        }

        // Reset first so that tintColor equals defaultTint when no toolbar theme resolves;
        // otherwise it becomes the theme's secondary text color with defaultTint as the fallback.
        tintColor = defaultTint;
        int theme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
            tintColor = ThemeAttributes.secondaryTextColor(ThemeAttributes.themedContext(this, theme), defaultTint);

        // Apply the tint colors to our UI elements
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultTint);

        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultTint);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultTint);
    }

    // Set this track as the ringtone, notification or alarm sound
    private void setAsSound(int index, int type) {
        // Checks, in order, that external storage is mounted, that a playlist exists, that the
        // index is valid with an item, that the item is not a live stream, and that a ringtone has
        // telephony; each failure shows a long toast. Otherwise SetRingtoneService receives the
        // item, the playlist folder and the RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.get(index);

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the SetRingtoneService service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Plays a row: moves our playlist's cursor, gives the playlist to the service and sends it the
     * play action with the index. The item comes from the adapter, so nothing plays when no
     * adapter is attached or the service is null.
     */
    void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter == null ? null : adapter.getItem(trackIndex);

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeRequested(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulled so setTrackTitle looks the view up again.
            trackTitleView = null;

            // Bind to the service if we aren't bound yet
            if (!serviceBound) {
                // The play intent also serves as the bind intent, and onServiceConnected repaints
                // the controls, so updatePlayerUi runs here only when already bound.
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * type.
     */
    private String ringtoneTypeLabel(int type) {
        String typeLabel = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }

    /**
     * The text is stored before the view is touched, so it survives a missing view and can be
     * saved.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty base playlist
     * with name, source, saved modes and owner class goes into the manager's static slot, and then
     * EXPAND carries the resource array ids and filename and asks for a save afterwards. A
     * PLAYLIST_EXPANDED broadcast, or ERROR with ERROR_EXPANDING, ends the spinner shown here.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent(
                "com.evtedor.tamilsongs.Audio550368.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio550368_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Audio550368/playlist_992180_352275_550368";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = this.getClass().getName();

        // Give the base playlist to the playlist manager
        Audio550368_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio550368_track_files);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio550368_track_titles);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio550368_track_descriptions);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio550368_track_types);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550368_playlist.json");
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service -- tell it to refresh the playlist
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Binds the playlist to the list, restores the scroll position, starts the cache sync and
     * honors any pending auto-play.
     */
    private void refreshAdapter() {
        // Set up the adapter
        if (recyclerView == null)
            return;

        // The adapter is created once, with this activity as context and both listeners, and later
        // reused through setPlaylist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio550368));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Position the list at the user's last saved position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // listIndex comes from the activity's own preferences, written by savePlaybackState,
            // and defaults to row 0.
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        startCacheSync();

        // Continue if we have an audio service and we're ready to play
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or paused on another playlist,
            // since && binds before ||. Example: the service is paused on this same playlist, so
            // nothing starts, yet autoPlayTrack is still reset. With no service yet, both requests
            // wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylistPlaying = playlist.isSame(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayPending = false;
        }
    }

    /**
     * A named file for the shuffle and repeat modes, separate from getPreferences, which holds the
     * list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evtedor.tamilsongs.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved repeat mode, or OFF if none is saved; the later fallbacks run only when
     * getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();

        // Get the user's saved repeat setting
        if (settings != null) {
            String mode = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();

        // Get the user's saved shuffle setting
        if (settings != null) {
            String mode = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    // Save the list position and the playback state
    private void savePlaybackState() {
        // Stores the first fully visible row, or 0 when none is fully visible, plus the player
        // state and current index when a playlist exists. Nothing is saved before the layout
        // manager exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor spe = settings.edit();
                if (spe != null) {
                    spe.putInt("listIndex", index);

                    if (playlist != null) {
                        spe.putString("playerState", playlist.playerState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equal to ours by isSame, whether that playlist is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Before API level 23 the manifest grant suffices, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A null telephony service counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item yet, the request is kept in progressStarted, and onCreateOptionsMenu
     * shows the spinner once the item exists.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
            progressStarted = false;
        } else
            progressStarted = true;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressStarted = false;
    }

    /**
     * Repaints the seek bar, times, title and play/pause buttons from the service. Nothing changes
     * if the layout has no seek bar. When the service holds another playlist or none, the controls
     * reset to no_track and the rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or the placeholder no_track is shown, so other text already on
                    // screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getPosition();
                    String time = "0:00";

                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(time);

                    time = "0:00";
                    position = audioService.getDuration();

                    if (position != -1)
                        time = TimeFormatter.format(position);
                    setTotalTime(time);

                    // Starts the one-second polling loop, which keeps reposting itself while
                    // playing.
                    if (audioService.isPlaying()) {
                        // Start the progress updates
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // When the user scrubs to a position, seek the audio service to it
                        if (fromUser && audioService != null) {
                            // Only user drags seek, and only when the service holds this playlist;
                            // the time label follows the thumb either way.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(position);
                            setCurrentTime(TimeFormatter.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Reset the play controls
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts the current playlist into the manager's static slot and asks the manager to write it to
     * the playlist file; the receiver takes no action on PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evtedor.tamilsongs.Audio550368.PlaylistManager.action.SAVE",
                null,
                this,
                Audio550368_PlaylistManager.class);
        intent.putExtra("com.evtedor.tamilsongs.PlaylistManager.extra.FILENAME", "Audio550368_playlist.json");
        Audio550368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Does nothing until currentTimeView has been looked up.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Called from the list when a row is clicked */
    @Override
    public final void onPlaylistItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected reads back. Groups: 6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share. Track info needs a non-null item, the ringtone also needs telephony, and an invalid
     * index adds nothing.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.get(index);

            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone option needs a phone
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio550368_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed and a request
     * is pending, the request resumes and may still ask for storage permission; if writing is not
     * allowed, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnData) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        int id = view.getId();

        // Play passes our playlist to the service and starts it at our current index, or at 0
        // without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // When the service holds this playlist, the service moves the track; otherwise only
            // our playlist's cursor moves and the rows are redrawn to show it.
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist())
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            else if (playlist != null) {
                playlist.moveNext(Playlist.TriggerSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast for each.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handle the context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id is the row index; -1 means no row, so
        // the base class handles it. Handled groups return true, and any other group goes to the
        // base class.
        int id = item.getItemId();

        if (id == -1)
            return super.onContextItemSelected(item);

        int type = item.getGroupId();

        Intent intent;
        AudioItem track;

        switch (type) {
            // Dialog 3 shows a spinner, and onPrepareDialog reads pendingTrack and starts the
            // lookup.
            case 6:
                // Track info
                if (playlist != null) {
                    track = playlist.get(id);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingTrack = track;

                        // Show the progress dialog; onPrepareDialog starts retrieving the data
                        showDialog(3);
                    }
                }
                break;

            // Write-settings access is checked first and storage permission second; a missing
            // grant keeps the request in pendingRequestCode and pendingTrackIndex until a result
            // callback finishes it.
            case 1:
                // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;

            case 2:
                // Notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;

            case 3:
                // Alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setAsSoundWithPermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;

            // Shares plain text built from the row's title, tags and uri, with the app label as a
            // fallback.
            case 4:
                // Share
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        track = playlist.get(id);
                        if (track != null) {
                            String text = buildTrackLabel(track);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, appLabelRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // Streams a downloadable, non-live item through the cache and plays it when ready.
            case 11:
                // Stream the item through the cache service, then play it
                if (playlist != null) {
                    track = playlist.get(id);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // Fresh request codes keep these PendingIntents distinct, since the
                        // platform matches PendingIntents by request code and intent but ignores
                        // extras.
                        int actionCode = IdGenerator.next();

                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.evtedor.tamilsongs.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                            playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_ID", playlist.id);
                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio550368_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.evtedor.tamilsongs.extra.TITLE", trackTitle);

                        // The play intent carries a PendingIntent that reloads the saved playlist
                        // file, along with the playlist id and the manager prefix.
                        Intent loadIntent = Audio550368_PlaylistManager.createLoadIntent(this, "Audio550368_playlist.json");

                        playIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent actionIntent = PendingIntent.getService(
                                this, actionCode, playIntent, 0);

                        if (actionIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // When the cache service is bound it is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts it.
                        if (cacheService != null) {
                            cacheService.download(
                                    track.uri,
                                    false,
                                    true,
                                    actionIntent);
                        } else {
                            intent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", track.uri);
                            intent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT", actionIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Queues a download without playing: a direct enqueue when the cache service is bound,
            // otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                // Download the item into the cache
                if (playlist != null) {
                    track = playlist.get(id);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                        } else {
                            intent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", track.uri);
                            intent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Needs the bound cache service; there is no intent fallback for this action.
            case 13:
                // Save the cached file
                if (playlist != null && cacheService != null) {
                    track = playlist.get(id);
                    if (track != null) {
                        cacheService.save(track.uri);
                    }
                }
                break;

            // Both groups play the row as a tap does.
            case 14:
            case 15:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is current in the playlist the service
            // holds.
            case 16:
                // Pause if this is the current track of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop if this is the current track of the playing playlist
                if (audioService != null && playlist != null
                        && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                    audioService.retryCount = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Rewinds the current track of the held playlist to 0 and resets its saved cache
            // position; for any other row only the saved position is reset, which needs the cache
            // service. Rows are redrawn only after a change.
            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;

                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setSavedPosition(playlist.getUri(id), 0);
                        updateAdapter = true;
                    } else if (cacheService != null) {
                        cacheService.setSavedPosition(playlist.getUri(id), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    track = playlist.get(id);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            intent = new Intent("com.evtedor.tamilsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", track.uri);
                            startService(intent);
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
     * Wires the controls and the list, restores the saved state, then builds the playlist or
     * starts loading it; theme colors are applied last, after the controls have been inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the custom activity title
        setToolbarTitle(R.string.Audio550368_activity_title);

        // Inflate the playback controls
        ViewStub stub = findViewById(R.id.music_controls);
        // Replaces the stub with the music controls, and hides the stub if inflation yields
        // nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Set up the playback buttons
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        if ((button = findViewById(R.id.prev)) != null)
            button.setOnClickListener(this);
        if ((button = findViewById(R.id.next)) != null)
            button.setOnClickListener(this);
        if ((button = findViewById(R.id.indicator_shuffle)) != null)
            button.setOnClickListener(this);
        if ((button = findViewById(R.id.indicator_repeat)) != null)
            button.setOnClickListener(this);

        // Set up the recycler
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Set up the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1)
            appLabelRes = AppLabels.getLabelRes(this);

        boolean isTrackInfo = false;
        // When track info is showing or being fetched, isTrackInfo is set, and the playlist load
        // below then passes a maximum age of 0.
        if (savedInstanceState != null) {
            // Retrieve the track info indicator
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isTrackInfo = showingTrackInfo;
            lastFailedUri = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            isTrackInfo = isTrackInfo || pendingTrack != null;

            // Retrieve the retained track info - in case we have to reshow the dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back on screen before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);

            // Get the retained progress and refresh indicators so that onCreateOptionsMenu can use them
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent
        Intent intent = getIntent();
        // AutoPlayTrack defaults to -1, meaning no auto-play.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Build or load the playlist unless the playlist manager is already loading it
        if (!Audio550368_PlaylistManager.isLoading(this)) {
            // Skipped while the manager is already loading; its completion broadcast delivers the
            // playlist.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio550368_track_types, R.array.Audio550368_track_files);
            // An expandable playlist is loaded from the saved file, up to a day old; a fixed one
            // is built from the resource arrays right away.
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(isTrackInfo ? 0 : 1000 * 60 * 60 * 24);  // 24 hour maximum age of the saved playlist
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio550368/playlist_992180_352275_550368";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio550368_track_files,
                        R.array.Audio550368_track_titles,
                        R.array.Audio550368_track_descriptions,
                        R.array.Audio550368_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are computed again; restored state keeps its saved
            // values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio550368_track_types, R.array.Audio550368_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Check to see if we're refreshing
            if (Audio550368_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Set up our volume stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads and track the display rotation
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
        // The rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog and gets a fresh view each time it is created; OK and
     * cancel clear showingTrackInfo. Dialog 3 is an indeterminate spinner, and cancelling it also
     * cancels the running lookup and forgets it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflate our custom layout
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setCancelable(true).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                // If the user cancels the dialog, also cancel the track info task
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });

                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share item to the action bar with an icon, or removes it when shareVisible is
     * false. The refresh item stays only if refreshNeeded, and a spinner asked for earlier is
     * shown on it now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // See if we're showing the share action
        if (shareVisible) {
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

        // Show the refresh item only when the playlist can be refreshed
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The list position and player state are saved first, in case the activity stops while
            // the new playlist is being built.
            case R.id.refresh:
                // Save the playback info in case we're stopped while getting a new playlist
                savePlaybackState();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            // The text comes from the service's now-playing text, plus the uri for remote items.
            // Without a loaded track it comes from the current row, and failing both from the app
            // label.
            case R.id.share:
                String text = "";
                AudioItem track;
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackLabel(playlist.getCurrent());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelRes));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Saves the list position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 before each showing, or starts the lookup behind dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled only when showingTrackInfo is set and its view was inflated.
        if (id == 2) {
            // Track info dialog
            if (!showingTrackInfo || trackInfoView == null)
                return;

            // Fill in the track info view with the track data
            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));

            // Each section follows one rule: a null or empty value hides its heading, divider and
            // text, and otherwise all three are shown.
            View headerView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }

            headerView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);
                if (lineView != null)
                    lineView.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            } else {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);
                if (lineView != null)
                    lineView.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the scroll position
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after layout, when the content height is
                        // known.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Waiting on track info dialog
            final AudioItem track = pendingTrack;

            // With no pending track, the spinner is removed through a post rather than while it is
            // being prepared.
            if (track == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // Live streams fetch stream metadata unless that uri failed before; a known failure
            // shows only the title and description, without a network call.
            if (track.trackType.isLiveStream()) {
                // Retrieve the stream metadata unless this stream already failed
                if (isNewUri(track.uri)) {
                    pendingTrack = track;
                    RemoteTrackInfoTask.ResultCallback streamInfo = new RemoteTrackInfoTask.ResultCallback() {
                        @Override
                        public void onResult(LoadResult result) {
                            showTrackInfo(track, result);
                        }

                        @Override
                        public final void onError(String uri, int errorCode) {
                            // Only unreachable and bad-page errors keep the uri; timeouts and other codes are ignored.
                            switch (errorCode) {
                                case RemoteTrackInfoTask.ERROR_BAD_PAGE:
                                case RemoteTrackInfoTask.ERROR_UNREACHABLE:
                                    lastFailedUri = uri;
                                    break;
                                case RemoteTrackInfoTask.ERROR_TIMEOUT:
                                default:
                                    break;
                            }
                            clearTrackInfo();
                            removeDialog(3);
                            Toast.makeText(Audio550368.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    };

                    RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(streamInfo);
                    // Stored so that cancelling dialog 3, or onDestroy, can cancel the lookup.
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{track.uri});
                    return;
                }

                showTrackInfo(track, LoadResult.empty());
                return;
            }

            // Load track info asynchronously
            pendingTrack = track;
            TrackInfoCallback trackInfo = new TrackTagsCallback(this, track);

            // Asset tracks open a file descriptor under the playlist folder.
            if (track.isAsset()) {
                // Load the track info from the assets
                AssetTrackInfoLoader assetLoader = new AssetTrackInfoLoader(trackInfo);
                trackInfoTask = assetLoader;
                try {
                    String filename = track.uri;
                    String folder = playlist.folder;
                    // Example: folder music and uri a.mp3 give music/a.mp3, while a null or empty
                    // folder leaves a.mp3.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                    assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // If the asset can't be opened, the dialog shows the title and description
                    // without tags.
                    trackInfoTask = null;
                    pendingTrack = null;

                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showTrackInfo(track, LoadResult.empty());
                            }
                        });
                    }
                    return;
                }
            }

            // Any other track has its tags read from its uri.
            RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(trackInfo);
            trackInfoTask = remoteLoader;
            remoteLoader.execute(new String[]{track.uri});
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes; the repeat entry
     * falls back to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        // Update the repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem modeItem = repeatMenu.findItem(resId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match the sound types, and a grant runs setAsSound with the stored row. The
     * pending pair is cleared in every case, including a denial and unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, an EXPANDED status rebuilds it from resources, SAVED
     * reloads the file if it is under a day old, and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or re-expand the playlist
        if (playlistExpandable) {
            AdHelper.reset();

            LoadStatus status = Audio550368_PlaylistManager.readStatus(this);

            if (status == LoadStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == LoadStatus.SAVED) {
                startPlaylistLoad(1000 * 60 * 60 * 24);  // 24 hour maximum age of the saved playlist
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys that onCreate reads back. The scroll offset is written only while dialog 2 is
     * showing and its scroll view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastFailedUri);

        // Save the track info indicator
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the track info for reuse if onPrepareDialog is called again
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh progress can only be shown again once the options menu exists
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text so we can preserve it when we re-launch
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless it is bound or binding, binds the cache service, and
     * registers the three local receivers. onStop unregisters them, and the null checks keep a
     * receiver from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to the background playback service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.evtedor.tamilsongs.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Player type 0, as the other play intents here also pass.
            serviceIntent.putExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtedor.tamilsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.evtedor.tamilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evtedor.tamilsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.evtedor.tamilsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.evtedor.tamilsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evtedor.tamilsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Without a connected service yet, this resets the controls to no_track.
        updatePlayerUi();
    }

    /**
     * The playlist is saved only while the playlist manager is not busy. The playback service is
     * unbound once a bind was asked for, completed or not; the cache service only if its bind
     * completed. trackTitleView and seekBar are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio550368_PlaylistManager.isBusy(this))
            savePlaylist();

        // The sync loop checks isCancelled between rows, and onPostExecute skips the redraw once
        // the task is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from the playback service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep theirs; the text color goes
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // The receiver for SetRingtoneService messages (broadcasts)
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.evtedor.tamilsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // The receiver for playlist manager messages (broadcasts)
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the playlist manager's broadcasts. A loaded or expanded playlist replaces
         * ours, a missing saved file starts an expansion, and an ERROR with ERROR_EXPANDING ends
         * the spinner.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before our playlist is replaced: true when the service has no playlist
                // or holds one equal to the old list, so the new list takes over playback below.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));
                // The saved modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedList = Audio550368_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Give the new playlist to the adapter
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back to the file, including the modes just applied.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            if ("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
                return;
            }

            if ("com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load but without saving, since the expand request already asked
                // the manager to save; the refresh spinner is hidden afterwards.
                boolean playlistIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist savedList = Audio550368_PlaylistManager.getCurrentPlaylist();

                if (savedList != null) {
                    playlist = savedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Give the new playlist to the adapter
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Only the ERROR action passes this test. Its STATUS extra names a LoadStatus, and
            // only ERROR_EXPANDING needs the spinner hidden.
            if (!"com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.evtedor.tamilsongs.Audio550368.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorRaw = intent.getStringExtra("com.evtedor.tamilsongs.PlaylistManager.extra.STATUS");
                if (errorRaw != null) {
                    LoadStatus status = LoadStatus.valueOf(errorRaw);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // The receiver for cache service messages
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    // The receiver for audio service messages (broadcasts)
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from playback service broadcasts, and ignores all of them while the
         * service holds another playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.evtedor.tamilsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evtedor.tamilsongs.extra.STATE");
                intent.getIntExtra("com.evtedor.tamilsongs.extra.PLAYER_TYPE", 0);

                // Preparing shows pause and resets the position. Stopped shows play, resets the
                // position and clears the title unless it is no_track. Playing repaints
                // everything, and Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after any state change so each row can show it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if ("com.evtedor.tamilsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.evtedor.tamilsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // Empty text becomes the no_track placeholder; new text that arrives while stopped is
            // blanked when a real title is shown.
            if ("com.evtedor.tamilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evtedor.tamilsongs.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR passes this test, and its message replaces the title.
            if (!"com.evtedor.tamilsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.evtedor.tamilsongs.broadcast.ERROR".equals(action)) {
                // Show the playback error to the user
                String error = intent.getStringExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    // Starts the cache sync once the playlist and the cache service are both here
    private void startCacheSync() {
        // Called from refreshAdapter and from the cache connection, so whichever call supplies the
        // second of the playlist and the cache service starts the sync.
        if (playlist != null && cacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    // Synchronizes the cache states of the playlist items with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread, reading the activity's playlist and services directly, and
         * brings each row's cache record in line with the files on disk, the network policy and
         * the player. The returned flag tells onPostExecute whether to redraw the rows.
         */
        Audio550368 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingAllowed = NetworkPolicy.isCachingAllowed();
                boolean streamingAllowed = NetworkPolicy.isStreamingAllowed();

                // With a playback service, the states also follow the player; without one, only
                // saved and downloaded records are checked.
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        boolean isCurrent = item.matches(currentTrack);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A saved record stays saved only while caching is allowed and its
                            // file exists.
                            if (cacheItem.saved) {
                                // The saved file is gone, so the item is no longer saved
                                if (!(cachingAllowed && activity.hasCachedFile(cacheItem.fileName))) {
                                    activity.cacheService.setItemSaved(url, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Mark it saved if the file exists, otherwise drop its status
                                if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                    // A finished download becomes saved if its file exists and
                                    // caching is allowed; otherwise it drops to NONE.
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are queued again when streaming is allowed; a PLAYING
                            // or STREAMING record that is not the current item of the held
                            // playlist becomes STOPPED.
                            if (streamingAllowed && state == CacheItem.CacheState.QUEUED) {
                                // Make sure this is in the download queue
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                    activity.cacheService.enqueueDownload(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlaylistPlaying || !isCurrent)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        // The current item takes STREAMING or PLAYING while the player plays and
                        // PAUSED while it is paused; in any other player state it is left
                        // unchanged.
                        if (isPlaylistPlaying && isCurrent) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                playState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, playState);
                            updated = true;
                        }
                    }
                } else {
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item == null)
                            continue;

                        String url = item.uri;
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.saved) {
                                if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setItemSaved(url, false);
                            } else {
                                // Records that are neither saved nor downloaded are left alone.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (cachingAllowed && activity.hasCachedFile(cacheItem.fileName)) {
                                    activity.cacheService.setItemSaved(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            updated = true;
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(final Object param) {
            Boolean updated = (Boolean) param;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
