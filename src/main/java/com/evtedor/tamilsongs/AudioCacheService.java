/*
 * Keeps one cache map of downloaded audio as the current one, named by a filename, and runs
 * downloading, saving and loading through separate services whose results come back as local
 * broadcasts. Callers bind or send start intents to download, cancel, delete, save, load or switch
 * files, and each outcome is re-sent as this service's own local broadcast. Four inner receivers
 * update the current map, the set of pending uris and the active download count, and drop the
 * foreground notification when that count reaches zero. Maps are shared by filename through a
 * static registry: startSaver fills it before starting the saver, and the loader receiver reads
 * from it. savingFile and loadingFile stop a second save or load of the same name while one is
 * running, and a save is started only when a status change is newer than the start of the last
 * successful save.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheCallbacks methods setProgress, setItemStatus and setItemSaved each forward to the
 * current map and do nothing while it is null. Clients reach the instance by binding, since onBind
 * wraps this object, or by start intents that onStartCommand dispatches on their action.
 */
public class AudioCacheService extends Service implements AudioCacheCallbacks {
    /**
     * Assigned in onCreate. Every broadcast helper and every receiver registration goes through
     * it, so none of them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each receiver clamps it back to zero when a decrement reaches or passes zero, so an extra
     * finish event cannot leave it negative.
     */
    private int activeDownloads;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Empty until the first switchTo. switchTo treats an empty name as having no current file, so
     * it adopts the new file without saving anything first.
     */
    private String currentFileName = "";
    /**
     * Name of the save now running. startSaver drops a request for this same name, and a saver
     * receiver result clears it to empty. A request for a different name replaces it.
     */
    private String savingFile;
    /**
     * Name of the plain load now running. loadCache drops a second request for this name until the
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFile;
    /**
     * Uris handed to the downloader that have not finished. It is null rather than empty when
     * nothing is pending, because the receivers null it when they remove the last entry. download
     * returns early for any uri in it, so a pending uri is not queued twice.
     */
    private Set<String> pendingDownloads;
    /**
     * A filename to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR and then clears it, and loadCache clears it when it starts that load
     * itself.
     */
    private String pendingLoadName = "";
    /**
     * Stamped by every status change of the current map and by every applied LOADED result.
     * hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a SAVED result, and set to saveStartTime rather than to the time SAVED
     * arrives.
     */
    private long lastSaveTime;
    /**
     * Example: a save starts at 1000, an item changes at 1500, and SAVED arrives at 2000.
     * lastSaveTime becomes 1000, which is still below 1500, so the map still counts as changed and
     * the next saveCurrent writes it again.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so download and the PROGRESS handler change one notification and
     * its settings carry over from one build to the next.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so entries outlive any one service instance. The saver intent carries only the
     * filename, which is why startSaver registers the map here first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Null or empty names are ignored. A null map removes that name's entry, and the registry is
     * created on the first call with a usable name.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Turns deletion results reported by the map into DELETED broadcasts, or into ERROR broadcasts
     * whose message is built from the unable_to_delete_file string and the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The first map is built when the instance is constructed, and onCreate attaches
     * statusListener to it. setCurrentCache and the loader receiver replace it, and onDestroy sets
     * it to null, which is why most public methods check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached to whichever map is current. Each state change marks the map unsaved by stamping
     * lastChangeTime, then sends STATUS_CHANGE with the enum constant's name and the uri, then
     * calls the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, state);
            }
        }
    };
    /**
     * When not null, statusListener calls it after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;

    /**
     * Runs when the active download count drops to zero and in onDestroy. It saves the current
     * file only when a change is newer than the start of the last successful save.
     */
    private void saveCurrent() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Static and takes a Context, so receivers can call it with AudioCacheService.this. It sets a
     * "notfound_" flag for the name in private preferences, and this class never clears that flag,
     * so mergeAndDelete skips that name from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores an empty name, a null map, and a name whose save is already running. A repeated
     * request is dropped, not queued, and savingFile and saveStartTime are set before the saver
     * starts.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            if (!filename.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The saver receives only the filename, so the map must be in the registry before
                // the service starts.
                putCacheMap(filename, cacheMap);
                intent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat chooses startForegroundService or startService depending on the
                // platform level.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If no map is registered for the name, it starts a new empty map, registers it, and asks
     * mergeAndDelete to merge-load that name's stored file. currentFileName changes only
     * afterwards, so mergeAndDelete still compares against the old name. Example: switching from
     * "a" to "b" starts a merge-load of "b", but a call for "b" while "b" is already current does
     * not.
     */
    private void setCurrentCache(String filename, boolean isBeingLoaded) {
        AudioCacheMap foundCacheMap = getCacheMap(filename);
        if (foundCacheMap == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);
            mergeAndDelete(filename);
        } else {
            // A registered map may come without listeners, for example one put by the saver path,
            // so the listeners are attached again before it becomes current.
            foundCacheMap.mapListener = mapListener;
            foundCacheMap.statusListener = statusListener;
            // Only while a load is being applied does the map built so far get passed to the found
            // map's merge, so items added before the load arrived are handed over and not simply
            // replaced.
            if (isBeingLoaded&& cacheMap != null && foundCacheMap != cacheMap) {
                foundCacheMap.merge(cacheMap);
            }
            cacheMap = foundCacheMap;
        }
        currentFileName = filename;
    }

