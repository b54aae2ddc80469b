package com.evvolix.musica;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one audio screen with the current track, the shuffle and repeat modes that step through them,
 * and the playlist's metadata. Built by a {@link PlaylistExpander}, saved and read back by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the current track moves on: the user asked for the next one, or the track played to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final String PODCAST = "podcast";

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String name;
    public String title;
    public String description;
    public String url;
    public String author;
    public String updated;
    public String artwork;
    public String genre;
    public String language;
    /** The assets folder of the asset tracks: the first path segment of the playlist path. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /** List positions in shuffled play order; the displayed items keep their positions. */
    private int[] shuffledOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the screen's track types hold a podcast feed, which only a playlist manager can expand. */
    public static boolean needsExpanding(Context context, int typesArrayId, int filesArrayId) {
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (PODCAST.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /** Called before the screens compare playlists; the comparisons keep no state, so there is nothing to do. */
    public static void prepare() {
    }

    public boolean hasSameId(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very instance. */
    public boolean isEqualTo(Playlist other) {
        return other == this;
    }

    /** True when the other playlist holds the same tracks at the same positions. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameItem(items.get(i), other.items.get(i))) {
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

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null for an invalid index. */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The list position of the current track, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The position of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds a new random play order that starts with the current track. It is followed while the shuffle
     * mode is SHUFFLE.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            positions.add(i);
        }
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        shuffledOrder = new int[positions.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = positions.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. A completed track plays again under ONE_TRACK; after the
     * last track ALL_TRACKS starts over and the other modes leave no current track.
     */
    public void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] order = playOrder();
        int step = stepOf(order, currentIndex) + 1;
        if (step < order.length) {
            currentIndex = order[step];
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? order[0] : -1;
        }
    }

    /**
     * Moves to the track before the current one in the play order. On the first track ALL_TRACKS goes to the
     * last one and the other modes stay; with no current track it goes to the last one.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int[] order = playOrder();
        int step = stepOf(order, currentIndex);
        if (step > 0) {
            currentIndex = order[step - 1];
        } else if (step == -1 || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
        }
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int stepOf(int[] order, int index) {
        for (int step = 0; step < order.length; step++) {
            if (order[step] == index) {
                return step;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist. A screen builds it from its four resource arrays, or builds a template with no tracks
     * for its playlist manager; the manager expands the template's arrays on its worker thread, turning each
     * podcast feed into its episodes.
     */
    public static class PlaylistExpander {
        /** Such as "Audio591574/playlist_...": its first segment is the folder of the asset tracks. */
        public String playlistPath;
        /** The class name of the owning screen; it becomes the playlist's id. */
        public String activityClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String title;
        public String description;
        public String url;
        public String author;
        public String updated;
        public String artwork;
        public String genre;
        public String language;

        private final String name;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The screen side. */
        public PlaylistExpander(Context context) {
            this.name = null;
        }

        /**
         * The manager side, for the playlist with this id. The screen class's simple name is the first
         * segment of its playlist path, so the expanded playlist keeps the template's folder.
         */
        public PlaylistExpander(String id, String name) {
            this.activityClassName = id;
            this.name = name;
            this.playlistPath = id.substring(id.lastIndexOf('.') + 1);
        }

        /** Adds the tracks of the four arrays as they are. */
        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            String[] fileNames = res.getStringArray(files);
            String[] trackTitles = res.getStringArray(titles);
            String[] trackDescriptions = res.getStringArray(descriptions);
            String[] trackTypes = res.getStringArray(types);
            for (int i = 0; i < fileNames.length; i++) {
                items.add(new AudioItem(trackTitles[i], trackDescriptions[i], fileNames[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays, each podcast feed fetched over HTTP and replaced by its episodes.
         * Blocks; stops between steps once cancelled. A feed that can't be had fails the expansion.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (PODCAST.equals(trackTypes[i])) {
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        state = PlaylistLoader.LoaderState.FAILED;
                        return this;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /** Adds each RSS item with an enclosure as a remote track. */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String episodeTitle = null;
                String episodeDescription = null;
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                        event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            episodeTitle = null;
                            episodeDescription = null;
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            episodeTitle = parser.nextText();
                        } else if (inItem && "description".equals(tag)) {
                            episodeDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        if (enclosure != null) {
                            items.add(new AudioItem(episodeTitle, episodeDescription, enclosure, "remote"));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist, or null when the expansion failed. */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = activityClassName;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.url = url;
            playlist.author = author;
            playlist.updated = updated;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.language = language;
            if (playlistPath != null) {
                int slash = playlistPath.indexOf('/');
                playlist.folder = slash >= 0 ? playlistPath.substring(0, slash) : playlistPath;
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files, with the time it was
     * saved. A reader opens the file first; its playlist is there once the state is DONE.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a read between steps. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; one that can't be read or isn't a playlist leaves the loader FAILED and throws. */
        public void open(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                InputStream in = context.openFileInput(fileName);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /** The playlist that {@link #open} read. */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its save time. */
        public void write(Context context, String fileName) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("title", p.title);
            json.put("description", p.description);
            json.put("url", p.url);
            json.put("author", p.author);
            json.put("updated", p.updated);
            json.put("artwork", p.artwork);
            json.put("genre", p.genre);
            json.put("language", p.language);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("currentIndex", p.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("uri", item.uri);
                track.put("type", item.type);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                items.put(track);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
                        text(track, "uri"), track.getString("type"));
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.title = text(json, "title");
            p.description = text(json, "description");
            p.url = text(json, "url");
            p.author = text(json, "author");
            p.updated = text(json, "updated");
            p.artwork = text(json, "artwork");
            p.genre = text(json, "genre");
            p.language = text(json, "language");
            p.folder = text(json, "folder");
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentIndex = json.getInt("currentIndex");
            return p;
        }

        /** Null for a missing key, which is how toJson leaves a null field. */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }
}
