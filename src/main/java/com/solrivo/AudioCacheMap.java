/*
 * In-memory index of downloaded tracks, keyed by address, with each record's file name, cached
 * flag, state and progress. Setters create a missing record, and every insert trims the map to its
 * capacity, deleting the evicted records' files and reporting each one to deleteCallback. Status
 * changes also go to statusListener. read() and write() convert the map to and from a one-line
 * JSON object with an items array, which the loader, saver and updater services use.
 */
package com.solrivo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records, keyed by the track's address. It holds at most its capacity; the least
 * recently used record beyond that is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback deleteCallback;
    public CacheEntry.CacheStatusListener statusListener;

    private final int capacity;
    /**
     * Access order (the true argument) makes get() move a record to the end, so iteration starts
     * at the least recently read or written record; containsKey() does not count as a use.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * Adds the other map's records that this one lacks.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The snapshot copies the other map under that map's own lock, so this loop never walks
        // the other's items while they change. Records are added through put(), so the capacity
        // still applies and may evict older records.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet()) {
            if (!items.containsKey(entry.getKey())) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener is read once into a local and called after the lock is released, so a
        // listener that calls back into the map or blocks does not keep this map locked.
        CacheEntry.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    /**
     * The cache directory. Android points java.io.tmpdir at the app's own cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file name for the address: its last path segment, made safe, after a hash of the whole
     * address so that equal segments of different addresses do not collide.
     */
    public String createFileName(String uri) {
        // Example: a last segment of "My Song!.mp3" becomes "My_Song_.mp3". The name is then eight
        // hex digits of the address's hashCode, an underscore and that segment; a negative hash
        // still prints as eight digits, in two's complement.
        String segment = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format("%08x_%s", uri.hashCode(), segment);
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The path of the record's file, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        return pathOf(getItem(key));
    }

    /**
     * Reads a map saved by write().
     */
    static AudioCacheMap read(File file, int capacity) throws IOException {
        // readLine() drops line breaks; the text that write() produces is a single line, so
        // nothing is lost.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        StringBuilder text = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            text.append(line);
        }
        reader.close();
        try {
            AudioCacheMap map = new AudioCacheMap(capacity, null);
            // Records come back in file order, which is the iteration order write() used, least
            // recently used first, so that order survives a round trip. When the file holds more
            // records than the capacity, the oldest are evicted during the read, and with no
            // deleteCallback set yet their files are deleted without a report.
            JSONArray records = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = record.getString("fileName");
                item.cached = record.getBoolean("cached");
                item.state = CacheItem.CacheState.valueOf(record.getString("state"));
                item.progress = record.getInt("progress");
                map.put(record.getString("key"), item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + file, e);
        }
    }

    /**
     * The map's lock is held for the whole write, so a change made meanwhile waits and the file is
     * one consistent snapshot.
     */
    synchronized void write(File file) throws IOException {
        try {
            JSONArray records = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                records.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("cached", item.cached).put("state", item.state.name()).put("progress", item.progress));
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(new JSONObject().put("items", records).toString());
            writer.close();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        return new LinkedHashMap<String, CacheItem>(items);
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
        // Records are evicted from the iterator's start, the least recently used, until the size
        // is within capacity. The record just added is at the end, so it is evicted only when the
        // capacity is 0, which keeps EMPTY empty. Example: with capacity 2 holding A then B,
        // getItem(A) followed by a put of C drops B. A file is deleted only when the record names
        // one that exists.
        while (items.size() > capacity && eldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = eldest.next();
            eldest.remove();
            String path = pathOf(entry.getValue());
            if (path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) {
                    deleteCallback.onFileDeleted(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
