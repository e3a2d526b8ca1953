/*
 * Keeps the track list fixed after construction and stores the current track as a list index.
 * moveNext and movePrevious turn that index into a play-order position with positionOf, step it
 * and turn it back with trackAt, so the same stepping code serves both shuffle modes. Under
 * SHUFFLE the play order is a permutation array made when first needed. PlaylistBuilder assembles
 * the list from four parallel string arrays and expands M3U files in place; PlaylistLoader writes
 * a playlist to a JSON file in app storage and reads it back.
 */
package com.evtedor.tamilsongs;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of a player screen, its current track and the modes that decide which track comes
 * next. The list order (get, the rows) never changes; SHUFFLE plays the tracks in a shuffled
 * order made by shuffle().
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    /**
     * ONE_TRACK repeats only when a track ends on its own; a manual next still advances as under
     * OFF.
     */
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /** Where the playlist came from: the screens build theirs automatically from the arrays. */
    public enum PlaylistSource {AUTOMATIC}

    /** Who moves to the next track: the user (MANUAL) or the end of the current track (AUTOMATIC). */
    public enum TriggerSource {MANUAL, AUTOMATIC}

    private static final Random random = new Random();

    public final String id;
    public final String name;
    public String description;
    public String author;
    public String category;
    public String version;
    /** The asset folder of the asset tracks; null or "" means the assets root. */
    public String folder;
    public String prefix;
    public String suffix;
    public PlaylistSource source;
    public String ownerClass;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * Starts as Stopped; Playlist only stores this value and never changes it itself.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** The play order under SHUFFLE (track indexes); null until shuffle() makes one. */
    private int[] order;

    private Playlist(PlaylistBuilder builder) {
        // A playlist without an id is identified by its name, which isSame and isIdentical then
        // compare.
        id = builder.id != null ? builder.id : builder.name;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        category = builder.category;
        version = builder.version;
        folder = builder.folder;
        prefix = builder.prefix;
        suffix = builder.suffix;
        source = builder.source;
        ownerClass = builder.ownerClass;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Copied, so tracks the builder adds later do not change this playlist; nothing here adds
        // or removes tracks afterwards, which keeps every index stable.
        items = new ArrayList<AudioItem>(builder.items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, or null for an index out of range. */
    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    /** The index of the same entry (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (AudioItem.areSame(items.get(i), item))
                return i;
        return -1;
    }

    /**
     * Compares uris only, with TextUtils.equals, so a null uri matches a null argument; the first
     * match wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked: an out-of-range value acts as no current track, since getCurrent gives
     * null and moving starts from the first position.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrent() {
        return get(currentIndex);
    }

    /**
     * Moves to the track after the current one in the play order (the first one when there is
     * none). When the current track ends (AUTOMATIC) under ONE_TRACK it stays current. Past the
     * last track it wraps to the first under ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean moveNext(TriggerSource trigger) {
        // An empty list never moves and leaves currentIndex as it was.
        if (items.isEmpty())
            return false;
        // The current track stays only for an automatic advance with a valid current index; a
        // manual next under ONE_TRACK steps on.
        if (trigger == TriggerSource.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // Works in play-order positions. With SEQUENTIAL and current 1 of 3, position 2 gives
        // track 2. With SHUFFLE, order [2,0,1] and current 0, positionOf gives 1, the next
        // position is 2, and trackAt gives track 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        if (position >= items.size()) {
            // For example, SEQUENTIAL with 3 tracks and current 2 gives position 3, past the end,
            // so OFF returns false and ALL_TRACKS selects track 0.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one in the play order (the first one when there is
     * none). Before the first track it wraps to the last under ALL_TRACKS; otherwise it stays and
     * returns false.
     */
    public boolean movePrevious() {
        if (items.isEmpty())
            return false;
        // With no valid current track this also picks position 0, so previous on a fresh playlist
        // selects the first track in play order.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wraps to the last play-order position, which under SHUFFLE need not be the last list
            // index.
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** Makes a new shuffled play order that starts with the current track. */
    public void shuffle() {
        int[] shuffled = new int[items.size()];
        for (int i = 0; i < shuffled.length; i++)
            shuffled[i] = i;
        // Fisher–Yates: walking down from the end, each slot i swaps with a random slot in 0..i,
        // which makes every permutation equally likely.
        for (int i = shuffled.length - 1; i > 0; i--)
            swap(shuffled, i, random.nextInt(i + 1));
        // Moves the current track to position 0: [1,2,0] with current 0 becomes [0,2,1]. Indexes
        // are unique, so no later slot matches again; with no valid current index nothing matches
        // and the order stays as shuffled.
        for (int i = 0; i < shuffled.length; i++)
            if (shuffled[i] == currentIndex)
                swap(shuffled, 0, i);
        order = shuffled;
    }

    private static void swap(int[] array, int i, int j) {
        int t = array[i];
        array[i] = array[j];
        array[j] = t;
    }

    private int[] shuffleOrder() {
        // Made the first time a SHUFFLE lookup needs it, starting from whatever track is current
        // then; an order whose length differs from the list is made again.
        if (order == null || order.length != items.size())
            shuffle();
        return order;
    }

    /** The track index played at a position of the play order. */
    private int trackAt(int position) {
        // Under SEQUENTIAL a position is the track index itself.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder()[position] : position;
    }

    /** The position of a track index in the play order. */
    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE)
            return index;
        int[] shuffled = shuffleOrder();
        // shuffle() puts every index in the order exactly once, so any valid index is found.
        for (int i = 0; i < shuffled.length; i++)
            if (shuffled[i] == index)
                return i;
        return -1;
    }

    /** True when both play the same tracks in the same order. */
    public boolean sameOrder(Playlist other) {
        // Compares play order on both sides, not list order: a SHUFFLE playlist matches a
        // SEQUENTIAL one only when its shuffled order equals the list order. trackAt may create a
        // missing shuffle order as a side effect.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!TextUtils.equals(getUri(trackAt(i)), other.getUri(other.trackAt(i))))
                return false;
        return true;
    }

    /** True when the other is the same playlist (same id), whatever its tracks. */
    public boolean isSame(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when the other is the same playlist with the same entries in the same list order. */
    public boolean isIdentical(Object other) {
        if (this == other)
            return true;
        // Uses list order and AudioItem.areSame, so shuffle mode, repeat mode and the current
        // track make no difference.
        if (!(other instanceof Playlist) || !isSame((Playlist) other) || ((Playlist) other).size() != size())
            return false;
        for (int i = 0; i < size(); i++)
            if (!AudioItem.areSame(get(i), ((Playlist) other).get(i)))
                return false;
        return true;
    }

    /** The screens call this before syncing with the service; a Playlist has no shared state to check. */
    public static void validate() {
    }

    /** True when an entry of the arrays is a playlist file that the builder expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // types and files are read as parallel arrays, so files must hold at least as many entries
        // as types.
        for (int i = 0; i < types.length; i++)
            if (PlaylistBuilder.isPlaylistFile(AudioItem.TrackType.parse(types[i]), files[i]))
                return true;
        return false;
    }

    /**
     * Builds a Playlist. addTracks() (and fromResources()) add the entries of the four arrays and
     * replace each playlist file (type "playlist" or an .m3u name) by the tracks it lists, read
     * from the assets or over HTTP; cancel() from another thread stops the expansion.
     */
    public static class PlaylistBuilder {
        /**
         * The application context of the last PlaylistBuilder(Context): the managers' (id, name)
         * builders read asset playlist files through it.
         */
        private static Context assetContext;

        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String version;
        public String folder;
        public String prefix;
        public String suffix;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that another thread can poll these flags and set cancelled while a build
         * runs.
         */
        private volatile boolean building;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * Stores the application context in a static field shared by every builder, so the latest
         * builder made this way decides where asset files are read from.
         */
        public PlaylistBuilder(Context context) {
            assetContext = context.getApplicationContext();
        }

        /**
         * Leaves assetContext untouched, so expanding an asset playlist file relies on one set
         * earlier by PlaylistBuilder(Context).
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static boolean isPlaylistFile(AudioItem.TrackType type, String file) {
            // Lower-cased under Locale.ROOT, so "LIST.M3U" counts and the device language cannot
            // change the result.
            return type == AudioItem.TrackType.PLAYLIST || file.toLowerCase(Locale.ROOT).endsWith(".m3u");
        }

        /**
         * The arrays are read in the order files, titles, descriptions, types and must be
         * parallel.
         */
        public PlaylistBuilder fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            building = true;
            // Each i also indexes titles, descriptions and types, which must be at least as long
            // as files. A cancel stops before the next entry, and entries already added stay.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                // A playlist file is replaced in place by its tracks, so the list keeps the
                // arrays' order with each file's tracks spliced in where the file stood.
                if (isPlaylistFile(type, files[i]))
                    expand(files[i], titles[i]);
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
            }
            building = false;
            return this;
        }

        /**
         * Adds the tracks of an M3U file. "#EXTINF:seconds,title" names the next entry; a negative
         * length marks a live stream. Entries of a remote file are resolved against its URL.
         */
        private void expand(String file, String playlistTitle) {
            expanding = true;
            // Whether the file is remote or an asset is decided by AudioItem.isRemote on a
            // throwaway item built from the playlist file's path.
            boolean remote = new AudioItem(file, null, null, AudioItem.TrackType.PLAYLIST).isRemote();
            try {
                // Asset paths are resolved under folder when one is set: folder "music" and file
                // "a.m3u" open "music/a.m3u".
                InputStream in = remote ? new URL(file).openStream()
                        : assetContext.getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + file : file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    String title = null;
                    boolean live = false;
                    String line;
                    // Cancel is checked per line. The tracks read so far stay, and build() still
                    // returns a playlist, because cancelling does not set failed.
                    while (!cancelled && (line = reader.readLine()) != null) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // Reads after the 8-character "#EXTINF:" prefix: "#EXTINF:-1,Radio"
                            // gives live true and title "Radio", "#EXTINF:215,Song" gives live
                            // false and title "Song", and a line with no comma leaves title null.
                            live = line.substring(8).trim().startsWith("-");
                            title = comma < 0 ? null : line.substring(comma + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // In a remote list, relative entries resolve against the list's URL:
                            // "song.mp3" in a list at ".../a/list.m3u" becomes ".../a/song.mp3",
                            // and absolute URLs pass through unchanged. Entries of an asset list
                            // are kept as written.
                            String uri = remote ? new URL(new URL(file), line).toString() : line;
                            // Without a title, the text after the last '/' names the track
                            // ("x/y/b.mp3" gives "b.mp3"). Every expanded track takes the playlist
                            // entry's title as its description.
                            items.add(new AudioItem(uri, title != null ? title : uri.substring(uri.lastIndexOf('/') + 1),
                                    playlistTitle, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                            // Reset so that an EXTINF line applies only to the entry right after
                            // it.
                            title = null;
                            live = false;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable playlist file fails the whole build: build() returns null even
                // though other entries were added.
                failed = true;
            }
            expanding = false;
        }

        /** The playlist, or null when a playlist file could not be read. */
        public Playlist build() {
            return failed ? null : new Playlist(this);
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files folder and reads it back. Setting state to
     * State.CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {
        public enum State {ACTIVE, CANCELLED}

        /**
         * Volatile because another thread sets CANCELLED to stop a running load().
         */
        public volatile State state = State.ACTIVE;
        /** When the playlist was saved (System.currentTimeMillis()). */
        public long timestamp;

        /**
         * The playlist that save() writes; the no-argument constructor leaves it null for a loader
         * that only loads.
         */
        private final Playlist playlist;
        /**
         * Set only by a load() that completes; getPlaylist() builds from it.
         */
        private PlaylistBuilder builder;
        private volatile boolean loading;
        private volatile boolean parsing;
        private volatile boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isParsing() {
            return parsing;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the file was read but is not a saved playlist. */
        public boolean isFailed() {
            return failed;
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) {
            // Builds a new Playlist on each call, with the builder's default SEQUENTIAL and OFF
            // modes, because the file stores neither.
            return builder.build();
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                InputStream in = context.openFileInput(filename);
                // The whole file is collected as bytes and decoded once, so a UTF-8 character
                // split across two reads still decodes correctly.
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    // Cancel is checked once per 8 KB read; the loop ends when read returns -1 at
                    // end of file.
                    while (!isCancelled() && (count = in.read(buffer)) > 0)
                        text.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                loading = false;
                // A cancelled load returns with builder unchanged and failed still false.
                if (isCancelled())
                    return;
                parsing = true;
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // Uses the (id, name) constructor, so assetContext is left as it was.
                PlaylistBuilder read = new PlaylistBuilder(string(json, "id"), string(json, "name"));
                read.description = string(json, "description");
                read.author = string(json, "author");
                read.category = string(json, "category");
                read.version = string(json, "version");
                read.folder = string(json, "folder");
                read.prefix = string(json, "prefix");
                read.suffix = string(json, "suffix");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), AudioItem.TrackType.parse(track.getString("type")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    read.items.add(item);
                }
                // A missing "tracks", "timestamp" or track "type" throws JSONException, which
                // marks the load failed instead of propagating.
                timestamp = json.getLong("timestamp");
                // Assigned last, so a parse that fails midway leaves the previous builder in
                // place.
                builder = read;
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                loading = false;
                parsing = false;
            }
        }

        private static String string(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null, so either reads back as
            // null; this restores the fields that save() left out because they were null.
            return json.isNull(key) ? null : json.optString(key);
        }

        public void save(Context context, String filename) throws IOException {
            try {
                // Saves only identity, descriptive fields and tracks; shuffle and repeat modes,
                // source, ownerClass and the current track are not written.
                JSONObject json = new JSONObject();
                // The save time is kept in the field as well as in the file, matching what a later
                // load() would read back.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // org.json's put removes the key when the value is null, so null fields are simply
                // absent from the file.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("category", playlist.category);
                json.put("version", playlist.version);
                json.put("folder", playlist.folder);
                json.put("prefix", playlist.prefix);
                json.put("suffix", playlist.suffix);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    // Read back with AudioItem.TrackType.parse, which must accept this text.
                    track.put("type", item.trackType.toString());
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name in app storage.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapping lets callers handle every save failure as an IOException.
                throw new IOException(e);
            }
        }
    }
}
