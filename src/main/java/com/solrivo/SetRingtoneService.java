/*
 * onHandleIntent reads the item, the asset folder and the sound type from the extras, calls
 * setSound, and then broadcasts a single local result: ERROR unless setSound returned normally.
 * setSound picks the public folder from the type and opens an output, either through a media-store
 * row on Android 10 and later or through a plain file before that. It copies the asset or URL into
 * that output, inserts the row afterwards on older versions, and finally passes that row to
 * RingtoneManager as the default for the type.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: the sound is copied to the
 * shared folder for that kind of sound, entered in the media store as one, and set as the
 * default. Reports RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no item, so the service returns without broadcasting anything.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.solrivo.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.solrivo.SetRingtoneService.AUDIO_FOLDER");
        // A missing extra means ringtone. Any other unknown type still goes to the ringtones
        // folder in setSound, but sets none of the three IS_ flags.
        int type = intent.getIntExtra("com.solrivo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The result starts as ERROR, so a missing item is also reported as a failure.
        String result = "com.solrivo.SetRingtoneService.ERROR";
        try {
            if (item != null) {
                setSound(item, folder, type);
                result = "com.solrivo.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught as well, so any failure in setSound ends in an ERROR
            // broadcast instead of escaping the worker.
            result = "com.solrivo.SetRingtoneService.ERROR";
        }
        Intent broadcast = new Intent(result);
        // Every result carries the DEFAULT category, so a filter for these actions must list that
        // category; AppHost.listen adds it.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        // The file name is the part of the URI after its last slash: "sounds/bell.mp3" gives
        // "bell.mp3". A URI with no slash is used whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Exactly one of the three flags is true for each of the three known types, and the entry
        // is never marked as music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound = null;
        OutputStream out;
        // From Q on, the row is inserted first and the sound is written through the resolver.
        // Before Q, the file is written first, and its path goes into DATA for a row inserted
        // after the copy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Shared storage is reached through the media store, which writes the file into the
            // folder.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = getContentResolver().insert(table, values);
            // A null row means the store refused the entry. Throwing here reports ERROR before any
            // byte is read.
            if (sound == null) {
                throw new IOException("The media store did not take " + name);
            }
            out = getContentResolver().openOutputStream(sound);
        } else {
            File soundDirectory = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the folder is missing; a folder that already exists is
            // reused.
            if (!soundDirectory.isDirectory() && !soundDirectory.mkdirs()) {
                throw new IOException("Unable to create " + soundDirectory);
            }
            File soundFile = new File(soundDirectory, name);
            // Before Q, the media store finds the copied sound through this absolute path.
            values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
            out = new FileOutputStream(soundFile);
        }
        InputStream in;
        // Assets are looked up under the folder extra when one is given: folder "tones" with uri
        // "bell.mp3" opens "tones/bell.mp3". Any other item is fetched from its URL. If the source
        // cannot be opened, the output is closed, any row already inserted is deleted, and the
        // exception is rethrown.
        try {
            in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
        } catch (IOException | RuntimeException e) {
            // The nested finally deletes the row even when closing the output throws.
            try {
                out.close();
            } finally {
                if (sound != null) {
                    getContentResolver().delete(sound, null, null);
                }
            }
            throw e;
        }
        try {
            // The copy runs in 8 KB chunks until read returns -1 at the end of the stream. Both
            // streams are closed even when a read or write fails.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
            in.close();
        }
        // Only the pre-Q path arrives here without a row, and it is inserted now that the file is
        // complete.
        if (sound == null) {
            sound = getContentResolver().insert(table, values);
        }
        // The system is asked to use this row as the default sound for the type. A refusal
        // surfaces as a RuntimeException and is reported as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }
}
