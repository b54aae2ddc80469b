package com.evvolix.musica;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache of one cache file: a CacheItem per track URI. The loader, saver and updater threads use it
 * beside the main thread, so every access is synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Folder of the downloaded files, set from a Context before the first download
    private static volatile String directory = "";

    /**
     * Told whether a cached file could be deleted.
     */
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Use the folder "audio_cache" under the app's files folder for the downloaded files.
     */
    public static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Read a cache file written by write.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.saved = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.fileName = in.readBoolean() ? in.readUTF() : null;
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    public void write(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.saved);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.fileName != null);
                    if (item.fileName != null)
                        out.writeUTF(item.fileName);
                    out.writeInt(item.progress);
                }
            }
        } finally {
            out.close();
        }
    }

    /**
     * Copy the entries of other into this map, replacing entries for the same URI.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy = new HashMap<String, CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * A copy of the entry of uri, or an empty item when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Set the status of uri, adding an entry for it if there is none, and tell the status listener.
     */
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            obtain(uri).status = status;
        }
        changed(uri, status);
    }

    public void setDownloaded(String uri, boolean downloaded) {
        synchronized (this) {
            obtain(uri).saved = downloaded;
        }
        changed(uri, getStatus(uri));
    }

    public void updateProgress(String uri, int progress) {
        synchronized (this) {
            obtain(uri).progress = progress;
        }
        changed(uri, getStatus(uri));
    }

    /**
     * Tell the status listener of a change of uri's entry with its status, so that the change counts as one.
     */
    private void changed(String uri, CacheItem.CacheStatus status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    public synchronized void setFileName(String uri, String fileName) {
        obtain(uri).fileName = fileName;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.saved && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The path of the file of uri in the cache folder. A key without a file name is taken as the file name
     * itself.
     */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        String name = (item != null && item.fileName != null) ? item.fileName : uri;
        return getDirectory() + "/" + name;
    }

    /**
     * A file name that is the same for the same URI and differs for others, with the URI's extension.
     */
    public String makeFileName(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        return (extension != null && extension.length() > 0) ? name + "." + extension : name;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.saved = item.saved;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
