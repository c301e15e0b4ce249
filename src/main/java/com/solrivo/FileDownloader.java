/*
 * Downloads with one worker thread. Each start intent is queued and handled in turn by
 * onHandleIntent, which streams the address into a ".part" file, renames it to the target and
 * broadcasts each stage locally. Cancels take a different path: onStartCommand records them at
 * once in a static map, on the main thread, so a download already running sees the cancel between
 * reads, before the queued cancel intent itself reaches the worker. Every broadcast copies the
 * request's extras, so receivers can tell requests apart by their own extras.
 */
package com.solrivo;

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
 * Downloads one address to a file per intent, on its worker thread, and reports DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's extras
 * back. A CANCEL for an address stops the downloads of it requested before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.solrivo.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.solrivo.FileDownloader.broadcast.";
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Maps an address to the time of its latest cancel. Entries are replaced, never removed, so a
     * later request for the same address proceeds only because its own timestamp is newer.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.solrivo.extra.FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra("com.solrivo.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The cancel was already recorded in onStartCommand, so the queued cancel intent has
        // nothing left to do.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra("com.solrivo.extra.FROM_URI");
        File toFile = new File(request.getStringExtra("com.solrivo.extra.TO_PATH"));
        // Without a TIMESTAMP extra, the request counts as made when its handling starts, so only
        // cancels recorded after that point stop it.
        long requested = request.getLongExtra("com.solrivo.extra.TIMESTAMP", System.currentTimeMillis());
        // An existing target is reported as DOWNLOADED without any network use, unless OVERWRITE
        // is set.
        if (toFile.exists() && !request.getBooleanExtra("com.solrivo.extra.OVERWRITE", false)) {
            report(request, "DOWNLOADED");
            return;
        }
        // Writing to a side file keeps the target from ever holding a partial download.
        File partFile = new File(toFile.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.solrivo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 becomes an IOException and ends in ERROR.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = request.getStringArrayListExtra("com.solrivo.extra.UNACCEPTABLE_MIME_TYPES");
                // Parameters are stripped before the check. For example, "audio/mpeg; charset=x"
                // is compared as "audio/mpeg".
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type);
                }
                // This is -1 when the server sends no length, and that -1 goes out unchanged as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                report(request, "DOWNLOADING");
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                int count;
                try {
                    while ((count = in.read(buffer)) != -1) {
                        Long cancelled = cancelTimes.get(fromUri);
                        // A cancel stops this download only if it is at least as new as the
                        // request. For example, a request at 1000 and a cancel at 1500 stops it,
                        // while a request at 2000 continues. The check runs after each read,
                        // before the bytes are written.
                        if (cancelled != null && cancelled >= requested) {
                            out.close();
                            partFile.delete();
                            report(request, "CANCELLED");
                            return;
                        }
                        out.write(buffer, 0, count);
                        done += count;
                        // With 8192-byte reads, the first PROGRESS goes out after 8 reads, at
                        // 65536 bytes, and then about every 64 KiB.
                        if (done - reported >= PROGRESS_STEP_BYTES) {
                            reported = done;
                            reportProgress(request, done, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // A final PROGRESS always follows the loop, so receivers see the exact byte count
                // even for files smaller than one step.
                reportProgress(request, done, total);
            } finally {
                connection.disconnect();
            }
            // The rename happens only after the streams are closed and the connection is released.
            // It replaces the partial file with the finished one in one step.
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile);
            }
            report(request, "DOWNLOADED");
        } catch (IOException e) {
            // Every IOException, including a bad status, a refused type or a failed rename,
            // removes the side file before ERROR is sent.
            partFile.delete();
            Intent error = result(request, "ERROR");
            // Some exceptions carry no message, so toString() keeps ERROR_MESSAGE non-null.
            error.putExtra("com.solrivo.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    private void reportProgress(Intent request, long done, long total) {
        Intent progress = result(request, "PROGRESS");
        progress.putExtra("com.solrivo.extra.PROGRESS_BYTES", done);
        progress.putExtra("com.solrivo.extra.TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
    }

    private void report(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, what));
    }

    /**
     * The action is BROADCAST plus the stage, for example ending in ".PROGRESS". Because
     * CATEGORY_DEFAULT is added, a receiver's IntentFilter must list that category to match.
     * putExtras copies every extra of the request.
     */
    private static Intent result(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
