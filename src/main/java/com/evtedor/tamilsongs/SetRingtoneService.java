/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, the asset folder and the sound type from the intent extras, then copies the audio to
 * public storage, inserts a media store row and sets the default. Every step sits in one try, so
 * any failure ends the request with the error broadcast instead of the success one.
 */
package com.evtedor.tamilsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store as that kind of sound and makes it the default sound of its type. The
 * outcome is a local RINGTONE_SET broadcast, or an ERROR broadcast carrying the failure's message.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.evtedor.tamilsongs.SetRingtoneService.AUDIO_FOLDER");
        // An intent without a type is treated as a ringtone request.
        int type = intent.getIntExtra("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent result = new Intent("com.evtedor.tamilsongs.SetRingtoneService.RINGTONE_SET");
        try {
            String directory = Environment.DIRECTORY_RINGTONES;
            if (type == RingtoneManager.TYPE_NOTIFICATION)
                directory = Environment.DIRECTORY_NOTIFICATIONS;
            else if (type == RingtoneManager.TYPE_ALARM)
                directory = Environment.DIRECTORY_ALARMS;

            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy keeps the source's last path segment as its name, so "songs/a.mp3" becomes
            // a.mp3 in the chosen folder, and an earlier copy of the same name is overwritten.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

            // Asset names are relative to the playlist folder when one is set; any other track
            // is fetched by its URL.
            InputStream in;
            // With folder "tamil", an asset "a.mp3" opens as "tamil/a.mp3"; a null or empty folder
            // opens the asset name as given.
            if (item.isAsset())
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            else
                in = new URL(item.uri).openStream();

            // Because the open input is the first resource, it is closed even if the output file
            // cannot be created.
            try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The type is guessed from the file extension and may be null for an unknown
            // extension.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            // getContentUriForPath picks the internal or the external audio table from where the
            // file lies.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // A null uri would make the default silent.
            if (uri == null)
                throw new IOException("The media store did not take " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (Exception e) {
            result = new Intent("com.evtedor.tamilsongs.SetRingtoneService.ERROR");
            result.putExtra("com.evtedor.tamilsongs.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Sent in both cases through the local manager, so only receivers in this process hear the
        // outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
