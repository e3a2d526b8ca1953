/*
 * Runs as an IntentService, so download requests are handled one by one on a worker thread, while
 * onStartCommand runs on the main thread as each intent arrives. A CANCEL is recorded in
 * cancelTimes the moment it arrives, ahead of the queued work, and the download loop checks that
 * map between reads. The body goes to a ".part" file beside the target and is renamed once
 * complete; every outcome is sent through LocalBroadcastManager with the request's extras
 * attached.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time. Each request is told as
 * DOWNLOADING, then PROGRESS, then exactly one of DOWNLOADED, CANCELLED or ERROR; every broadcast
 * carries the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY ...). A CANCEL
 * stops the downloads of its uri that were requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Action prefix for broadcasts; callers append the stage name, such as "PROGRESS" or "ERROR".
     */
    private static final String BROADCAST = "com.evtedor.tamilsongs.FileDownloader.broadcast.";
    private static final String EXTRA = "com.evtedor.tamilsongs.extra.";

    // The time of the latest CANCEL per uri, noted on the main thread while a download runs.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here and not in onHandleIntent because a queued CANCEL would only be handled
        // after the download it targets had finished.
        if ("com.evtedor.tamilsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // CANCEL intents still reach this queue; their work was done in onStartCommand, so they
        // are skipped here, as is any other intent that carries an action.
        if (request.getAction() != null) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File toFile = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Writing to a sibling ".part" file means TO_PATH is only ever created by the rename
        // below.
        File partFile = new File(toFile.getPath() + ".part");
        broadcast(request, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (code != HttpURLConnection.HTTP_OK) {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Only the media type is compared: "Audio/MPEG; charset=x" becomes "audio/mpeg" before
            // the lookup, so the list must hold lower-case types.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                error(request, "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                for (int count; (count = in.read(buffer)) >= 0; ) {
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // lastProgress starts at 0, so the first chunk always reports; after that, at
                    // most one PROGRESS goes out per 500 ms.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        progress(request, bytes, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Checked again after closing because the loop also ends at end of stream; a cancel
            // that arrives during the last read still discards the file.
            if (isCancelled(request)) {
                partFile.delete();
                broadcast(request, "CANCELLED");
            } else if (partFile.renameTo(toFile)) {
                // A final PROGRESS with the full byte count, which the throttle may have skipped,
                // goes out before DOWNLOADED.
                progress(request, bytes, total);
                broadcast(request, "DOWNLOADED");
            } else {
                partFile.delete();
                error(request, "Unable to write " + toFile);
            }
        } catch (IOException e) {
            partFile.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A cancel covers requests stamped at or before it: a request with TIMESTAMP 1000 stops on
        // a cancel stamped 1500, while a later request stamped 2000 for the same uri runs.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private void progress(Intent request, long bytes, long total) {
        Intent intent = new Intent(BROADCAST + "PROGRESS").putExtras(request);
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void error(Intent request, String message) {
        send(new Intent(BROADCAST + "ERROR").putExtras(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent request, String name) {
        send(new Intent(BROADCAST + name).putExtras(request));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
