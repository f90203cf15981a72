package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index, an order (sequential or shuffled) and a repeat mode.
 * Playlists are made by a {@link PlaylistExpander} (from a section's resource arrays, expanding
 * podcast feeds from the web) or read back from a JSON file by a {@link PlaylistLoader}. The
 * activity, its PlaylistManager and AudioService share the same instances.
 */
public class Playlist {
    /** Track type of an entry that is a podcast RSS feed, expanded into its episodes. */
    private static final String PODCAST = "podcast";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's next; AUTOMATIC is the advance at the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum LoadMode { AUTOMATIC }

    public String id, folder, name, ownerClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public LoadMode loadMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** -1 is no current track. */
    public int currentIndex = -1;
    // Metadata the PlaylistManagers carry over from the list they expand.
    public String artist, album, genre, imageUrl, description, link, category, source, format, extras,
            filter, sortOrder, options, type, location, shoutcastInfo, shoutcastStreamInfo, userAgent, referer;
    public int position, count;
    /** The entries (parallel arrays) the items were made from. */
    public String[] files, titles, descriptions, trackTypes;

    private List<AudioItem> items = new ArrayList<>();
    /** The tracks' indexes in the shuffled play order. */
    private List<Integer> shuffledOrder;
    /** The source of shuffled orders. */
    static Random random = new Random();

    Playlist() {
    }

