/*
 * Keeps the audio cache index in a concurrent map from key to CacheItem. The files live in the
 * "audio" folder of the app's cache directory, and each item stores only a file name. The setters
 * create an item on first use and call the status listener for state, saved, progress and path
 * changes; position changes are not reported. When a key's file is replaced (setPath, merge),
 * FileDeleter removes the old file in the background and the result goes to the DeleteListener.
 * write and read convert the items to and from JSON, and a map made by read has no listeners.
 */
package com.evtedor.tamilsongs;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: track uri (the key) to CacheItem, with the files in one cache folder. Every
 * item change is told to the status listener. A key's old file is deleted by the map when the key
 * gets another file (setPath, merge), and the deletion is told to the delete listener. The map is
 * kept in a file as a JSON object of uri to item (write, read).
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Read by the screens' sync tasks and the helper services off the UI thread.
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    /**
     * Package-private and assigned from outside the class; while it is null, changes go
     * unreported.
     */
    StatusListener statusListener;
    DeleteListener mapListener;

    public AudioCacheMap(DeleteListener mapListener) {
        this.mapListener = mapListener;
    }

    public String getDirectory() {
        // Recomputed from the application context on every call; nothing in this class creates the
        // folder.
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    // A new file in the cache folder for the key, named after the uri's last segment.
    public String createPath(String key) {
        // The key's hash and the current time keep two downloads of the same uri, or two uris with
        // the same last segment, from sharing a name. Example: a key whose hashCode is 255 and
        // whose last segment is song.mp3 gives ff_<millis>_song.mp3.
        String name = Integer.toHexString(key.hashCode()) + "_" + System.currentTimeMillis()
                + "_" + Uri.parse(key).getLastPathSegment();
        return new File(getDirectory(), name).getPath();
    }

    // The path of the key's file, or of a file name in the cache folder; "" for neither.
    public String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key is treated as a file name, so passing a stored file name also resolves to
        // its full path; an empty name gives "".
        return pathOf(item != null ? item.fileName : key);
    }

    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh CacheItem.empty() that is not stored, so reading never adds
        // entries.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    // Downloaded, with a file.
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        // All three must hold: an item marked saved whose fileName is still empty does not count
        // as cached.
        return item != null && item.saved && item.fileName.length() > 0;
    }

    public void setState(String key, CacheItem.CacheState state) {
        // obtain stores the item before the field changes, so changed() always finds it.
        obtain(key).state = state;
        changed(key);
    }

    public void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
        changed(key);
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
        changed(key);
    }

    public void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    public void setPath(String key, String path) {
        CacheItem item = obtain(key);
        // The old path is captured before the name changes. deleteReplaced then deletes it only if
        // it differs from the new path, so setting the same path twice keeps the file.
        String oldPath = pathOf(item.fileName);
        // Only the last name component is kept; getPath rebuilds the full path under
        // getDirectory().
        item.fileName = new File(path).getName();
        deleteReplaced(key, oldPath);
        changed(key);
    }

    // Takes in the other map's items. An item here whose file is cached is kept over an other's
    // item whose file isn't.
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            String key = entry.getKey();
            // A cached item here is kept over an uncached incoming one, and the incoming item's
            // file is deleted unless this key already uses that file. Example: here a.mp3 is
            // cached and the other map has b.mp3 unsaved, so b.mp3 is deleted and a.mp3 stays.
            // Otherwise the incoming item replaces this one and the old local file is deleted if
            // it differs. merge does not call changed(), so the status listener hears nothing.
            if (isCached(key) && !other.isCached(key)) {
                deleteReplaced(key, pathOf(entry.getValue().fileName));
            } else {
                String oldPath = pathOf(getItem(key).fileName);
                items.put(key, entry.getValue());
                deleteReplaced(key, oldPath);
            }
        }
    }

    public void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is stored by its enum name, which read turns back into the state with
            // valueOf.
            json.put(entry.getKey(), new JSONObject()
                    .put("state", item.state.name())
                    .put("saved", item.saved)
                    .put("fileName", item.fileName)
                    .put("progress", item.progress)
                    .put("position", item.position));
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // FileOutputStream truncates the file, so the file holds only the current items.
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public static AudioCacheMap read(File file) throws IOException, JSONException {
        // The whole file is read into memory before parsing.
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        // The returned map has no delete listener and no status listener; callers that want to be
        // told of changes must set them.
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            // A missing field makes JSONObject throw JSONException; a state name that isn't a
            // CacheState makes valueOf throw IllegalArgumentException.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.saved = entry.getBoolean("saved");
            item.fileName = entry.getString("fileName");
            item.progress = entry.getInt("progress");
            item.position = entry.getInt("position");
            cacheMap.items.put(key, item);
        }
        return cacheMap;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        if (statusListener != null) {
            // The state is read after the setter has changed it, so the listener always sees the
            // new state.
            statusListener.onStatusChanged(key, items.get(key).state);
        }
    }

    private String pathOf(String fileName) {
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    // Deletes a file the key no longer uses.
    private void deleteReplaced(final String key, final String path) {
        // Only a non-empty path that the key no longer uses and that still exists is deleted; if
        // the file is already gone, FileDeleter is not started and the listener is not called.
        if (path.length() > 0 && !path.equals(getPath(key)) && new File(path).exists()) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (mapListener != null) {
                        mapListener.onFileDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
