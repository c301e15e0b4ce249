/*
 * Marks one track as downloaded in a named cache file on request. It works on the map that
 * AudioCacheService has registered under that name, or else on the file's saved contents, or else
 * on a new map. It then writes the result back and broadcasts the outcome.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the service's current one: the track is
 * marked downloaded at its path and the file is saved. Reports SAVED or ERROR with the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Intents with any other action are ignored and report nothing.
        if (request == null || !"com.solrivo.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.solrivo.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.solrivo.extra.KEY");
        String path = request.getStringExtra("com.solrivo.extra.PATH");
        File file = getFileStreamPath(filename);
        String outcome = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // When the service holds the map, the change lands in the registered map in memory as
            // well as in the file.
            if (map == null) {
                map = file.exists() ? AudioCacheMap.read(file, AudioCacheService.getCacheSize())
                        : new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            }
            // Only the file's name is stored; getFilePath() rebuilds the full path under the cache
            // directory.
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(file);
        } catch (IOException e) {
            outcome = "ERROR";
        }
        Intent intent = new Intent("com.solrivo.AudioCacheUpdater.broadcast." + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
