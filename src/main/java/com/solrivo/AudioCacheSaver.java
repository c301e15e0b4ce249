/*
 * Background service that writes a registered cache map to disk. A request names the file; the map
 * that AudioCacheService holds under that name is written there, and a local broadcast reports the
 * outcome with the file name. On newer Android it also runs in the foreground with a download
 * notification, and AudioCacheUpdater reuses that setup.
 */
package com.solrivo;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file name to that file in the app's
 * private files. Reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService show this while they work.
     */
    static void startForeground(android.app.Service service) {
        // The notification is built and posted only from API 26, the level that brought
        // startForegroundService; below it this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build();
            service.startForeground(R.id.audio_cache_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.solrivo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // When no map is registered under the name, the result is also ERROR, the same as a failed
        // write.
        String outcome = "ERROR";
        if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                outcome = "SAVED";
            } catch (IOException e) {
                outcome = "ERROR";
            }
        }
        Intent intent = new Intent("com.solrivo.AudioCacheSaver.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed back, unlike the loader and the updater, which copy all of
        // the request's extras.
        intent.putExtra("com.solrivo.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
