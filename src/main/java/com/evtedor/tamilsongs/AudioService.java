/*
 * Runs playback as a service that is both started and bound. Requests arrive as start intents
 * (PLAY, PAUSE, STOP, PREVIOUS, NEXT), as calls from the screens through the binder, and as
 * playlists passed in by the playlist managers' static hooks, which are moved to the main thread.
 * Each track goes from play to open, then prepareAsync, then onPrepared. Every state change is
 * copied into the playlist and broadcast as STATE_CHANGED, and each state except Stopped posts the
 * notification again. When a track ends the playlist picks the next one, a playback error retries
 * the track, and a loss of audio focus pauses.
 */
package com.evtedor.tamilsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist the player screens hand it, one MediaPlayer per track: asset tracks through
 * the asset manager (under playlist.folder when it is set), file paths and http(s) URLs, live
 * streams included. It takes the audio.action intents and reports through local broadcasts. While
 * a track is loaded it runs in the foreground with a notification whose controls send the same
 * actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared, while position and duration
     * are not read from the player.
     */
    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.evtedor.tamilsongs.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evtedor.tamilsongs.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evtedor.tamilsongs.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.evtedor.tamilsongs.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.evtedor.tamilsongs.audio.action.NEXT";

    private static final String EXTRA_PREFIX = "com.evtedor.tamilsongs.extra.";
    private static final String BROADCAST_PREFIX = "com.evtedor.tamilsongs.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** A track that fails while playing is opened again this many times before playback stops. */
    private static final int MAX_RETRIES = 3;

    /** The service while it exists, for the playlist managers' static hooks. */
    private static volatile AudioService runningService;

    /** Retries of the current track so far. The screens reset it whenever they hand over work. */
    public int retryCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    /**
     * handOver posts to this main-looper handler, so takePlaylist runs on the main thread, where
     * the start commands are also handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Taken from each start intent that carries it and otherwise kept; it is sent with every
     * STATE_CHANGED so the screens know which player the state belongs to.
     */
    private int playerType;
    /**
     * stopSelf(lastStartId) stops the service only if no newer start command has arrived since.
     */
    private int lastStartId;

    /** Set when a passing loss of audio focus paused playback, so regaining it resumes. */
    private boolean resumeRequested;

    // A play request for a playlist this service doesn't hold waits here while that playlist loads
    private String pendingPlaylistId;
    /**
     * -1 means the loaded playlist's own current track, or track 0.
     */
    private int pendingTrackIndex;
    /**
     * Registered only while a load is pending and the request named a manager prefix;
     * endPendingLoad unregisters it.
     */
    private BroadcastReceiver loadFailedReceiver;

    /**
     * Called by the playlist managers (on their worker threads) with a playlist they loaded. A
     * service that holds the same playlist takes the new object and keeps its current track; a
     * service waiting for it plays the requested track.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Both hooks go through handOver, so a reloaded playlist and an expanded one are handled
        // the same way.
        handOver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningService;
        // When no service exists or the playlist is null, nothing is handed over.
        if (service != null && newPlaylist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so hooks that arrive while the service is still being created can find it.
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.now_playing), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * START only binds, so it needs nothing here. PLAY without a TRACK_INDEX (or with -1) plays the
     * playlist's current track, or the first one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent.getAction();
        // When the extra is absent, the player type from an earlier intent is kept.
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);

        if (ACTION_PLAY.equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            // A different playlist id, or any id when no playlist is held yet, goes to
            // loadPlaylist. A PLAY without an id uses the held playlist and does nothing when
            // there is none.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
                loadPlaylist(intent, playlistId, index);
            else if (playlist != null) {
                if (index < 0)
                    index = Math.max(playlist.getCurrentIndex(), 0);
                // The track already loaded keeps playing, or resumes if paused
                if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.get(index), currentItem)) {
                    if (state == PlaybackState.Paused)
                        resume();
                } else
                    play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The new current track is played only when the playlist reports that it moved;
            // otherwise the request does nothing.
            if (playlist != null && playlist.movePrevious())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveNext(Playlist.TriggerSource.MANUAL))
                play(playlist.getCurrentIndex());
        }
        // The system does not restart the service after killing it, so there is nothing to resume.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player and the pending-load receiver are freed, and runningService is cleared last
        // so later hand-overs no longer find this instance.
        releasePlayer();
        endPendingLoad();
        audioManager.abandonAudioFocus(this);
        runningService = null;
        super.onDestroy();
    }

    /**
     * The screens send these actions as start intents; the notification's buttons use the same
     * strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player, so the loaded track keeps playing until
     * the next play().
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track last played; it stays set after a stop. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes over the network rather than from the device. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** True once the current track is prepared, while it plays or is paused. */
    public boolean isTrackLoaded() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The position in the current track in ms, or -1 when no track is loaded. */
    public int getPosition() {
        // The player is asked only while Playing or Paused; while Preparing it exists but is not
        // queried.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in ms, or -1 when no track is loaded or it has none. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** Seeks within a loaded track; POSITION_CHANGED reports where it landed. */
    public void seekTo(int position) {
        // A seek while Preparing or Stopped is dropped, not queued.
        if (isTrackLoaded())
            player.seekTo(position);
    }

    /** The current track's title (its uri when it has none), or "" when stopped. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is not stored, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    /** Makes index the playlist's current track and starts preparing it. */
    private void play(int index) {
        // An index out of range is ignored without any broadcast, and the current state stays as
        // it was.
        if (!playlist.isValidIndex(index))
            return;
        // The current index is set before TRACK_CHANGED goes out, so listeners that read the
        // playlist see the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        // Each new track gets its own retries
        retryCount = 0;

        Intent trackChanged = new Intent(BROADCAST_PREFIX + "TRACK_CHANGED");
        trackChanged.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
        send(trackChanged);

        // Focus is requested for every new track; later losses and gains arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        open();
    }

    /**
     * Opens currentItem in a new player. The title is set before the Preparing broadcast, which the
     * screens answer by reading it; its own broadcast follows, once the state is no longer Stopped.
     */
    private void open() {
        // Any earlier player is released first, so there is never more than one MediaPlayer.
        releasePlayer();
        nowPlayingText = currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
        setState(PlaybackState.Preparing);
        sendNowPlayingText();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            String uri = currentItem.uri;
            // Remote URLs, absolute paths and file: uris go straight to the player; anything else
            // is an asset name. Example: folder "albumA" with uri "song1.mp3" opens the asset
            // "albumA/song1.mp3", and with an empty folder it opens "song1.mp3".
            if (currentItem.isRemote() || uri.startsWith("/") || uri.startsWith("file:")) {
                player.setDataSource(uri);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the asset descriptor once setDataSource has returned,
                // so it is closed right away.
                fd.close();
            }
            // Preparation runs in the background, so a network stream does not block the main
            // thread; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A failure while setting up goes straight to fail() without retries; retries apply
            // only to errors reported through onError.
            fail();
        }
    }

    private void pause() {
        // Pausing while Preparing or Stopped does nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Releases the player, blanks the title and leaves the foreground. */
    private void stop() {
        releasePlayer();
        endPendingLoad();
        audioManager.abandonAudioFocus(this);
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        sendNowPlayingText();
        // setState does not post the notification again for Stopped, so once stopForeground
        // removes it, it stays gone.
        stopForeground(true);
        // If a newer start command has arrived, the ids differ and the service keeps running.
        stopSelf(lastStartId);
    }

    /** Stops, then reports that the track can't be played; the screens show it as the title. */
    private void fail() {
        // The message is built before stop() because stop() clears nowPlayingText.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        stop();
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        send(error);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps a copy of the state so screens holding the playlist object can read
        // it.
        if (playlist != null)
            playlist.playerState = newState;

        Intent changed = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        changed.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        send(changed);

        // Every state except Stopped posts the foreground notification again, which is how its
        // play/pause button switches.
        if (newState != PlaybackState.Stopped)
            startForeground(NOTIFICATION_ID, buildNotification());
    }

    private void sendNowPlayingText() {
        Intent changed = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        changed.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", nowPlayingText);
        send(changed);
    }

    private void send(Intent broadcast) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(broadcast);
    }

    /** The title, and previous, pause (play while paused), next and stop controls. */
    private Notification buildNotification() {
        boolean paused = state == PlaybackState.Paused;
        // The small icon follows the state: the pause icon while paused, the play icon otherwise.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_prev),
                        actionIntent(ACTION_PREVIOUS));
        // Only one of play and pause is shown, so the notification always has four actions.
        if (paused)
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.control_play),
                    actionIntent(ACTION_PLAY));
        else
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.control_pause),
                    actionIntent(ACTION_PAUSE));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.control_next),
                actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.control_stop),
                        actionIntent(ACTION_STOP));

        // Tapping the notification opens the screen that owns the playlist
        if (playlist != null && playlist.ownerClass != null)
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.ownerClass)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // All the buttons use request code 0 but differ by action, so each gets its own
        // PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), 0);
    }

    /**
     * A PLAY request built elsewhere (the cache service's autoplay) for a playlist this service
     * doesn't hold: TITLE shows while PLAYLIST_LOAD_INTENT has the playlist's manager load it.
     * takePlaylist then plays the track; the manager's PLAYLIST_NOT_LOADED ends the request.
     */
    private void loadPlaylist(Intent intent, String playlistId, int index) {
        // A new load cancels any earlier pending load and its receiver.
        endPendingLoad();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;

        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        // The title is shown at once, before the playlist exists.
        if (title != null) {
            nowPlayingText = title;
            sendNowPlayingText();
        }

        String managerPrefix = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX");
        if (managerPrefix != null) {
            loadFailedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    fail();
                }
            };
            // The action is built from the prefix the caller gave, so only that manager's failure
            // ends this request.
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }

        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        try {
            // The loaded playlist comes back later through onPlaylistLoaded and takePlaylist, not
            // from this call.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // If the PendingIntent was cancelled, the request ends as a failure, which also stops
            // playback.
            fail();
        }
    }

    private void endPendingLoad() {
        // Clearing the id means a playlist that arrives late no longer starts playback.
        pendingPlaylistId = null;
        if (loadFailedReceiver != null) {
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            loadFailedReceiver = null;
        }
    }

    private void takePlaylist(Playlist newPlaylist) {
        // A pending request comes first: the playlist it waited for becomes the current one and
        // plays the requested index, where -1 means the playlist's current track or 0.
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            endPendingLoad();
            playlist = newPlaylist;
            play(pendingTrackIndex < 0 ? Math.max(newPlaylist.getCurrentIndex(), 0) : pendingTrackIndex);
            return;
        }

        // Otherwise only a different object that isSame reports as the same playlist replaces the
        // held one; unrelated playlists and the very same object are ignored.
        if (playlist == null || playlist == newPlaylist || !playlist.isSame(newPlaylist))
            return;

        if (currentItem != null) {
            // The playing track is looked up in the new copy with indexOf first and then by uri
            // alone; if neither finds it, the new playlist's own current index stays.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1)
                index = newPlaylist.indexOfUri(currentItem.uri);
            if (index != -1)
                newPlaylist.setCurrentIndex(index);
        }
        // The new object takes over the live state, because setState wrote it only into the old
        // playlist.
        newPlaylist.playerState = state;
        playlist = newPlaylist;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts as soon as the track is prepared; there is no state for prepared but not
        // yet started.
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The playlist's repeat and shuffle modes pick the next track; at the end playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC, unlike the MANUAL that the NEXT action uses, marks this move as the end of a
        // track; if the playlist does not move, playback stops.
        if (playlist != null && playlist.moveNext(Playlist.TriggerSource.AUTOMATIC))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    /** A dropped stream or a decoding error: the track is opened again, up to MAX_RETRIES times. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Example: from retryCount 0, three errors reopen the track (counts 1, 2 and 3) and the
        // fourth calls fail(). play() resets the count and open() does not, so retries are counted
        // per track.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            open();
        } else
            fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent changed = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        // Reports the position the player actually reached, which can differ from the one
        // requested.
        changed.putExtra(EXTRA_PREFIX + "SEEK_POSITION", mp.getCurrentPosition());
        send(changed);
    }

    /**
     * A passing loss (a call, say) pauses and asks for a resume when focus returns; a lasting loss
     * only pauses. Any request from the screens clears the resume (setResumeRequested(false)).
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only after a passing loss, and the flag is cleared either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (resumeRequested)
                resume();
            resumeRequested = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Only a track that was actually playing resumes, so a track the user had paused stays
            // paused when focus returns.
            resumeRequested = isPlaying();
            pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            resumeRequested = false;
            pause();
        }
    }
}