    /**
     * The comparison is strict and both times start at zero, so a fresh service counts as
     * unchanged until the first status change or applied load.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so repeated progress updates neither make noise nor let the user swipe it away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                     .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the map that is current now, under whatever name it is given. switchTo
     * registers that map under the old name just before calling this.
     */
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Creates the set on demand. Adding a uri that is already there leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * A generic error with an empty FILE extra and no message. Saver and loader failures use it,
     * and so do downloader errors that come without a message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Ignores an empty name and a name that is already loading. The loader is started as an
     * ordinary service, and its result comes back to AudioCacheLoaderReceiver, which applies it
     * only if the name is still current.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // Starting the queued load directly makes the entry redundant, so it is cleared so
                // the saver receiver does not start it again.
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by the saver and loader receivers when a save or a load of that name is cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This and the two callback methods below make no change while the map is null, for example
     * after onDestroy.
     */
    @Override
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    /**
     * Sent for downloader DOWNLOADED results and for updater SAVED results, carrying the source
     * uri and the local path.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public final void setItemSaved(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setSaved(key, isDownloaded);
        }
    }

    /**
     * Returns true when the uri is already pending, when it is already on disk and overwrite is
     * off, or when a download was started. Returns false for a null or empty key, a null map, or
     * when NetworkPolicy.isAllowed() is false. The pending check runs first, so a repeated request
     * has no effect.
     */
    public final boolean download(String key, boolean allowOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (cacheMap != null && key != null && key.length() > 0) {
            if (!allowOverwrite) {
                // If the map says the item is cached but the file is gone, this branch is skipped
                // and the item is downloaded again.
                if (cacheMap != null && cacheMap.isCached(key)) {
                    String path = cacheMap.getPath(key);
                    File file = new File(path);
                    if (file.exists()) {
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", key);
                        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return true;
                    }
                }
            }
            if (NetworkPolicy.isAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each download handed to FileDownloader raises the count. The receivers lower it
                // when a download finishes, is cancelled or fails, and they drop the foreground
                // notification when it reaches zero.
                activeDownloads++;
                // Every download uses the same notification id, so all concurrent downloads share
                // one foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                // The cache directory is created before a path inside it is chosen, and the result
                // of mkdirs is not checked.
                File parentFolder = new File(cacheMap.getDirectory());
                parentFolder.mkdirs();
                // The new path is stored in the map before the intent is built, and the intent
                // reads it back from the map.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", key);
                intent.putExtra("com.evtedor.tamilsongs.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.evtedor.tamilsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. The receivers compare this
                // tag with currentFileName to tell whether the result still belongs to the current
                // map.
                intent.putExtra("com.evtedor.tamilsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                // Carried as an extra and not read anywhere in this file.
                intent.putExtra("com.evtedor.tamilsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // allowOverwrite only decides whether the on-disk check above is skipped. The
                // downloader is told false here in every case.
                intent.putExtra("com.evtedor.tamilsongs.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.evtedor.tamilsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // The uri is marked pending only after the service start call, and from then on
                // download returns early for it.
                addPending(key);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String key, String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", key);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Starts the loader in merge mode for a stored file unless that name is flagged as not found
     * or is the current name. The result is handled in the MERGE_AND_DELETE branch of
     * AudioCacheLoaderReceiver.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    isNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!isNotFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
                intent.putExtra("com.evtedor.tamilsongs.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Unlike broadcastError, this one carries both a message and the key it concerns.
     */
    final void broadcastFileError(String key, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * An empty name and the current name do nothing. With no current file, the new file is adopted
     * in loading mode, so the map built so far is merged into any registered map. Otherwise the
     * old map is registered and saved under the old name before switching. Example: from "a" to
     * "b", the map is put under "a", a save of "a" starts, and then setCurrentCache("b", false)
     * runs.
     */
    public final void switchTo(String newFilename) {
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentCache(newFilename, true);
                    return;
                }
                putCacheMap(currentFileName, cacheMap);
                saveCache(currentFileName);
            }
            setCurrentCache(newFilename, false);
        }
    }

    /**
     * Null-safe on both the set and the uri.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Uses no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only acts on QUEUED or DOWNLOADING items. The pending set and active count are not changed
     * here; that happens when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.evtedor.tamilsongs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.evtedor.tamilsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evtedor.tamilsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the item is cached and either has no path, has a deletion started, or its
     * file is already missing. Returns false otherwise, including when NetworkPolicy.isAllowed()
     * is false. A started deletion finishes later through the callback, so true does not mean the
     * file is gone yet.
     */
    public final boolean deleteItem(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkPolicy.isAllowed() && cacheMap.isCached(fromUri)) {
                final String path = cacheMap.getPath(fromUri);
                if (path == null || path.length() <= 0) {
                    return true;
                } else {
                    File theFile = new File(path);
                    if (theFile.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // On success the item stays in the map, marked not saved and
                                // READY, and a DELETED broadcast is sent. On failure only an ERROR
                                // broadcast is sent.
                                if (success) {
                                    cacheMap.setSaved(fromUri, false);
                                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // The file is already gone; only reset the item's state
                        cacheMap.setSaved(fromUri, false);
                        cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    /**
     * Marks the uri's cached file as kept, if that file is on disk.
     */
    public final void save(String key) {
        // setItemSaved forwards to the map, so nothing changes while the map is null.
        if (new File(getPath(key)).exists()) {
            setItemSaved(key, true);
        }
    }

    /**
     * Keeps a play position for the uri in the map.
     */
    public final void setSavedPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }


    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    /**
     * Each bind gets a new binder object around this same service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Creates the notification channel before any download can call startForeground, keeps the
     * existing map unless it is null or AudioCacheMap.EMPTY, and registers the four receivers.
     * Each receiver is guarded by a null check so it is registered only once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O onward, and older versions ignore the
        // builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
           notificationManager.createNotificationChannel(channel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Done outside the branch, so a kept map is also wired to statusListener.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evtedor.tamilsongs.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evtedor.tamilsongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evtedor.tamilsongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtedor.tamilsongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared with the registration, so the first save after creation is not blocked.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared with the registration, so the first load after creation is not blocked.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent's action, and unknown actions fall through. SAVE_CACHE and
     * LOAD_CACHE fall back to the current file when no name is given. START_NOT_STICKY means the
     * system does not recreate the service just to redeliver a command after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evtedor.tamilsongs.AudioCache.action.START")) {
            // No work needed for this action
        } else if (action.equals("com.evtedor.tamilsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
            // If both names are empty, filename stays null or empty and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set and nothing changed since the last successful save start,
            // no save is started.
            boolean onlyIfChanged = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.evtedor.tamilsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.evtedor.tamilsongs.AudioCache.action.SET_ITEM")) {
            // No work needed for this action
        } else if (action.equals("com.evtedor.tamilsongs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
            boolean allowOverwrite = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT");
            // The boolean result is not reported back to the sender of the intent.
            download(fromUri, allowOverwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evtedor.tamilsongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first, so results that arrive later are dropped. savingFile is
     * cleared before saveCurrent, so a running save of the same name cannot block this final save.
     * The map is detached only after saveCurrent, because startSaver ignores a null map, and the
     * registry entry that startSaver put keeps the map reachable for the saver.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles every downloader broadcast. Each event is matched to the current map by its
     * AUDIO_CACHE_FILENAME tag, but events for other files are still applied when the current map
     * happens to contain the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            String fileName = intent.getStringExtra("com.evtedor.tamilsongs.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            // Example: a download starts while "a" is current and the user then switches to "b".
            // Its events carry "a", so isCurrentCache is false here.
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrentCache = true;
            }
            if ("com.evtedor.tamilsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The receivers are unregistered in onDestroy before cacheMap is set to null,
                    // so cacheMap is not null while this runs.
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.evtedor.tamilsongs.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // A DOWNLOADING event marks the uri pending even if download here did not
                        // queue it, so its later finish event goes through the counting branch.
                        addPending(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.evtedor.tamilsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        String path = intent.getStringExtra("com.evtedor.tamilsongs.extra.TO_PATH");
                        // The item is marked saved before its state changes to DOWNLOADED, so
                        // status listeners see it already saved.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A cancelled autoplay intent is ignored so that the bookkeeping
                                // below still runs.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the uri is removed from the set, because isPending checks
                        // that same set.
                        boolean countsAsActive = isCurrentCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (countsAsActive) {
                            activeDownloads--;
                            // When the last active download ends, the count is clamped, a save
                            // starts if anything changed, and stopForeground(true) also removes
                            // the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged for another file is handed to AudioCacheUpdater so that
                    // file's stored map is updated. If the current map also contains the uri, both
                    // this and the update above run.
                    if (!isCurrentCache) {
                        // The download belongs to another cache file, so that file gets updated instead
                        String path = intent.getStringExtra("com.evtedor.tamilsongs.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (path != null && !path.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.evtedor.tamilsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All of the downloader's extras are copied first,
                                        // including AUTOPLAY and AUTOPLAY_INTENT. The three puts
                                        // below then override any extras with the same names.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.evtedor.tamilsongs.extra.AUDIO_CACHE_FILENAME", fileName);
                                    updaterIntent.putExtra("com.evtedor.tamilsongs.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.evtedor.tamilsongs.extra.PATH", path);
                                    // The updater's result comes back to
                                    // AudioCacheUpdaterReceiver, which fires autoplay and adjusts
                                    // the pending set for the key.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            }
            // Only the notification changes; the map's own progress is updated through
            // setProgress.
            if ("com.evtedor.tamilsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        long size = intent.getLongExtra("com.evtedor.tamilsongs.extra.PROGRESS_BYTES", 0);
                        long maxSize = intent.getLongExtra("com.evtedor.tamilsongs.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.evtedor.tamilsongs.extra.TO_PATH");
                        String contentText = "";
                        // Shows the last path segment, trying '/' first and then '\'. Example:
                        // "/cache/song.mp3" gives "song.mp3", and a path without either separator
                        // is shown whole.
                        if (path != null) {
                            contentText = path;

                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                contentText = path.substring(slashPos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(contentText)
                                .setProgress((int)maxSize, (int)size, false)
                                .build();

                        // Uses the id passed to startForeground, so this replaces the content of
                        // the foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Unlike DOWNLOADED, the uri is removed from the pending set only when the event
            // counts as active.
            if ("com.evtedor.tamilsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        boolean countsAsActive = isCurrentCache || isPending(fromUri);
                        if (countsAsActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // The downloader's message is relayed with the uri when present. Otherwise the generic
            // error with an empty FILE extra is sent.
            if ("com.evtedor.tamilsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.evtedor.tamilsongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache|| cacheMap.contains(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        boolean countsAsActive = isCurrentCache || isPending(fromUri);
                        if (countsAsActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results for the name in savingFile. Each such result clears savingFile so the
     * next save can start, then starts the queued load in pendingLoadName if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                // Results for names other than the save in flight are ignored. lastSaveTime moves
                // only here, on success, to when that save started, so changes made while it ran
                // still count as unsaved.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.evtedor.tamilsongs.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.evtedor.tamilsongs.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is not advanced here or on ERROR, so the map still counts as
                    // changed and the next saveCurrent tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.evtedor.tamilsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes. A plain load replaces the current map, while a merge
     * load folds a stored file into the current map and then deletes that stored file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean valid = true;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.MERGE_AND_DELETE", false);
                    // A merge result is used only if a map is registered under its name and that
                    // name is not current. Example: with "b" current and a merge of "a", a's map
                    // becomes current, receives b's map through merge, is registered under "b",
                    // and "a" is deleted, flagged and removed from the registry.
                    if (mergeAndDelete) {
                        valid = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap foundCacheMap = getCacheMap(filename);
                            // With no map registered under the name, valid stays false and the
                            // result is dropped.
                            if (foundCacheMap == null) {
                            } else {
                                valid = true;
                                if (valid && foundCacheMap != null) {
                                    foundCacheMap.mapListener = mapListener;
                                    foundCacheMap.statusListener = statusListener;
                                    if (foundCacheMap != cacheMap && cacheMap != null) {
                                        foundCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = foundCacheMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // The stored file is looked up in the app's private files
                                // directory. Deletion runs without waiting, and its outcome is not
                                // checked.
                                File theFile = getFileStreamPath(filename);
                                final String path = theFile.getAbsolutePath();
                                if (theFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // The result of deleting the merged file is not used
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Flagging the name stops mergeAndDelete from asking for it again,
                                // and removing the registry entry keeps getCacheMap from returning
                                // the merged map under its old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }
                    }
                    if (valid) {
                        if (!mergeAndDelete) {
                            // A plain load is applied only if it is still for the current file. A
                            // load for a file switched away from is ignored, but ends the load in
                            // flight so the file can be loaded again.
                            if (filename.equals(currentFileName)) {
                                setCurrentCache(filename, true);
                                if (filename.equals(pendingLoadName)) {
                                    pendingLoadName = "";
                                }
                                // Marking the loaded map as changed means the next saveCurrent
                                // writes it back.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                loadingFile = "";
                            } else if (filename.equals(loadingFile)) {
                                loadingFile = "";
                            }
                        } else {
                            // The merged map now holds items from two files, so it is marked
                            // changed and announced.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
            } else if ("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                // Merge loads never set loadingFile, so only the cancel of the plain load now
                // running is reported.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.MERGE_AND_DELETE", false);
                // A merge source that is missing is flagged so mergeAndDelete stops asking for it.
                // A missing file for the plain load now running is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evtedor.tamilsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evtedor.tamilsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast, and loadingFile is left
                // as it is.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads tagged for another cache file. The logic mirrors
     * the downloader receiver, but whether an event counts as active depends only on whether the
     * key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.evtedor.tamilsongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.evtedor.tamilsongs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.evtedor.tamilsongs.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.evtedor.tamilsongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cancelledException)
                            {
                            }
                        }
                    }

                    // Whether the key was still pending decides only the bookkeeping. DOWNLOADED
                    // is broadcast in both branches.
                    boolean countsAsActive = isPending(key);
                    if (countsAsActive)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.evtedor.tamilsongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // A cancelled update sends no broadcast. It only releases the key from the
                    // pending set and the active count.
                    boolean countsAsActive = isPending(key);
                    if (countsAsActive)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evtedor.tamilsongs.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.evtedor.tamilsongs.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    // As with a cancel, an updater error sends no broadcast. It only releases the
                    // key and may end the foreground notification.
                    boolean countsAsActive = isPending(key);
                    if (countsAsActive)
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
