/*
 * Keeps a screen's tracks as a fixed list, together with a play order and a current item index,
 * and moves through them by the repeat and shuffle rules. In SHUFFLE, play position p plays
 * order[p]; in SEQUENTIAL it plays item p. PlaylistExpander builds a playlist from resource
 * arrays, fetching .m3u or .pls addresses and putting their tracks in place of the entry.
 * PlaylistLoader writes a playlist to private storage as JSON and reads it back. Both helpers keep
 * a volatile LoaderState, which their loops check between steps so that work stops once the state
 * changes.
 */
package com.solrivo;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with the current track and the repeat and shuffle modes. Asset tracks
 * live in the assets folder named after the playlist's id.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Why the playlist moves on: a user's skip, or the end of the current track, where ONE_TRACK
     * repeats it.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_END
    }

    /**
     * When the entries are expanded into tracks: as the screen starts.
     */
    public enum LoadPolicy {
        AUTOMATIC
    }

    /**
     * Shared by every playlist and reseeded by prepare(), so shuffle orders depend on the last
     * reseed.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    /**
     * Set to the id by the constructor. Only a read from JSON can give it a different value,
     * including null.
     */
    public String folder;
    public String ownerClassName;
    public LoadPolicy loadPolicy;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by save, so a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Fixed once built. No method adds or removes items, so order keeps the same length as this
     * list.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of item indexes, read only in SHUFFLE mode.
     */
    private int[] order;
    /**
     * An item index, not a play position; -1 means no current track.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items = items;
        // Starts as the identity order; with 3 items it is [0, 1, 2].
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Called before a loaded playlist is merged into the service's; starts a fresh shuffle
     * sequence for it.
     */
    public static void prepare() {
        // Seeding from nanoTime makes the next shuffle differ from earlier runs.
        random.setSeed(System.nanoTime());
    }

    /**
     * True when one of the entries is a playlist address that has to be fetched and expanded.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        // Decides from the type names alone. It is true at the first entry whose type maps to
        // PLAYLIST; an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public boolean isSamePlaylist(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    public boolean isEqualTo(Object other) {
        // Identity only, so two playlists with the same id and tracks are not equal here;
        // isSamePlaylist compares ids.
        return this == other;
    }

    /**
     * True when both play the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Both are walked in their own play order. For items A and B, a shuffled order [1, 0]
            // compared with a sequential copy sets B against A and gives false.
            if (!TextUtils.equals(getItemUri(playOrder(position)), other.getItemUri(other.playOrder(position)))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range clears the current track instead of keeping the old one.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so with duplicate items the lower index is returned.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches an item whose uri
            // is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK stays on it; after the
     * last track ALL_TRACKS starts over. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only at the natural end of a track. A MANUAL skip still moves on, and
        // with no current track it falls through to normal advancing.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, playPosition gives -1, so this starts at play position 0. For 3
        // items with current at position 2, position becomes 3: ALL_TRACKS wraps to 0, and
        // otherwise false is returned with currentIndex unchanged.
        int position = playPosition(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this becomes -2, so ALL_TRACKS goes to the last position and the
        // other modes return false. ONE_TRACK has no effect here.
        int position = playPosition(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE. The current track comes first, so the rest follow it.
     */
    public void shuffle() {
        // Fisher–Yates over the whole array: j is drawn from 0..i inclusive, so every permutation
        // can occur. This runs in SEQUENTIAL mode too, but playOrder ignores the array there.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            // Swaps the current index to the front. For order [2, 0, 1] with current 1, the match
            // at i = 2 gives [1, 0, 2]. Later iterations find only order[0] == current, which
            // swaps the slot with itself.
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                }
            }
        }
    }

    private int playOrder(int position) {
        // Maps a play position to an item index. The caller must pass 0..size-1, because order is
        // indexed directly.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition(int index) {
        // The inverse of playOrder, found by a linear scan. It returns -1 for an index that is not
        // in the play order, such as -1.
        for (int position = 0; position < items.size(); position++) {
            if (playOrder(position) == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist, from the screen's four track arrays or from a seed playlist's entries. An
     * entry of type "playlist" is an .m3u or .pls address; it is fetched and replaced by the tracks
     * it lists.
     */
    public static class PlaylistExpander {
        /**
         * These settings are copied into the Playlist by build().
         */
        public String id;
        public String name;
        public String ownerClassName;
        public LoadPolicy loadPolicy;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so that cancel() from another thread is seen by the loop in expand, which
         * checks the state before each entry.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * The context is not stored; id and name stay null until they are assigned.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Entries are matched by index, so the titles, descriptions and types arrays must each be
         * at least as long as the files array.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry. Fetching a playlist address happens on the calling thread; when
         * it fails, build() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only the first call does any work; later calls, or calls after cancel(), return the
            // builder unchanged.
            if (state != PlaylistLoader.LoaderState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // This does network I/O on the calling thread, so it must not be called on
                        // the main thread.
                        items.addAll(fetchPlaylist(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                // A cancel during the loop leaves CANCELLED in place instead of DONE, so build()
                // returns null.
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.DONE;
                }
            } catch (IOException e) {
                // Items added before the failure stay in the list, but build() returns null for a
                // FAILED state.
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        public Playlist build() {
            // PENDING still builds, so calling build() without expand gives an empty playlist.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            // The list is copied, so later changes to this builder do not reach the playlist.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.ownerClassName = ownerClassName;
            playlist.loadPolicy = loadPolicy;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The new playlist starts with the identity order, so SHUFFLE needs a fresh draw here;
            // with no current track yet, none is moved to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Reads an .m3u (one address per line, "#EXTINF:seconds,title" before it) or a .pls
         * ("FileN=", "TitleN=", "LengthN=") list. A length of -1 marks a live stream.
         */
        private static List<AudioItem> fetchPlaylist(String address, String title, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200 becomes an IOException, and expand then marks the
                // builder FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // substring(8) skips "#EXTINF:". For "#EXTINF:-1,Radio" the duration is
                        // "-1", so the track is live and titled "Radio"; without a comma the whole
                        // rest is the duration and the title is null.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        trackTitle = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.matches("(?i)file\\d+=.*")) {
                        // A .pls track takes the entry's own title, which a later TitleN line may
                        // replace.
                        tracks.add(new AudioItem(line.substring(line.indexOf('=') + 1).trim(), title, description,
                                AudioItem.TrackType.REMOTE));
                    } else if (line.matches("(?i)title\\d+=.*") && !tracks.isEmpty()) {
                        // TitleN updates the most recently added track, whatever N is, so titles
                        // must follow their FileN lines.
                        tracks.get(tracks.size() - 1).title = line.substring(line.indexOf('=') + 1).trim();
                    } else if (line.matches("(?i)length\\d+=-1") && !tracks.isEmpty()) {
                        // A length of exactly -1 turns the last track into a live STREAM; other
                        // lengths are ignored.
                        tracks.get(tracks.size() - 1).type = AudioItem.TrackType.STREAM;
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && !line.matches("\\w+=.*")) {
                        // An empty or missing #EXTINF title falls back to the entry's title.
                        tracks.add(new AudioItem(line, TextUtils.isEmpty(trackTitle) ? title : trackTitle, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                        // Reset after each address, so #EXTINF data applies only to the next
                        // address line.
                        trackTitle = null;
                        live = false;
                    }
                }
                reader.close();
            } finally {
                connection.disconnect();
            }
            if (tracks.isEmpty()) {
                // An empty list is a failure too, so expand never puts an empty playlist in place
                // of an entry.
                throw new IOException("No tracks in " + address);
            }
            return tracks;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Public and volatile: another thread can set it during load, which stops reading at the
         * next line and skips parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch when the file was written, filled in by load.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set only by a load that reaches DONE, and readPlaylist needs it, so load must succeed
         * first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, an unreadable one leaves the
         * loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // A missing file throws FileNotFoundException here, before the state leaves RUNNING.
            InputStream in = context.openFileInput(filename);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                StringBuilder text = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null && state == LoaderState.RUNNING) {
                    text.append(line).append('\n');
                }
                // A state change during reading skips parsing and leaves the new state as it is.
                if (state == LoaderState.RUNNING) {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp throws JSONException and ends FAILED.
                    timestamp = json.getLong("timestamp");
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            } finally {
                // The stream is closed whether the read succeeds, fails or stops.
                in.close();
            }
        }

        public Playlist readPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // optString gives "" for a missing title or description, while the fields
                    // below default to null.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                // The constructor sets folder to id, and the next line then replaces it with the
                // saved folder.
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // loadPolicy is optional, matching save, which writes it only when set.
                if (json.has("loadPolicy")) {
                    result.loadPolicy = LoadPolicy.valueOf(json.getString("loadPolicy"));
                }
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // A saved index that is out of range for the loaded items becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    // The play order is not saved, so each read draws a new one, with the saved
                    // current track placed first.
                    result.shuffle();
                }
                return result;
            } catch (JSONException e) {
                // Any missing or malformed key fails the whole read, which returns null.
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a loader made with a Playlist; the no-argument constructor leaves playlist
                // null.
                for (AudioItem item : playlist.items) {
                    // Android's JSONObject.put drops the key for a null value, so a null artist is
                    // absent from the file and readPlaylist's optString(…, null) restores null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                // The timestamp is taken at save time and becomes the value that load later reads.
                JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                if (playlist.loadPolicy != null) {
                    out.put("loadPolicy", playlist.loadPolicy.name());
                }
                // MODE_PRIVATE replaces any earlier file of the same name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                writer.write(out.toString());
                writer.close();
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapped so that callers handle a single exception type for every failure.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
