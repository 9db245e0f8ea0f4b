package com.briberix.playmugoiki;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of {@link AudioItem}s with a current track, and the shuffle and repeat modes
 * that decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** Why the player moves on: a user's next/previous, or the end of the track. */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    public String title;
    public String description;
    /** Where asset tracks lie, under the app's assets. */
    public String folder;
    public String source;
    public Type type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public long modified;
    public long created;
    public int version;
    public List<AudioItem> items;
    /** The play order in SHUFFLE mode: a permutation of the item indices. */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    /** Shared by every playlist's shuffle; created by {@link #initialize()}. */
    private static Random random;

    private Playlist() {
    }

    /**
     * Creates the playlist that a loaded {@link PlaylistFile} holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        Playlist loaded = file.playlist;
        if (loaded != null) {
            id = loaded.id;
            name = loaded.name;
            title = loaded.title;
            description = loaded.description;
            folder = loaded.folder;
            source = loaded.source;
            type = loaded.type;
            shuffleMode = loaded.shuffleMode;
            repeatMode = loaded.repeatMode;
            timestamp = loaded.timestamp;
            modified = loaded.modified;
            created = loaded.created;
            version = loaded.version;
            items = loaded.items;
            shuffleOrder = loaded.shuffleOrder;
        }
    }

    /** Sets up the random source of {@link #shuffle()}, once. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** Whether the playlist comes through the playlist manager (bool resource). */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        return (items == null) ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /** The item at index, or null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return (currentIndex >= 0) && (index == currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The same playlist (same id), though perhaps another copy of it. */
    public boolean isSame(Playlist other) {
        return (other != null) && EqualsUtil.equal(id, other.id);
    }

    /**
     * Makes a new shuffle order. The current track, if any, comes first, so that a pass from it
     * plays every other track once.
     */
    public void shuffle() {
        initialize();
        int size = size();
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index. A MANUAL next wraps around at the end. At
     * the end of a track (TRACK_COMPLETED) ONE_TRACK stays on the track, ALL_TRACKS wraps around
     * and OFF returns -1 after the last track, leaving the index as it is, so the player stops.
     * In SHUFFLE mode "next" follows {@link #shuffleOrder}.
     */
    public int next(AdvanceReason reason) {
        int size = size();
        if (size == 0) {
            return -1;
        }
        if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK)
                && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = getPlayPosition();
        position++;
        if (position >= size) {
            if ((reason == AdvanceReason.TRACK_COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return -1;
            }
            position = 0;
        }
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track (in SHUFFLE mode the previous one of {@link #shuffleOrder})
     * and returns its index; wraps around from the first to the last track. With no current
     * track it moves to the first.
     */
    public int previous() {
        int size = size();
        if (size == 0) {
            return -1;
        }
        int position = getPlayPosition();
        if (position < 0) {
            position = 0;
        } else {
            position = (position == 0) ? size - 1 : position - 1;
        }
        currentIndex = getIndexAt(position);
        return currentIndex;
    }

    /** The current track's place in the play order, or -1. */
    private int getPlayPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureShuffleOrder();
            return shuffleOrder.indexOf(currentIndex);
        }
        return currentIndex;
    }

    /** The item index at a place in the play order. */
    private int getIndexAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            ensureShuffleOrder();
            return shuffleOrder.get(position);
        }
        return position;
    }

    /** A shuffle order that does not fit the items (none yet, or stale) is made anew. */
    private void ensureShuffleOrder() {
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
    }

    private static String getString(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <E extends Enum<E>> E getEnum(JSONObject json, String key, Class<E> enumType) {
        return json.isNull(key) ? null : Enum.valueOf(enumType, json.optString(key));
    }

    private static String nameOf(Enum<?> value) {
        return (value == null) ? null : value.name();
    }

    /**
     * The playlist file: the playlist as JSON text. The manager writes it with
     * {@link #write(DataOutputStream)} and reads it with {@link #load(Context, String)}.
     * Setting {@link #state} to CANCELLED stops either.
     */
    public static class PlaylistFile {

        public enum State { NEW, IN_PROGRESS, DONE, FAILED, CANCELLED }

        public volatile State state = State.NEW;
        /** When the file was last written (ms), set by load. */
        public long lastModified;

        private Playlist playlist;

        /** A file to be loaded. */
        public PlaylistFile() {
        }

        /** A file that holds the given playlist, to be written. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the playlist from the app's private file. A cancelled load returns with no
         * playlist and the state left CANCELLED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.IN_PROGRESS;
            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    if (isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                playlist = fromJson(new JSONObject(text.toString()));
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            lastModified = context.getFileStreamPath(filename).lastModified();
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist as JSON text (UTF-8).
         *
         * @throws InterruptedIOException when cancelled before writing
         */
        public void write(DataOutputStream out) throws IOException {
            if (isCancelled()) {
                throw new InterruptedIOException("Playlist file cancelled");
            }
            try {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("folder", p.folder);
            json.put("source", p.source);
            json.put("type", nameOf(p.type));
            json.put("shuffleMode", nameOf(p.shuffleMode));
            json.put("repeatMode", nameOf(p.repeatMode));
            json.put("timestamp", p.timestamp);
            json.put("modified", p.modified);
            json.put("created", p.created);
            json.put("version", p.version);
            if (p.items != null) {
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("uri", item.uri);
                    jsonItem.put("title", item.title);
                    jsonItem.put("description", item.description);
                    jsonItem.put("artist", item.artist);
                    jsonItem.put("album", item.album);
                    jsonItem.put("year", item.year);
                    jsonItem.put("type", nameOf(item.type));
                    items.put(jsonItem);
                }
                json.put("items", items);
            }
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = getString(json, "id");
            p.name = getString(json, "name");
            p.title = getString(json, "title");
            p.description = getString(json, "description");
            p.folder = getString(json, "folder");
            p.source = getString(json, "source");
            p.type = getEnum(json, "type", Type.class);
            p.shuffleMode = getEnum(json, "shuffleMode", ShuffleMode.class);
            p.repeatMode = getEnum(json, "repeatMode", RepeatMode.class);
            p.timestamp = json.optLong("timestamp");
            p.modified = json.optLong("modified");
            p.created = json.optLong("created");
            p.version = json.optInt("version");
            JSONArray items = json.optJSONArray("items");
            if (items != null) {
                p.items = new ArrayList<>(items.length());
                for (int i = 0; i < items.length(); i++) {
                    JSONObject jsonItem = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = getString(jsonItem, "uri");
                    item.title = getString(jsonItem, "title");
                    item.description = getString(jsonItem, "description");
                    item.artist = getString(jsonItem, "artist");
                    item.album = getString(jsonItem, "album");
                    item.year = getString(jsonItem, "year");
                    item.type = getEnum(jsonItem, "type", AudioItem.Type.class);
                    p.items.add(item);
                }
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>(order.length());
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            return p;
        }
    }

    /**
     * Builds the playlist of the manager's Expand action from the four track resource arrays,
     * as Audio607989.onCreate does by hand. {@link #cancel()} stops it between tracks.
     */
    public static class Expander {

        public enum State { NEW, STARTED, IN_PROGRESS, DONE, CANCELLED }

        public volatile State state = State.NEW;
        public String description;
        public String source;
        public long modified;
        public long created;

        private final String id;
        private final String title;
        private List<AudioItem> items;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per index of the four parallel arrays. Arrays of unequal lengths add
         * nothing, and {@link #build()} then gives null. A type name not in {@link AudioItem.Type}
         * throws IllegalArgumentException.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.STARTED;
            boolean isConsistent = (files != null) && (titles != null) && (descriptions != null)
                    && (types != null)
                    && (files.length == titles.length)
                    && (files.length == descriptions.length)
                    && (files.length == types.length);
            if (isConsistent) {
                List<AudioItem> added = new ArrayList<>(files.length);
                for (int track = 0; track < files.length; ++track) {
                    if (isCancelled()) {
                        return this;
                    }
                    state = State.IN_PROGRESS;
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.file = files[track];
                    itemBuilder.title = titles[track];
                    itemBuilder.description = descriptions[track];
                    itemBuilder.type = AudioItem.Type.valueOf(types[track]);
                    added.add(itemBuilder.build());
                }
                if (items == null) {
                    items = added;
                } else {
                    items.addAll(added);
                }
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The expanded playlist (name, title and folder = the title), or null when cancelled or
         * when no tracks could be added.
         */
        public Playlist build() {
            if (isCancelled() || (items == null)) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = title;
            playlist.title = title;
            playlist.folder = title;
            playlist.type = Type.AUTOMATIC;
            playlist.description = description;
            playlist.source = source;
            playlist.modified = modified;
            playlist.created = created;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items = items;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * The activity's builder of a playlist from fields it fills in itself.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, CANCELLED, COMPLETE }

        public String name;
        public String id;
        public ExpandState state = ExpandState.PENDING;
        public List<AudioItem> items;
        public long timestamp;
        public Type type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        public PlaylistExpander(Context context) {
        }

        /** The playlist of these fields; its folder and title are the name. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.folder = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = items;
            playlist.timestamp = timestamp;
            return playlist;
        }
    }
}
