package com.torvevio.koria2019;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/** The tracks of an audio activity, their play order, current track and modes, with its builder and file store. */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
    public enum PlaylistMode {SEQUENTIAL, SHUFFLE}
    public enum ExpandTrigger {AUTOMATIC}
    public enum TrackAdvance {MANUAL, AUTOMATIC}

    public String id, name, source, folder, activityName;
    public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
    public int options, version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>(), shuffledItems = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index into items, -1 for none. */
    private int currentIndex = -1;

    private Playlist() {}

    /** The playlist that the store has loaded. */
    public Playlist(PlaylistStore store, Context context) {
        Playlist p = store.playlist;
        id = p.id;
        name = p.name;
        source = p.source;
        folder = p.folder;
        activityName = p.activityName;
        mode = p.mode;
        repeatMode = p.repeatMode;
        options = p.options;
        version = p.version;
        items = p.items;
        shuffledItems = p.shuffledItems;
        currentIndex = p.currentIndex;
    }

    /** The fields are not guarded, so playlists are only handled on the main thread. */
    static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Playlist used off the main thread");
    }

    /** Expansion reads tags over the network, so it is worth it only while a connection is up. */
    static boolean isExpandable(Context context) {return ConnectivityChecker.isConnected();}

    boolean matches(Playlist other) {return other != null && Objects.equals(id, other.id);}

    int size() {return items.size();}

    boolean isValidIndex(int i) {return i >= 0 && i < items.size();}

    AudioItem getItem(int i) {return isValidIndex(i) ? items.get(i) : null;}

    int getCurrentIndex() {return currentIndex;}

    /** An index outside the list leaves no current track. */
    void setCurrentIndex(int i) {currentIndex = isValidIndex(i) ? i : -1;}

    AudioItem getCurrentItem() {return getItem(currentIndex);}

    boolean isCurrentIndex(int i) {return isValidIndex(i) && i == currentIndex;}

    String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /** A new random play order for SHUFFLE mode. */
    void shuffle() {
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems);
    }

    /** Moves to the track before the current one in play order; false when it cannot. */
    boolean previous() {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) return false;
        int pos = positionInOrder(order);
        if (pos > 0) {
            currentIndex = indexOf(items, order.get(pos - 1));
            return true;
        }
        boolean wrap = repeatMode == RepeatMode.ALL_TRACKS;
        currentIndex = indexOf(items, order.get(wrap ? order.size() - 1 : 0));
        return wrap;
    }

    /**
     * Moves to the next track in play order. An automatic advance keeps the track under
     * ONE_TRACK; after the last track only ALL_TRACKS wraps to the first. False means stop.
     */
    boolean advance(TrackAdvance how) {
        List<AudioItem> order = playOrder();
        if (order.isEmpty()) return false;
        if (how == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
        int pos = positionInOrder(order);
        if (pos + 1 < order.size()) {
            currentIndex = indexOf(items, order.get(pos + 1));
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS) return false;
        currentIndex = indexOf(items, order.get(0));
        return true;
    }

    private List<AudioItem> playOrder() {
        return mode == PlaylistMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size() ? shuffledItems : items;
    }

    private int positionInOrder(List<AudioItem> order) {
        return isValidIndex(currentIndex) ? indexOf(order, items.get(currentIndex)) : -1;
    }

    /** The same object first, so equal tracks keep their places; then an equal one. */
    private static int indexOf(List<AudioItem> list, AudioItem item) {
        for (int i = 0; i < list.size(); i++) if (list.get(i) == item) return i;
        return list.indexOf(item);
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id).put("name", name).put("source", source).put("folder", folder).put("activityName", activityName);
        o.put("mode", mode.name()).put("repeatMode", repeatMode.name()).put("options", options).put("version", version);
        o.put("currentIndex", currentIndex);
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            list.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        JSONArray order = new JSONArray();
        for (AudioItem item : shuffledItems) order.put(indexOf(items, item));
        return o.put("items", list).put("shuffled", order);
    }

    /** Null values are left out when written, and read back as null. */
    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = o.optString("id", null);
        p.name = o.optString("name", null);
        p.source = o.optString("source", null);
        p.folder = o.optString("folder", null);
        p.activityName = o.optString("activityName", null);
        p.mode = PlaylistMode.valueOf(o.getString("mode"));
        p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
        p.options = o.getInt("options");
        p.version = o.getInt("version");
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            p.items.add(item);
        }
        JSONArray order = o.getJSONArray("shuffled");
        for (int i = 0; i < order.length(); i++) p.shuffledItems.add(p.items.get(order.getInt(i)));
        p.setCurrentIndex(o.getInt("currentIndex"));
        return p;
    }

    /** Builds a playlist from the four _track_ arrays; run by the manager it also reads the tracks' tags. */
    public static class Expander {
        /** RESOURCES takes the arrays as they are; PENDING becomes RUNNING in build() and expands. */
        public enum ExpanderState {PENDING, RUNNING, RESOURCES, DONE, CANCELLED}

        public String id, activityName, folder;
        public ExpandTrigger trigger;
        public PlaylistMode mode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;
        /** Index into the built list's items, -1 for none. */
        public int currentTrack = -1;
        private String name;
        private String[] files, titles, descriptions, types;

        /** Builds from the arrays alone; the context is not needed for that. */
        public Expander(Context context) {}

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Null when cancelled before it is done. */
        public Playlist build() {
            if (state == ExpanderState.PENDING) state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.activityName = activityName;
            playlist.mode = mode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled()) return null;
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i]));
                if (state == ExpanderState.RUNNING && item.isDownloadable()) readTags(item);
                playlist.items.add(item);
            }
            if (isCancelled()) return null;
            if (state == ExpanderState.RUNNING) state = ExpanderState.DONE;
            playlist.shuffle();
            playlist.setCurrentIndex(currentTrack);
            return playlist;
        }

        /** Artist, album, year, and the title where the array gives none; a track that cannot be read stays as it is. */
        private void readTags(AudioItem item) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(item.uri, new HashMap<String, String>());
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if ((item.title == null || item.title.isEmpty()) && title != null) item.title = title;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        /** Stops a running build before its next track. */
        public void cancel() {state = ExpanderState.CANCELLED;}

        public boolean isCancelled() {return state == ExpanderState.CANCELLED;}
    }

    /** Reads and writes a playlist as JSON, with the time it was saved. */
    public static class PlaylistStore {
        public enum StoreState {LOADING, SAVING, DONE, FAILED, CANCELLED}

        public volatile StoreState state;
        /** When the playlist was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {}

        public PlaylistStore(Playlist playlist) {this.playlist = playlist;}

        public boolean isCancelled() {return state == StoreState.CANCELLED;}

        /** Reads the app's private file; FileNotFoundException when there is none. A cancel stops the read. */
        public void load(Context context, String filename) throws IOException {
            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled()) return;
                    bytes.write(buffer, 0, n);
                }
                JSONObject o = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(o);
                timestamp = o.getLong("timestamp");
                if (state == StoreState.LOADING) state = StoreState.DONE;
            } catch (JSONException | RuntimeException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist and now as its timestamp. */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
