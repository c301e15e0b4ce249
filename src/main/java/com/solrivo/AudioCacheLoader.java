/*
 * Background service that loads a saved cache map on request. Each intent names a file in the
 * app's private files. The file is parsed with the service's cache size as its capacity and
 * registered with AudioCacheService, then the outcome is broadcast locally. IntentService runs the
 * requests one at a time on its worker thread.
 */
package com.solrivo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and registers its map with AudioCacheService
 * under the file's name. Reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra("com.solrivo.extra.FILENAME");
        File file = getFileStreamPath(filename);
        String outcome;
        if (!file.exists()) {
            outcome = "FILE_NOT_FOUND";
        } else {
            try {
                // A parse failure comes out of read() as an IOException, so the result is ERROR
                // and nothing is registered.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file, AudioCacheService.getCacheSize()));
                outcome = "LOADED";
            } catch (IOException e) {
                outcome = "ERROR";
            }
        }
        Intent intent = new Intent("com.solrivo.AudioCacheLoader.broadcast." + outcome);
        // The intent carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category as well to match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so a receiver can tell which file the result is
        // for.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
