package com.mivorio.dev804224.app927803;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The download cache: source URI -> CacheItem. Thread-safe, since maps kept in AudioCacheService's
 * registry are also written and saved by the worker threads of the saver and updater.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    /** Placeholder map; never the working map of a service. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the cached files, set once by the application (init). */
    private static volatile String directory = "";

    public volatile DeleteCallback deleteCallback;
    public volatile CacheApi.CacheListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback cb) {
        deleteCallback = cb;
    }

    /**
     * Sets the cache folder, "audio_cache" in the app's private files.
     */
    static void init(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized boolean isTracked(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.cached;
    }

    /**
     * Never null: CacheItem.empty() for an unknown key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Creates the entry if needed; a change of state is told to the statusListener.
     */
    public void setStatus(String key, CacheItem.CacheState s) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(key);
            changed = item == null || item.state != s;
            entry(key).state = s;
        }
        CacheApi.CacheListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(key, s);
    }

    public synchronized void setEntryFlag(String key, boolean v) {
        entry(key).cached = v;
    }

    public synchronized void setProgress(String key, int p) {
        entry(key).progress = p;
    }

    /**
     * The stored file of a key, or the given stored file name itself: an absolute path as is, a
     * bare name inside getDirectory(). Never null: "" when unknown.
     */
    public synchronized String getFilePath(String keyOrStoredName) {
        CacheItem item = keyOrStoredName == null ? null : items.get(keyOrStoredName);
        if (item == null && keyOrStoredName != null && keyOrStoredName.contains("://"))
            return "";
        return resolve(item != null ? item.fileName : keyOrStoredName);
    }

    private static String resolve(String name) {
        if (name == null || name.length() == 0)
            return "";
        return name.startsWith("/") ? name : directory + "/" + name;
    }

    /**
     * Stores the path (as a bare name when it lies in getDirectory()). A different file stored
     * before for the key is superseded: it is deleted and the deleteCallback told.
     */
    public void setFilePath(String key, String path) {
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            old = resolve(item.fileName);
            String dir = getDirectory() + "/";
            item.fileName = path.startsWith(dir) ? path.substring(dir.length()) : path;
        }
        if (old.length() > 0 && !old.equals(getFilePath(key)) && new File(old).exists()) {
            boolean success = new File(old).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null)
                callback.onDeleted(key, old, success);
        }
    }

    /**
     * A new path under getDirectory(), named after the URI, that no file and no other entry uses.
     */
    public synchronized String generateFilePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isUsed(key, file.getAbsolutePath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isUsed(String key, String path) {
        for (String other : items.keySet())
            if (!other.equals(key) && getFilePath(other).equals(path))
                return true;
        return false;
    }

    /**
     * Copies the other map's entries in. For a key in both, the other map's entry wins unless only
     * this map's entry has its cached file on disk.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet())
                copy.put(e.getKey(), copyOf(e.getValue()));
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copy.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || !hasFile(mine) || hasFile(e.getValue()))
                    items.put(e.getKey(), e.getValue());
            }
        }
    }

    private static boolean hasFile(CacheItem item) {
        String path = resolve(item.fileName);
        return item.cached && path.length() > 0 && new File(path).exists();
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null)
            items.put(key, item = new CacheItem());
        return item;
    }

    /**
     * Writes the entries; the format read back by read().
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
    }

    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
        return map;
    }
}
