/*
 * Holds per-key cache records (keep flag, status, progress, file name) in insertion order, guarded
 * by the map's own lock. Getters fall back to an empty record and never add one; setters create
 * the record through obtain. Every insertion goes through put, which trims the map to its capacity
 * by dropping the eldest unkept records and deleting their files. save and load move the records
 * through a binary stream, and merge adopts another map's records for keys this map lacks.
 */
package cloud.torviria.alroqiacharia;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The per-episode cache table, keyed by episode uri. Past its capacity the eldest entry that is
 * not kept is dropped and its file deleted.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Capacity zero: each insertion drops every unkept record other than the one just inserted.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    public AudioCacheManager.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * The record holds a downloaded file that is kept.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).keep;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        boolean changed;
        // The listener runs after the lock is released, so it can call back into the map; a record
        // created here counts as changed when its default status differs from the new one.
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized int getProgress(String key) {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setKeep(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    /**
     * A name that stays the same for a uri: its hash, with the extension of the uri's path.
     */
    public String generateFileName(String uri) {
        String path = uri.replaceAll("[?#].*$", "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot > 0 ? name.substring(dot) : ".mp3";
        return Integer.toHexString(uri.hashCode()) + extension;
    }

    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        // Records read from a file store an absent file name as an empty string, so both null and
        // empty mean no file.
        return fileName == null || fileName.isEmpty() ? "" : new File(getCacheDirectory(), fileName).getPath();
    }

    public String getCacheDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), "cloud.torviria.alroqiacharia").getPath();
    }

    /**
     * Takes the other map's records for the keys this one has no record of.
     */
    public void merge(AudioCacheMap other) {
        synchronized (other) {
            // The same CacheItem objects are put, not copies, so the two maps share them; keys
            // this map already has keep their own records.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                synchronized (this) {
                    if (!items.containsKey(entry.getKey())) put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    synchronized void save(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            write(out);
        }
    }

    synchronized void load(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            read(in);
        }
    }

    private void write(DataOutputStream out) throws IOException {
        // Layout: the record count, then for each record its key, keep flag, status name, file
        // name (empty for none) and progress. read must follow the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.keep);
            out.writeUTF(item.status.name());
            out.writeUTF(item.fileName == null ? "" : item.fileName);
            out.writeInt(item.progress);
        }
    }

    private void read(DataInputStream in) throws IOException {
        // Records are added to whatever the map already holds and each goes through put, so
        // loading more records than the capacity evicts older unkept ones as it goes and deletes
        // their files.
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.keep = in.readBoolean();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    private void put(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The map keeps insertion order, and re-putting a key does not move it, so the iterator
        // starts from the eldest. Kept records and the key just put are never removed; if all the
        // rest are kept, the map stays over capacity. Example: with capacity 2 holding A (kept)
        // and B, putting C skips A, removes B and deletes B's file.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            if (eldest.getValue().keep || eldest.getKey().equals(key)) continue;
            // The path must be read before the record is removed, since getFilePath looks the key
            // up in this map; that lookup does not disturb the iteration because the map is not in
            // access order.
            String path = getFilePath(eldest.getKey());
            iterator.remove();
            if (!path.isEmpty() && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (deleteCallback != null) deleteCallback.onDeleted(eldest.getKey(), path, deleted);
            }
        }
    }
}
