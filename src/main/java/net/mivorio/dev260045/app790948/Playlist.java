/*
 * Holds one station's tracks, the index of the current one, and the shuffle and repeat settings
 * that advance() and previous() use to move that index. PlaylistExpander builds a Playlist from
 * track arrays, fetching M3U files for online playlist entries and putting their tracks in place
 * of each entry. PlaylistLoader saves a playlist's tracks, modes and current index as JSON in the
 * app's private files and rebuilds it through a PlaylistExpander when reading. readAll, shared by
 * both, reads a whole stream as UTF-8.
 */
package net.mivorio.dev260045.app790948;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one station screen, with the current track and the repeat and shuffle rules that
 * pick the next one.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked (MANUAL), or the track ended (AUTOMATIC). */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * One generator shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    /** The owning activity's class name. */
    public String id;
    /** The playlist path, "RadioNNNNNN/radio_playlist_...". */
    public String title;
    /** The asset folder of the packaged tracks (the playlist path). */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public PlaylistSource source;
    public String description;
    public String author;
    public String genre;
    public String imageUrl;

    /**
     * Held as given; the builder hands each playlist its own copy.
     */
    private final List<AudioItem> items;
    /**
     * Volatile so an index set on one thread is seen by others reading it; -1 means no current
     * track.
     */
    private volatile int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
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

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, including one past the end, becomes -1 rather than being kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 check makes -1 never count as current, even when no track is current.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first position AudioItem.areSame accepts, or -1; earlier duplicates win.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares by exact URI string; -1 when no track has it.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The cache key of a track: its URI. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Moves back one track, to the last from the first. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // In shuffle mode previous() picks another random track, the same as advance(); there is
        // no history to step back through.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomOtherIndex();
        } else {
            // With no current track (-1) or at the first one, goes to the last: with 4 tracks,
            // index 0 or -1 becomes 3.
            currentIndex = currentIndex <= 0 ? items.size() - 1 : currentIndex - 1;
        }
    }

    /**
     * Moves to the next track. When a track ends, ONE_TRACK plays it again, and past the last
     * track the list stops (index -1) unless it repeats ALL_TRACKS; asked by hand, it always
     * moves on and wraps round.
     */
    public void advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only an automatic advance repeats the track; a manual one with ONE_TRACK still moves on.
        // With no current track it falls through and starts at index 0.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Shuffle ignores repeat mode here, so an automatic advance in shuffle never stops at
            // -1.
            currentIndex = randomOtherIndex();
        } else if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else {
            // Example with 3 tracks at index 2: AUTOMATIC with OFF gives -1, AUTOMATIC with
            // ALL_TRACKS gives 0, and MANUAL gives 0 whatever the repeat mode.
            boolean wrap = mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS;
            currentIndex = wrap ? 0 : -1;
        }
    }

    private int randomOtherIndex() {
        // With one track the only choice is that track, so shuffle then repeats it.
        if (items.size() == 1) {
            return 0;
        }
        int index = RANDOM.nextInt(items.size() - 1);
        // Draws from one fewer slot and skips over the current one: with 5 tracks at index 2,
        // draws 0 to 3 map to 0, 1, 3, 4, so the current track is never picked again.
        return index >= currentIndex && currentIndex >= 0 ? index + 1 : index;
    }

    /** Same logical playlist: same owner and path. */
    public boolean isSamePlaylist(Playlist other) {
        // Compares owner class name and playlist path only, nulls counting as equal, so two
        // separately built playlists of one station match.
        return other != null && equal(id, other.id) && equal(title, other.title);
    }

    /** The very same object. */
    public boolean matches(Object other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Whether the station's tracks hold online playlists that the manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayId);
        String[] files = res.getStringArray(filesArrayId);
        // Only positions present in both arrays are checked; a type past the end of the files
        // array is ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.Type.fromWord(types[i]) == AudioItem.Type.ONLINE_PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; there is nothing to prepare. */
    public static void ensureInitialized() {
    }

    /**
     * Builds a playlist from the four track arrays, and expands its online playlist entries into
     * their tracks.
     */
    public static class PlaylistExpander {

        public String path;
        public String id;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String description;
        public String author;
        public String genre;
        public String imageUrl;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean failed;

        /**
         * The context is not used; id and path stay null until set through the public fields.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.path = title;
        }

        /** Adds the tracks of the four arrays as they are, online playlist entries included. */
        public PlaylistExpander addTracks(Context context, int filesId, int titlesId, int descriptionsId,
                                          int typesId) {
            Resources res = context.getResources();
            addAll(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
            return this;
        }

        private void addAll(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i],
                        AudioItem.Type.fromWord(at(types, i))));
            }
        }

        private static String at(String[] values, int i) {
            // A missing title, description or type becomes "", so shorter arrays do not stop the
            // files array being read to its end.
            return i < values.length ? values[i] : "";
        }

        /**
         * Adds the tracks of the four arrays, fetching each online playlist entry (an M3U file)
         * over HTTP and adding its tracks in its place. Runs on a worker thread; cancel() stops it.
         * When a fetch fails, build() gives null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            started = true;
            try {
                // Cancellation is checked only between entries, so an M3U fetch already under way
                // finishes first.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromWord(at(trackTypes, i));
                    if (type == AudioItem.Type.ONLINE_PLAYLIST) {
                        // A malformed entry URL is an IOException too, so it ends the expansion
                        // just as a failed fetch does.
                        addM3u(new URL(files[i]), fetch(files[i]), at(descriptions, i));
                    } else {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                    }
                }
            } catch (IOException e) {
                // Tracks added before the failure stay in items, but build() returns null from now
                // on.
                failed = true;
            } finally {
                // Set even on failure, so isRunning() turns false however expand() ends.
                finished = true;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            try {
                // Any status but 200 ends the expansion; redirects are left to the connection's
                // own handling.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                return readAll(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }

        /** Adds the entries of an M3U file; relative entries are resolved against its URL. */
        private void addM3u(URL base, String text, String description) throws IOException {
            String title = null;
            // Example: in a file fetched from .../list/a.m3u, "#EXTINF:123,Song A" followed by
            // "song.mp3" adds a track titled "Song A" with URI .../list/song.mp3; an absolute
            // entry line is kept as it is.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Keeps the text after the first comma as the title; an #EXTINF line without a
                    // comma leaves no title.
                    title = comma < 0 ? null : line.substring(comma + 1).trim();
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    String uri = new URL(base, line).toString();
                    // An entry with no #EXTINF title before it is titled by its own line text.
                    items.add(new AudioItem(title == null ? line : title, description, uri,
                            AudioItem.Type.REMOTE));
                    // A title applies to the one entry that follows it, not to later ones.
                    title = null;
                }
            }
        }

        /** The playlist built so far, or null when an expansion failed. */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // Copies the items so tracks added to the builder afterwards do not change this
            // playlist.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = path;
            playlist.folder = path;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.imageUrl = imageUrl;
            return playlist;
        }

        public boolean isPending() {
            // Pending until expand() is called; running from then until expand() returns.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /** Reads and writes a playlist as a JSON file in the app's private files, with its save time. */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(fileName)) {
                json = new JSONObject(readAll(in));
                // A file without a timestamp fails the whole load, even if its tracks are
                // readable.
                timestamp = json.getLong("timestamp");
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                // The JSON error is wrapped with the file name, so callers need handle only
                // IOException.
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist read by load(), or null when there is none. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // A new expander has not failed, so its build() here never returns null.
                PlaylistExpander expander = new PlaylistExpander(json.optString("id", null),
                        json.optString("title", null));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    expander.items.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("uri"), AudioItem.Type.valueOf(track.optString("type"))));
                }
                // Missing modes fall back to SEQUENTIAL and OFF; a misspelled one makes valueOf
                // throw and the result is null.
                expander.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", "SEQUENTIAL"));
                expander.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", "OFF"));
                Playlist result = expander.build();
                // A saved index that no longer fits the tracks becomes -1 through setCurrentIndex.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                return null;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONObject out = new JSONObject();
                // Only the id, title, modes, current index and each track's title, description,
                // URI and type are written; other playlist fields are not kept.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()));
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any existing file of that name.
                try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(fileName + ": " + e.getMessage(), e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        private void setState(LoaderState next) {
            // Once state is CANCELLED, later setState calls leave it so, which keeps a
            // cancellation from being hidden by DONE or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = next;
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

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read() returns -1 at the end and never 0 for this non-empty buffer, so the > 0 test
        // stops only at the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
