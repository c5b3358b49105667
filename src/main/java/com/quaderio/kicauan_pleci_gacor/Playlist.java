/*
 * Holds an ordered list of AudioItems with a current index, an optional shuffled play order and a
 * repeat mode; next and previous walk whichever order playOrder picks. PlaylistBuilder makes a
 * playlist from string arrays, expanding M3U entries over the network. PlaylistStore writes a
 * playlist to a JSON file in the app's files directory and reads it back. Both nested classes keep
 * a volatile state that another thread can set to cancelled while the work runs, and the work
 * checks it between entries or chunks.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SHUFFLE, SEQUENTIAL }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistKind { AUTOMATIC }

    /** Folder under the app's assets that holds the asset tracks. */
    static final String AUDIO_FOLDER = "audio";

    /**
     * Shared by every playlist's shuffle; refresh swaps in a new generator.
     */
    private static Random random = new Random();

    public String id = "";
    public String title = "";
    public String creator = "";
    public String info = "";
    public String annotation = "";
    public String date = "";
    public String audioFolder = AUDIO_FOLDER;
    public String ownerClassName = "";
    public PlaylistKind kind = PlaylistKind.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order, as item indexes; used while the shuffle mode is SHUFFLE. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex and parse map any index outside the items to -1.
     */
    private int currentIndex = -1;

    /** Starts a new random sequence for the shuffles that follow. */
    public static void refresh() {
        random = new Random();
    }

    /** True when a track type array names an entry that the playlist manager must expand first. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the end of the shorter array; only a PLAYLIST entry with a non-empty file
        // counts.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a three-track list, leaves no current track rather
        // than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, by AudioItem.matches; -1 when none matches.
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    /** The same playlist, by id, whatever its tracks or position. */
    public boolean isSamePlaylist(Playlist other) {
        // An empty or null id never matches, so two playlists without ids are never the same.
        return other != null && id != null && id.length() > 0 && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same sequence. */
    public boolean isEquivalent(Object object) {
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        // Compares items position by position with matches, so the same tracks in another sequence
        // are not equivalent.
        if (!isSamePlaylist(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** Both play their tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares the effective play orders, so two sequential playlists of the same size always
        // agree here.
        return other != null && playOrder().equals(other.playOrder());
    }

    /** Puts the tracks in a new random order that starts with the current one. */
    public void shuffle() {
        // The current index is left out of the shuffle and put back in front: with four tracks and
        // current 2, [0,1,3] might shuffle to [3,0,1], giving [2,3,0,1]. With no current track
        // every index is shuffled. The current index itself does not change.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) shuffled.add(i);
        }
        Collections.shuffle(shuffled, random);
        if (isValidIndex(currentIndex)) shuffled.add(0, currentIndex);
        order.clear();
        order.addAll(shuffled);
    }

    private List<Integer> playOrder() {
        // The stored order is used only in SHUFFLE mode and only while it has one entry per item,
        // so an empty order, or one left from a list of another size, falls back to 0..n-1. The
        // stored list itself is returned, not a copy.
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size()) {
            return order;
        }
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track in play order. At the end of the order a manual move or ALL_TRACKS
     * goes round to the first track; a track that ends with ONE_TRACK stays current.
     *
     * @return false when there is no next track
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // With ONE_TRACK only the end of a track holds position; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> sequence = playOrder();
        // With no current track indexOf gives -1, so the move below lands on the first entry of
        // the order.
        int position = sequence.indexOf(currentIndex);
        // Example: order [2,3,0,1] with current 0 is position 2, so next makes 1 current.
        if (position + 1 < sequence.size()) {
            currentIndex = sequence.get(position + 1);
            return true;
        }
        // At the last entry, a manual move or ALL_TRACKS wraps to the first entry of the order;
        // otherwise false is returned with the index unchanged.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = sequence.get(0);
            return true;
        }
        return false;
    }

    /** Moves to the previous track in play order, going round from the first to the last. */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> sequence = playOrder();
        int position = sequence.indexOf(currentIndex);
        // Position 0, or -1 when there is no current track, goes to the last entry: with order
        // [2,3,0,1], previous from 2 gives 1.
        currentIndex = sequence.get(position > 0 ? position - 1 : sequence.size() - 1);
        return true;
    }

    /**
     * Builds a playlist from a screen's track arrays. Entries of type PLAYLIST are M3U files on
     * the web that are expanded into their tracks; that is network work, done by the playlist
     * manager in the background.
     */
    public static class PlaylistBuilder {
        private static final int PENDING = 0, RUNNING = 1, DONE = 2, CANCELLED = 3;

        public String id = "";
        public String title = "";
        public String creator = "";
        public String info = "";
        public String annotation = "";
        public String date = "";
        public String ownerClassName = "";
        public PlaylistKind kind = PlaylistKind.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel may be called from another thread while addTracks runs; the
         * loops in addTracks and expand check it between entries and between M3U lines.
         */
        private volatile int state = PENDING;

        public PlaylistBuilder(Context context) {
            // Takes the activity's title when there is one; other contexts leave the title empty.
            if (context instanceof Activity && ((Activity) context).getTitle() != null) {
                title = ((Activity) context).getTitle().toString();
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            // The four arrays are read by resource id and matched by position.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled builder adds nothing more; items added before the cancel remain.
            if (state == CANCELLED) return this;
            state = RUNNING;
            for (int i = 0; i < files.length && state != CANCELLED; i++) {
                // Shorter titles, descriptions or types arrays leave later tracks with empty text
                // and the type that fromName gives for null.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.TrackType type = AudioItem.TrackType.fromName(i < types.length ? types[i] : null);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    // An M3U entry is replaced by its tracks, which take the entry's description
                    // but not its title.
                    items.addAll(expand(files[i], description));
                } else {
                    items.add(new AudioItem(files[i], title, description, type));
                }
            }
            // A cancel during the loop is kept, so DONE means every entry was processed.
            if (state != CANCELLED) state = DONE;
            return this;
        }

        /** The tracks of an M3U file; one that can't be read adds none. */
        private List<AudioItem> expand(String url, String description) {
            List<AudioItem> tracks = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    String title = "";
                    // The title from the last #EXTINF line applies to the next track line only and
                    // is reset after it; other lines starting with # are skipped.
                    while ((line = reader.readLine()) != null && state != CANCELLED) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            // Takes the text after the first comma, so "#EXTINF:123,Artist - Song"
                            // gives "Artist - Song".
                            title = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Relative lines are resolved against the M3U file's own URL: "a.mp3"
                            // in a list at /dir/list.m3u becomes /dir/a.mp3 on the same host.
                            String uri = new URL(new URL(url), line).toString();
                            tracks.add(new AudioItem(uri, title.length() > 0 ? title : uri, description, AudioItem.TrackType.WEB));
                            title = "";
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException | ClassCastException ex) {
                ex.printStackTrace();
            }
            return tracks;
        }

        public void cancel() {
            state = CANCELLED;
        }

        public boolean isPending() {
            return state == PENDING;
        }

        public boolean isRunning() {
            return state == RUNNING;
        }

        public boolean isCancelled() {
            return state == CANCELLED;
        }

        /**
         * Items are copied into the new list by reference; in SHUFFLE mode the order is made here,
         * with no current track yet, so every index is shuffled.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.date = date;
            playlist.ownerClassName = ownerClassName;
            playlist.kind = kind;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with the time it was
     * saved.
     */
    public static class PlaylistStore {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen while load reads the file.
         */
        public volatile State state = State.PENDING;
        /** When the playlist was saved, in milliseconds. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by load and read by parse, so parse needs a load that succeeded first.
         */
        private JSONObject json;

        public PlaylistStore() {
            this(null);
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a bad one IOException. */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading reads nothing; one cancelled between chunks returns
            // at once, without throwing and without this call setting json.
            if (isCancelled()) return;
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    if (isCancelled()) return;
                    buffer.write(chunk, 0, read);
                }
                json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                // Reading timestamp and tracks here makes a file lacking either fail in load, as
                // FAILED with an IOException, before parse is tried.
                timestamp = json.getLong("timestamp");
                json.getJSONArray("tracks");
            } catch (IOException | JSONException ex) {
                state = State.FAILED;
                // IOExceptions, including FileNotFoundException for a missing file, pass through
                // unchanged; JSON errors are wrapped.
                if (ex instanceof IOException) throw (IOException) ex;
                throw new IOException("Bad playlist file " + filename, ex);
            }
            if (!isCancelled()) state = State.DONE;
        }

        /** The playlist that load read. */
        public Playlist parse(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // optString gives an empty string for a missing key, so absent text fields load as
                // empty.
                result.id = json.optString("id");
                result.title = json.optString("title");
                result.creator = json.optString("creator");
                result.info = json.optString("info");
                result.annotation = json.optString("annotation");
                result.date = json.optString("date");
                result.audioFolder = json.optString("audioFolder", AUDIO_FOLDER);
                result.ownerClassName = json.optString("ownerClassName");
                // An enum name that is not a constant throws IllegalArgumentException, turned into
                // IOException below; a missing name takes the default.
                result.kind = PlaylistKind.valueOf(json.optString("kind", PlaylistKind.AUTOMATIC.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                            track.optString("description"), AudioItem.TrackType.fromName(track.optString("type")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    result.items.add(item);
                }
                // The order is restored as saved; playOrder ignores it unless its size matches the
                // track count.
                JSONArray order = json.optJSONArray("order");
                for (int i = 0; order != null && i < order.length(); i++) {
                    result.order.add(order.getInt(i));
                }
                // A saved index outside the tracks becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException("Bad playlist", ex);
            }
        }

        /** Writes the playlist, replacing the file whole. */
        public void save(Context context, String filename) throws IOException {
            // Needs a store made with a playlist.
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("creator", playlist.creator);
                out.put("info", playlist.info);
                out.put("annotation", playlist.annotation);
                out.put("date", playlist.date);
                out.put("audioFolder", playlist.audioFolder);
                out.put("ownerClassName", playlist.ownerClassName);
                out.put("kind", playlist.kind.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The current index and the shuffle order are saved so a restored playlist resumes
                // at the same track in the same order.
                out.put("currentIndex", playlist.currentIndex);
                out.put("order", new JSONArray(playlist.order));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("type", item.trackType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                File target = context.getFileStreamPath(filename);
                // Writing a .tmp file first and renaming it over the target means a failed write
                // leaves the earlier file in place.
                File temp = new File(target.getPath() + ".tmp");
                try (OutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (!temp.renameTo(target)) {
                    // On a failed rename the temp file is removed so none is left beside the
                    // target.
                    temp.delete();
                    throw new IOException("Unable to write " + target);
                }
                state = State.DONE;
            } catch (IOException | JSONException ex) {
                state = State.FAILED;
                if (ex instanceof IOException) throw (IOException) ex;
                throw new IOException("Unable to save playlist", ex);
            }
        }
    }
}
