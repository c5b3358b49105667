/*
 * Runs as an IntentService that loads a saved playlist from a file, expands the last loaded
 * playlist with tracks from string-array resources, and saves a playlist back to a file, reporting
 * each outcome as a local broadcast. onHandleIntent handles LOAD, EXPAND and SAVE one at a time on
 * the worker thread, while onStartCommand handles CANCEL on the calling thread by flagging it and
 * cancelling the current store or builder. Each status change goes both to a volatile field and to
 * private SharedPreferences, so static helpers such as getStatus can read it from other
 * components. The static lastPlaylist links the actions: LOAD and EXPAND set it, EXPAND reads it,
 * and SAVE writes it out.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio618786_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance within the process; setLastPlaylist lets
     * other classes in the package seed it before an EXPAND or SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * Holds the status last passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into the STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread; each load or save creates a new store.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the framework runs before any intent arrives, so every broadcast
     * helper depends on it.
     */
    private LocalBroadcastManager broadcaster;
    
    /**
     * Returns UNKNOWN when the preferences hold no STATUS key; otherwise the stored name is turned
     * back into the enum with valueOf.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", status.name()));
        }
        return status;
    }
    
    public Audio618786_PlaylistManager() {
        super("Audio618786_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Field first, then preferences, so the next broadcast and any static reader agree on the
     * value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.putStatus("STATUS", playlistStatus);
    }
    
    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return Audio618786_PlaylistManager.lastPlaylist;
    }
    
    /**
     * CANCEL is handled here because the worker thread may be busy with the current intent; the
     * flags and cancel calls reach the running store or builder at once.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the parsed playlist only when loading succeeds and the saved timestamp is young
     * enough; otherwise it returns null after setting NOT_FOUND, STALE or ERROR_LOADING, or with
     * no status change when the store was cancelled. Example: with a one-day limit of 86,400,000
     * ms and a file saved two hours earlier, age is 7,200,000 and the result is FRESH.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.store = new Playlist.PlaylistStore();
        try {
            // Taken before loading, so the age is measured from when the load started.
            final long time = System.currentTimeMillis();
            this.store.load(this, fileName);
            // A cancelled load leaves the status unchanged; the caller sees the cancellation
            // through isCancelled and sets CANCELLED_LOADING.
            if (this.store.isCancelled()) {
                return null;
            }
            if (this.store.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // A timestamp later than the start time gives a negative age, which counts as STALE
            // unless the max age is zero or less.
            final long age = time - this.store.timestamp;
            // A non-positive max age accepts a saved playlist of any age
            if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                // Parsing happens only after the age check, so a stale file is never parsed.
                final Playlist playlist = this.store.parse(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            this.setStatus(PlaylistStatus.STALE);
            return null;
        }
        catch (FileNotFoundException ex) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                // A missing or empty name ends the load with ERROR_LOADING and an error broadcast
                // that has no FILENAME extra.
                final String fileName = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME");
                // Defaults to one day; createLoadIntent
                // passes 0, which accepts a file of any age.
                final long maxAgeMillis = intent.getLongExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                final Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
                // Checked after the load returns, so a cancellation wins even when a playlist was
                // loaded successfully.
                if (this.cancelled || (this.store != null && this.store.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver calling getLastPlaylist gets
                        // the playlist just loaded.
                        Audio618786_PlaylistManager.lastPlaylist = loaded;
                        loadedIntent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", fileName);
                        loadedIntent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcaster.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // Reached for NOT_FOUND, STALE and ERROR_LOADING, the last also when the store
                // reported a failure without an exception.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", fileName);
                this.broadcaster.sendBroadcast(notLoadedIntent);
            }
            else if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so the whole expansion works on one playlist even if
                // setLastPlaylist is called meanwhile.
                final Playlist lastPlaylist = Audio618786_PlaylistManager.lastPlaylist;
                if (lastPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = lastPlaylist.id;
                // Each id defaults to 0 when absent; callers are expected to supply all four
                // arrays, which are read as parallel lists of tracks.
                final int filesResId = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String fileName = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME");
                // An empty file name turns saving off whatever the flag says; a null name gets
                // through here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // Gives up before any resources are read if a CANCEL has already arrived.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, lastPlaylist.id);
                    return;
                }
                Playlist expanded = null;
                final Resources resources = this.getResources();
                if (resources != null) {
                    // The builder takes the id, title and metadata of the last playlist, so the
                    // expanded playlist keeps its identity and gains only the resource tracks.
                    this.expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.title);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.creator = lastPlaylist.creator;
                    this.expander.info = lastPlaylist.info;
                    this.expander.annotation = lastPlaylist.annotation;
                    this.expander.date = lastPlaylist.date;
                    expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                // The builder may have been cancelled from the main thread during addTracks or
                // build, so this is checked before the result is used.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist here, and lastPlaylist is
                    // replaced with it afterwards.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // From here on EXPAND and SAVE work on the expanded playlist.
                        Audio618786_PlaylistManager.lastPlaylist = expanded;
                        expandedIntent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving starts after the EXPANDED broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        this.savePlaylist(expanded, fileName);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; if it is null, savePlaylist
                // reports ERROR_SAVING.
                this.savePlaylist(Audio618786_PlaylistManager.lastPlaylist, intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME"));
            }
            else {
                "com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after setStatus returns sees the new
     * value.
     */
    private void putStatus(final String name, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(name, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Reads the persisted status rather than the field, so it works without a service instance and
     * shows the last state written, even after the service has stopped.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio618786_PlaylistManager.lastPlaylist = lastPlaylist;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Shared by the action and broadcast names; the extra keys use a different prefix without the
     * Audio618786 part.
     */
    public static String actionPrefix() {
        return "com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.";
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A store that is saving is left to finish; a pending or running load is marked cancelled, and
     * a pending or running expansion is cancelled before the service goes away.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * FILENAME and PLAYLIST_ID are added only when known, so receivers must handle either extra
     * being absent.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Passes a max age of 0, which makes loadPlaylist accept a saved file of any age instead of
     * the one-day default.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.LOAD", null, context, Audio618786_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the name is null
     * or empty, or save throws an IOException. On success it sets SAVED and broadcasts
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replacing the store lets onStartCommand's CANCEL reach the save in progress.
            this.store = new Playlist.PlaylistStore(playlist);
            try {
                this.store.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                saved = true;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!saved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }
}