    /**
     * True if an entry of the section is a podcast feed, so the list has to be expanded from the
     * web. Reads the resources only.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        String[] types = context.getResources().getStringArray(typesRes);
        String[] files = context.getResources().getStringArray(filesRes);
        for (int i = 0; i < types.length; i++) {
            if (PODCAST.equals(types[i]) && i < files.length && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called when a list is handed over; there is no shared state to check.
     */
    public static void checkState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null when the index is out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /**
     * The index of the same entry (same uri and title), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; item != null && i < items.size(); i++) {
            AudioItem other = items.get(i);
            if (other == item || (other.isSameTrack(item) && TextUtils.equals(other.title, item.title))) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order. The rows keep their order: play follows the new one while
     * {@link #order} is SHUFFLE, and the rows' order again once it is SEQUENTIAL.
     */
    public void shuffle() {
        shuffledOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledOrder.add(i);
        }
        Collections.shuffle(shuffledOrder, random);
    }

    /**
     * The index of the track at a place in the play order. A list built or loaded with SHUFFLE
     * gets its random order here, on first use.
     */
    private int playIndex(int place) {
        if (order != PlaylistOrder.SHUFFLE) {
            return place;
        }
        if (shuffledOrder == null) {
            shuffle();
        }
        return shuffledOrder.get(place);
    }

    /** The current track's place in the play order, or -1. */
    private int currentPlace() {
        for (int place = 0; isValidIndex(currentIndex) && place < items.size(); place++) {
            if (playIndex(place) == currentIndex) {
                return place;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in the play order. At the end it wraps round only with ALL_TRACKS;
     * an AUTOMATIC advance with ONE_TRACK stays on the current track. Without a current track it
     * goes to the first one.
     *
     * @return false when there is no next track (the index is left as it was)
     */
    public boolean advance(AdvanceMode mode) {
        int place = currentPlace();
        if (items.isEmpty()) {
            return false;
        } else if (place < 0) {
            currentIndex = playIndex(0);
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        } else if (place + 1 < items.size()) {
            currentIndex = playIndex(place + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the previous track in the play order; from the first one only with ALL_TRACKS (to
     * the last). Without a current track it goes to the first one.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        int place = currentPlace();
        if (items.isEmpty()) {
            return false;
        } else if (place < 0) {
            currentIndex = playIndex(0);
        } else if (place > 0) {
            currentIndex = playIndex(place - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The same logical playlist (same id). False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The very same object.
     */
    public boolean matches(Playlist other) {
        return this == other;
    }

    /**
     * The same object, or the same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(playIndex(i)).isSameTrack(other.items.get(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds playlists. On the UI thread an activity makes a list from its section's arrays
     * ({@link #withTracks}) or a track-less seed for its PlaylistManager; the manager's worker
     * thread then {@link #expand}s the seed, fetching podcast feeds, which can be cancelled from
     * the main thread. Every public field is carried over to the playlist by {@link #build()}.
     */
    public static class PlaylistExpander {
        public String id, name, folder, ownerClassName;
        public LoadMode loadMode;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public String artist, album, genre, imageUrl, description, link, category, source, format, extras,
                filter, sortOrder, options, type, location, shoutcastInfo, shoutcastStreamInfo, userAgent, referer;
        public int position, count;
        public String[] files, titles, descriptions, trackTypes;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled, started, finished;
        private boolean failed;

        /**
         * The activity side: fields are set by the caller.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * The manager side: id and name of the list being expanded.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the section's entries without going to the web: podcast entries are left out.
         */
        public PlaylistExpander withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addEntries(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            makeItems(false);
            return this;
        }

        /**
         * Adds the entries to those already in {@link #files} etc. (skipping files already there)
         * and makes the items, fetching each podcast feed over HTTP. Slow; stops early when
         * cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            addEntries(files, titles, descriptions, trackTypes);
            makeItems(true);
            finished = true;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** expand() has not started. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * The playlist, or null if the expansion failed or was cancelled. The id defaults to the
         * folder, and name and folder stand in for each other, so the folder survives a round
         * trip through a manager (which passes only id and name).
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            try {
                for (Field field : PlaylistExpander.class.getFields()) {
                    Playlist.class.getField(field.getName()).set(playlist, field.get(this));
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            playlist.folder = folder != null ? folder : name;
            playlist.name = name != null ? name : folder;
            playlist.id = id != null ? id : folder;
            playlist.items.addAll(items);
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : -1;
            return playlist;
        }

        private void addEntries(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
            List<String> f = list(files), t = list(titles), d = list(descriptions), y = list(trackTypes);
            for (int i = 0; i < newFiles.length; i++) {
                if (!f.contains(newFiles[i])) {
                    f.add(newFiles[i]);
                    t.add(newTitles[i]);
                    d.add(newDescriptions[i]);
                    y.add(newTypes[i]);
                }
            }
            files = f.toArray(new String[0]);
            titles = t.toArray(new String[0]);
            descriptions = d.toArray(new String[0]);
            trackTypes = y.toArray(new String[0]);
        }

        private static List<String> list(String[] array) {
            return array == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(array));
        }

        private void makeItems(boolean fetch) {
            items.clear();
            for (int i = 0; i < files.length && !cancelled; i++) {
                if (!PODCAST.equals(trackTypes[i])) {
                    addItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i].toUpperCase(Locale.ROOT)));
                } else if (fetch) {
                    try {
                        fetchFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                        return;
                    }
                }
            }
        }

        /** New items take the list's artist, album and genre. */
        private void addItem(String uri, String title, String description, AudioItem.TrackType type) {
            AudioItem item = new AudioItem(uri, title, description, type);
            item.artist = artist;
            item.album = album;
            item.genre = genre;
            items.add(item);
        }

        /**
         * Adds the episodes of an RSS feed: each {@code <item>} with an {@code <enclosure url>}
         * becomes a remote file with the item's title and description.
         */
        private void fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            InputStream in = null;
            try {
                in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                String title = null, description = null, url = null;
                boolean inItem = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        title = description = url = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        if (url != null) {
                            addItem(url, title, description, AudioItem.TrackType.REMOTE);
                        }
                    }
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                connection.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. One
     * instance per load or save; the manager cancels it from the main thread through
     * {@link #state}.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** The file was read but is not a playlist. */
        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /** A cancel from the main thread is not overwritten. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String fileName) throws IOException {
            InputStream in = context.openFileInput(fileName);
            setState(LoadState.LOADING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
                Playlist loaded = fromJson(json, new Playlist());
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    loaded.items.add(fromJson(items.getJSONObject(i), new AudioItem(null, null, null, null)));
                }
                lastModified = json.getLong("lastModified");
                playlist = loaded;
                setState(LoadState.LOADED);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(LoadState.FAILED);
            } finally {
                in.close();
                if (state == LoadState.LOADING) {
                    setState(LoadState.FAILED);
                }
            }
        }

        /**
         * The loaded playlist.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the whole playlist with the time of saving.
         */
        public void save(Context context, String fileName) throws IOException {
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            setState(LoadState.SAVING);
            try {
                JSONObject json = toJson(playlist);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(toJson(item));
                }
                lastModified = System.currentTimeMillis();
                json.put("items", items).put("lastModified", lastModified);
                out.write(json.toString().getBytes("UTF-8"));
                setState(LoadState.SAVED);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                out.close();
                if (state == LoadState.SAVING) {
                    setState(LoadState.FAILED);
                }
            }
        }

        /** The public instance fields (strings, ints, string arrays, enums); null ones are left out. */
        private static JSONObject toJson(Object object) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                for (Field field : object.getClass().getFields()) {
                    Object value = Modifier.isStatic(field.getModifiers()) ? null : field.get(object);
                    if (value instanceof Enum) {
                        value = ((Enum<?>) value).name();
                    } else if (value instanceof String[]) {
                        value = new JSONArray(Arrays.asList((String[]) value));
                    }
                    json.putOpt(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return json;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static <T> T fromJson(JSONObject json, T object) throws JSONException {
            try {
                for (Field field : object.getClass().getFields()) {
                    String key = field.getName();
                    Class<?> type = field.getType();
                    if (Modifier.isStatic(field.getModifiers()) || (type.isPrimitive() && !json.has(key))) {
                        continue;
                    }
                    Object value = null;
                    if (json.isNull(key)) {
                        value = null;
                    } else if (type == int.class) {
                        value = json.getInt(key);
                    } else if (type == String.class) {
                        value = json.getString(key);
                    } else if (type == String[].class) {
                        JSONArray array = json.getJSONArray(key);
                        String[] strings = new String[array.length()];
                        for (int i = 0; i < strings.length; i++) {
                            strings[i] = array.isNull(i) ? null : array.getString(i);
                        }
                        value = strings;
                    } else if (type.isEnum()) {
                        value = Enum.valueOf((Class<Enum>) type, json.getString(key));
                    }
                    field.set(object, value);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return object;
        }
    }
}
