/*
 * Items sit in an access-ordered LinkedHashMap, so reading an item with get or updating it moves
 * it to the young end, and trim removes from the old end until the size is within capacity. Each
 * setter goes through update, which changes the item under the map's lock and then calls changed
 * outside it, so file deletion and listeners run without the lock held. Items persist as
 * tab-separated lines through write and read, and save replaces the target file by way of a
 * temporary one. Files live in getDirectory, where createPath picks a free name that setPath then
 * records.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The audio cache: items by URI, stored as files in one directory. The least recently used item
 * is dropped, and its file deleted, when the cache grows past its capacity. Every change is
 * reported to the status callback.
 */
public class AudioCacheMap {

    /** A cache that holds nothing, used as a sentinel. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean success);
    }

    /**
     * Read once into a local before each call, so another thread clearing it between the check and
     * the call cannot cause a NullPointerException.
     */
    public CacheStatusListener.CacheStatusCallback statusCallback;
    public CacheDeleteListener deleteListener;

    /**
     * The most items trim lets the map keep; with 0, as in EMPTY, an item added by a setter is
     * dropped again by that same change.
     */
    private final int capacity;
    /**
     * The third argument, true, makes iteration run from least to most recently accessed; get and
     * put count as access.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** The audio cache directory, in the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    public synchronized boolean isCached(String uri) {
        // containsKey does not count as access, so checking leaves the eviction order unchanged.
        return uri != null && items.containsKey(uri);
    }

    /** The path of the item's file, or empty when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // An item that exists but has no file yet, with an empty fileName, also gives the empty
        // string.
        if (item == null || item.fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.fileName).getPath();
    }

    public void setPath(String uri, String path) {
        // Only the last name part of path is stored, and getPath rebuilds the full path under
        // getDirectory, so a path in another directory is not kept as given.
        update(uri, item -> item.fileName = new File(path).getName());
    }

    /** A path in the cache directory, named after the URI, that no other item uses. */
    public synchronized String createPath(String uri) {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URI ending in '/' leaves no name, so "audio" is used.
        if (name.length() == 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 rather than >= 0 keeps a leading dot, as in ".mp3", inside the base with no
        // extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int i = 1; isNameTaken(uri, candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        // The name is not reserved here; until setPath stores it for the URI, another call can
        // return the same path.
        return new File(getDirectory(), candidate).getPath();
    }

    /**
     * A name is taken when another URI's item records it, or when a file of that name exists in
     * the directory and is not this URI's own recorded file.
     */
    private boolean isNameTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(name)) return true;
        }
        CacheItem own = items.get(uri);
        return new File(getDirectory(), name).exists() && (own == null || !own.fileName.equals(name));
    }

    public synchronized String getKey(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? "" : item.fileName;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        // A missing URI gets a fresh default item that is not added to the map, so changing it has
        // no effect on the cache.
        return item != null ? item : CacheItem.createDefault();
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = uri == null ? null : items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        update(uri, item -> item.downloaded = downloaded);
    }

    public void setState(String uri, CacheItem.CacheState state) {
        update(uri, item -> item.state = state);
    }

    public void setProgress(String uri, int progress) {
        update(uri, item -> item.progress = progress);
    }

    public void setProgress(String uri, int progress, CacheItem.CacheState state) {
        update(uri, item -> {
            item.progress = progress;
            item.state = state;
        });
    }

    /** Changes the uri's item, adding it when missing, and reports the change. */
    private void update(String uri, Consumer<CacheItem> change) {
        CacheItem.CacheState state;
        synchronized (this) {
            // obtain adds an item for an unknown URI, so every setter also creates entries.
            CacheItem item = obtain(uri);
            change.accept(item);
            // The state is captured under the lock, so the callback reports the value this change
            // left even if another thread changes the item before the callback runs.
            state = item.state;
        }
        // Called outside the lock, because trimming deletes files and the callback may run other
        // code.
        changed(uri, state);
    }

    /** Adds the other cache's items that this one lacks; this cache's own items win. */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this) return;
        Map<String, CacheItem> added = new LinkedHashMap<>();
        // Copies are made under the other map's lock and inserted under this map's lock, never
        // holding both at once, so two maps merging into each other at the same time cannot
        // deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                added.put(entry.getKey(), entry.getValue().copy());
            }
        }
        List<String> changedUris = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : added.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                    changedUris.add(entry.getKey());
                }
            }
        }
        for (String uri : changedUris) {
            // getState looks the item up again; if trimming after an earlier URI already dropped
            // it, NONE is reported.
            changed(uri, getState(uri));
        }
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void changed(String uri, CacheItem.CacheState state) {
        // Trimming runs on every reported change, so the map can stay above capacity only until
        // the next one.
        trim();
        CacheStatusListener.CacheStatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(uri, state);
        }
    }

    /** Drops the least recently used items past the capacity, deleting their files. */
    private void trim() {
        // Removes one eldest entry per turn, taking the lock for each removal and releasing it
        // before the file is deleted; the loop returns once the size is within capacity.
        while (true) {
            String uri;
            String path;
            synchronized (this) {
                if (items.size() <= capacity) return;
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                Map.Entry<String, CacheItem> entry = eldest.next();
                uri = entry.getKey();
                path = entry.getValue().fileName.length() > 0 ? getPath(uri) : "";
                eldest.remove();
            }
            File file = new File(path);
            // Items without a file, or whose file is already gone, are dropped silently; the
            // delete listener hears only of real delete attempts and whether they succeeded.
            if (path.length() > 0 && file.exists()) {
                boolean success = file.delete();
                CacheDeleteListener listener = deleteListener;
                if (listener != null) listener.onDeleteResult(uri, path, success);
            }
        }
    }

    // ================================================================================
    // File form: one item a line, "uri TAB fileName TAB downloaded TAB state TAB progress"
    // ================================================================================

    /** Reads a cache file from the app's files directory. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // The capacity comes from AudioCacheService and no delete listener is set; openFileInput
        // throws FileNotFoundException for a missing file, which AudioCacheLoader reports on its
        // own.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(filename)) {
            cache.read(in);
        }
        return cache;
    }

    /** Writes this cache to a file in the app's files directory, replacing it whole. */
    void save(Context context, String filename) throws IOException {
        // The cache is written to "<filename>.tmp" first and renamed onto the target, so a write
        // that fails partway leaves the old file as it was instead of a truncated one.
        File target = context.getFileStreamPath(filename);
        File temp = new File(target.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            write(out);
        }
        // When the rename fails, the temporary file is removed and the caller gets an IOException.
        if (!temp.renameTo(target)) {
            temp.delete();
            throw new IOException("Unable to write " + target);
        }
    }

    synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // Entries are written in access order, least recently used first; read puts them back in
        // file order, so a saved and reloaded map keeps its eviction order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.fileName + "\t" + item.downloaded + "\t"
                    + item.state.name() + "\t" + item.progress + "\n");
        }
        // Only flushed, not closed: the caller owns the stream and closes it.
        writer.flush();
    }

    synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are added to whatever the map already holds, and a repeated URI keeps its last
            // line; read does not trim, so a file longer than capacity loads whole until the next
            // change.
            if (line.length() == 0) continue;
            String[] fields = line.split("\t", -1);
            if (fields.length != 5) {
                throw new IOException("Bad cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.fileName = fields[1];
            // Anything other than "true", in any letter case, reads as false.
            item.downloaded = Boolean.parseBoolean(fields[2]);
            try {
                item.state = CacheItem.CacheState.valueOf(fields[3]);
                item.progress = Integer.parseInt(fields[4]);
            } catch (IllegalArgumentException ex) {
                throw new IOException("Bad cache line: " + line, ex);
            }
            items.put(fields[0], item);
        }
    }
}
