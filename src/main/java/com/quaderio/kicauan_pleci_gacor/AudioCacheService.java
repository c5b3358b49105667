package com.quaderio.kicauan_pleci_gacor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service that keeps the audio cache, downloads audio files into it and
 * reports status changes, progress and errors through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheStatusListener {

	// Intent Constants
	private static final String AUTHORITY = "com.quaderio.kicauan_pleci_gacor";

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloadCount;
	private static Map<String, AudioCacheMap> cacheRegistry;
	private String currentFilename = "";

	// Track async operations that are pending
	private Set<String> pendingDownloads;

	// Flag to avoid disruptive conflict between loading and saving
	private String loadingFilename;
	private String savingFilename;
	private String queuedFilename = "";
	private long lastSaveTime;
	private long savingStartTime;
	private long lastUpdateTime;

	// Cache read and write operations;
	// Both are conditioned on currentFilename and currentCache
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private static final String ACTION_START =
			AUTHORITY + ".AudioCache.action.START";

	private static final String ACTION_SET_ITEM =
			AUTHORITY + ".AudioCache.action.SET_ITEM";

	private static final String ACTION_DOWNLOAD =
			AUTHORITY + ".AudioCache.action.DOWNLOAD";

	private static final String ACTION_LOAD_CACHE =
			AUTHORITY + ".AudioCache.action.LOAD_CACHE";

	private static final String ACTION_SAVE_CACHE =
			AUTHORITY + ".AudioCache.action.SAVE_CACHE";

	private static final String ACTION_DELETE =
			AUTHORITY + ".AudioCache.action.DELETE";

	private static final String BROADCAST_STATUS_CHANGE =
			AUTHORITY + ".AudioCache.broadcast.STATUS_CHANGE";

	private static final String BROADCAST_DOWNLOADING =
			AUTHORITY + ".AudioCache.broadcast.DOWNLOADING";

	private static final String BROADCAST_DOWNLOADED =
			AUTHORITY + ".AudioCache.broadcast.DOWNLOADED";

	private static final String BROADCAST_LOADED =
			AUTHORITY + ".AudioCache.broadcast.LOADED";

	private static final String BROADCAST_DELETED =
			AUTHORITY + ".AudioCache.broadcast.DELETED";

	private static final String BROADCAST_CANCELLED =
			AUTHORITY + ".AudioCache.broadcast.CANCELLED";

	private static final String BROADCAST_SAVED =
			AUTHORITY + ".AudioCache.broadcast.SAVED";

	private static final String BROADCAST_ERROR =
			AUTHORITY + ".AudioCache.broadcast.ERROR";

	private static final String BROADCAST_ALREADY_IN_CACHE =
			AUTHORITY + ".AudioCache.broadcast.ALREADY_IN_CACHE";

	private static final String DOWNLOADER_ACTION_CANCEL =
			AUTHORITY + ".FileDownloader.action.CANCEL";

	private static final String DOWNLOADER_BROADCAST_DOWNLOADED =
			AUTHORITY + ".FileDownloader.broadcast.DOWNLOADED";

	private static final String DOWNLOADER_BROADCAST_DOWNLOADING =
			AUTHORITY + ".FileDownloader.broadcast.DOWNLOADING";

	private static final String DOWNLOADER_BROADCAST_PROGRESS =
			AUTHORITY + ".FileDownloader.broadcast.PROGRESS";

	private static final String DOWNLOADER_BROADCAST_CANCELLED =
			AUTHORITY + ".FileDownloader.broadcast.CANCELLED";

	private static final String DOWNLOADER_BROADCAST_ERROR =
			AUTHORITY + ".FileDownloader.broadcast.ERROR";

	private static final String SAVER_BROADCAST_SAVED =
			AUTHORITY + ".AudioCacheSaver.broadcast.SAVED";

	private static final String SAVER_BROADCAST_CANCELLED =
			AUTHORITY + ".AudioCacheSaver.broadcast.CANCELLED";

	private static final String SAVER_BROADCAST_ERROR =
			AUTHORITY + ".AudioCacheSaver.broadcast.ERROR";

	private static final String LOADER_BROADCAST_LOADED =
			AUTHORITY + ".AudioCacheLoader.broadcast.LOADED";

	private static final String LOADER_BROADCAST_FILE_NOT_FOUND =
			AUTHORITY + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";

	private static final String LOADER_BROADCAST_CANCELLED =
			AUTHORITY + ".AudioCacheLoader.broadcast.CANCELLED";

	private static final String LOADER_BROADCAST_ERROR =
			AUTHORITY + ".AudioCacheLoader.broadcast.ERROR";

	private static final String UPDATER_ACTION_SET_DOWNLOADED =
			AUTHORITY + ".AudioCacheUpdater.action.SET_DOWNLOADED";

	private static final String UPDATER_BROADCAST_SAVED =
			AUTHORITY + ".AudioCacheUpdater.broadcast.SAVED";

	private static final String UPDATER_BROADCAST_CANCELLED =
			AUTHORITY + ".AudioCacheUpdater.broadcast.CANCELLED";

	private static final String UPDATER_BROADCAST_ERROR =
			AUTHORITY + ".AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_FROM_URI =
			AUTHORITY + ".extra.FROM_URI";

	private static final String EXTRA_TO_PATH =
			AUTHORITY + ".extra.TO_PATH";

	private static final String EXTRA_ACCEPT_HEADER =
			AUTHORITY + ".extra.ACCEPT_HEADER";

	private static final String EXTRA_STATUS =
			AUTHORITY + ".extra.STATUS";

	private static final String EXTRA_FILE =
			AUTHORITY + ".extra.FILE";

	private static final String EXTRA_FILENAME =
			AUTHORITY + ".extra.FILENAME";

	private static final String EXTRA_ERROR_MESSAGE =
			AUTHORITY + ".extra.ERROR_MESSAGE";

	private static final String EXTRA_AUTOPLAY =
			AUTHORITY + ".extra.AUTOPLAY";

	private static final String EXTRA_AUTOPLAY_INTENT =
			AUTHORITY + ".extra.AUTOPLAY_INTENT";

	private static final String EXTRA_MERGE_AND_DELETE =
			AUTHORITY + ".extra.MERGE_AND_DELETE";

	private static final String EXTRA_ONLY_IF_CHANGED =
			AUTHORITY + ".extra.ONLY_IF_CHANGED";

	private static final String EXTRA_AUDIO_CACHE_FILENAME =
			AUTHORITY + ".extra.AUDIO_CACHE_FILENAME";

	private static final String EXTRA_TIMESTAMP =
			AUTHORITY + ".extra.TIMESTAMP";

	private static final String EXTRA_OVERWRITE =
			AUTHORITY + ".extra.OVERWRITE";

	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
			AUTHORITY + ".extra.UNACCEPTABLE_MIME_TYPES";

	private static final String EXTRA_PROGRESS_BYTES =
			AUTHORITY + ".extra.PROGRESS_BYTES";

	private static final String EXTRA_TOTAL_BYTES =
			AUTHORITY + ".extra.TOTAL_BYTES";

	private static final String EXTRA_KEY =
			AUTHORITY + ".extra.KEY";

	private static final String EXTRA_PATH =
			AUTHORITY + ".extra.PATH";

	private LocalBroadcastManager localBroadcastManager;

	private CacheStatusListener.CacheStatusCallback statusListener;

	private AudioCacheMap.CacheDeleteListener deleteListener =
			new AudioCacheMap.CacheDeleteListener() {
				@Override
				public final void onDeleteResult(String uri, String path, boolean success) {
					if (success) {
						broadcastDeleted(uri, path);
					} else {
						broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
					}
				}
			};

	/**
	 * Default size of the cache
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	// Storage
	private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Register a cache under a filename, or unregister it when the cache is null.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		// Null or empty filenames are ignored, so the registry never holds an empty key.
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			// A null cache removes the entry. Putting a non-null cache replaces any earlier cache
			// under the same name.
			if (cache != null) {
				cacheRegistry.put(filename, cache);
				return;
			}
			cacheRegistry.remove(filename);
		}
	}

	/**
	 * Return the cache registered under a filename, or null.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		return filename != null && filename.length() > 0 && cacheRegistry != null ?
				cacheRegistry.get(filename) : null;
	}

	/**
	 * Remember that a cache file no longer has to be merged.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					// The key is the prefix plus the filename, for example "cache1" gives
					// "notfound_cache1". Once set, the flag is never cleared here.
					editor.putBoolean("notfound_".concat(String.valueOf(filename)), true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String filename)
	{
		boolean notFound = false;
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(filename)), false);
			}
		}
		return notFound;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Get notification manager
		notificationManager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Create AudioCacheService notification channel for Android 8.0 and higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Instantiate current cache
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}

		// Set listener
		currentCache.statusCallback = cacheStatusListener;

		// Register downloaderReceiver
		if (downloaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					DOWNLOADER_BROADCAST_DOWNLOADED);
			filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
			filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
			filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
			filter.addAction(DOWNLOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Register saverReceiver
		if (saverReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					SAVER_BROADCAST_SAVED);
			filter.addAction(SAVER_BROADCAST_CANCELLED);
			filter.addAction(SAVER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// The saving and loading flags start empty only when their receivers are
				// registered, so events for earlier files are ignored.
				savingFilename = "";
			}
		}

		// Register loaderReceiver
		if (loaderReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					LOADER_BROADCAST_LOADED);
			filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
			filter.addAction(LOADER_BROADCAST_CANCELLED);
			filter.addAction(LOADER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}

		// Register updaterReceiver
		if (updaterReceiver == null) {
			IntentFilter filter;
			filter = new IntentFilter(
					UPDATER_BROADCAST_SAVED);
			filter.addAction(UPDATER_BROADCAST_CANCELLED);
			filter.addAction(UPDATER_BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	} // end onCreate()

	@Override
	public void onDestroy() {
		// Unregister downloaderReceiver
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		// Unregister saverReceiver
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		// Unregister loaderReceiver
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		// Unregister updaterReceiver
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Make sure cache saved
		saveIfChanged();

		// Delete cache listeners
		if (currentCache != null) {
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
		}

		// Prevent memory leaks
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// Do nothing
		}

		// Save cache
		else if (action.equals(ACTION_SAVE_CACHE)) {
			// Get filename to save
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			// Whether to throttle saves
			final boolean onlyIfChanged =
					intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

			// Save cache if needed or requested
			if (onlyIfChanged == false || hasChangedSinceSave()) {
				saveCache(filename);
			}
		}

		// Load cache
		else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename =
					intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			loadCache(filename);
		}

		// Item progress
		else if (action.equals(ACTION_SET_ITEM)) {
			// Nothing to do
		}

		// Download item
		else if (action.equals(ACTION_DOWNLOAD)) {
			requestDownload(intent.getStringExtra(EXTRA_FROM_URI),
					intent.getBooleanExtra(EXTRA_OVERWRITE, false),
					intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}

		// Delete cached item
		else if (action.equals(ACTION_DELETE)) {
			deleteById(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// Do not restart the service automatically
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true; // Allow onRebind
	} // end onUnbind()

	/**
	 * Delete the audio file.
	 *
	 * @param uri The unique ID for the item
	 * @return true if request to delete received
	 */
	public final boolean deleteById(String uri)
	{
		// Return if nothing to do
		if (currentCache == null || uri == null || uri.length() == 0 ||
				CacheSettings.isCacheEnabled() == false) {
			return false;
		}

		if (currentCache.isCached(uri)) {
			final String filePath = currentCache.getPath(uri);
			if (filePath != null && filePath.length() > 0) {
				File deleteFile = new File(filePath);
				// Delete if exists
				if (deleteFile.exists()) {
					final String theUri = uri;
					FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onDeleted(boolean successful) {
							if (successful) {
								// The entry is kept but marked not downloaded and READY, so a
								// later requestDownload fetches it again.
								currentCache.setDownloaded(theUri, false);
								currentCache.setState(theUri, CacheItem.CacheState.READY);
								broadcastDeleted(theUri, filePath);
							} else {
								broadcastErrorMessage(theUri, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					});
					deleteTask.execute(filePath);
				} else {
					// Sync cache with the missing file
					currentCache.setDownloaded(uri, false);
					currentCache.setState(uri, CacheItem.CacheState.READY);
				}
			}
		} else {
			return false;
		}

		return true;
	}

	/**
	 * Return the path to the audio cache directory.
	 * Service must be connected before calling.
	 *
	 * @return the path, or empty string
	 */
	public final String getCacheDirectory()
	{
		if (currentCache != null) {
			return currentCache.getDirectory();
		}
		return "";
	}

	public final void setItemProgress(String uri, int progress)
	{
		if (currentCache != null) {
			currentCache.setProgress(uri, progress);
		}
	}

	public final void setItemProgress(String uri, int progress, CacheItem.CacheState state)
	{
		if (currentCache != null) {
			currentCache.setProgress(uri, progress, state);
		}
	}

	public final void setItemState(String uri, CacheItem.CacheState state)
	{
		if (currentCache != null) {
			currentCache.setState(uri, state);
		}
	}

	public final void setItemDownloaded(String uri, boolean downloaded)
	{
		if (currentCache != null) {
			currentCache.setDownloaded(uri, downloaded);
		}
	}

	/**
	 * Request that another cache file be loaded, merged into the current cache and deleted.
	 *
	 * @param filename the cache file to merge
	 */
	public final void mergeCache(String filename)
	{
		// Merging is skipped for files already recorded as not found and for the current file, so
		// a file is never merged into itself. A null filename throws here.
		if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra(EXTRA_FILENAME, filename);
			loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(loaderIntent);
		}
	}

	/**
	 * Broadcast error
	 */
	final void broadcastError()
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Load cache if needed into cache structure.
	 * Does nothing if the same file is already loading.
	 *
	 * @param filename the cache file to load
	 */
	final void loadCache(String filename)
	{
		if (filename != null && filename.length() > 0) {
			// Return if already loading
			if (filename.equals(loadingFilename)) {
				return;
			}

		} else {
			return;
		}

		// Initialize loader intent
		Intent existingIntent = new Intent(this, AudioCacheLoader.class);
		existingIntent.putExtra(EXTRA_FILENAME, filename);

		// Track as loading
		loadingFilename = filename;

		startService(existingIntent);

		// Clear queue if loading queued file
		if (filename.equals(queuedFilename)) {
			queuedFilename = "";
		}
	}


	/** Event arrives from loader intent service. */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (LOADER_BROADCAST_LOADED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0) {
					final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					// The merge result is not compared with loadingFilename and does not clear it.
					if (merge) {
						if (mergeAndDeleteCache(filename)) {
							lastUpdateTime = System.currentTimeMillis();
							// Broadcast that the old cache has now been loaded.
							broadcastLoaded(filename);
						}
					}

					// Use the current file
					else if (filename.equals(currentFilename)) {
						// Switch the cache
						switchCache(filename, true);

						if (filename.equals(queuedFilename)) {
							queuedFilename = "";
						}

						lastUpdateTime = System.currentTimeMillis();

						// Broadcast that the cache has now been loaded.
						broadcastLoaded(filename);

						loadingFilename = "";
					}
				}
				return;
			}

			if (LOADER_BROADCAST_CANCELLED.equals(action)) {
				// Get filename from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);

					loadingFilename = "";
				}
				return;
			}

			if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {

				// Get filename from the intent
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A missing file during a merge is recorded, so later mergeCache calls for that
				// file do nothing.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					// Broadcast not found as error
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}

			if (LOADER_BROADCAST_ERROR.equals(action)) {
				// Get filename
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Show error if load fails; errors while merging are ignored
				final boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

				// Errors while merging are not reported and do not clear loadingFilename.
				if (merge == false) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
				return;
			}
		}
	}

	/**
	 * Merge the current cache into a loaded cache, make it current and delete its file.
	 *
	 * @param filename the loaded cache file
	 * @return true if merged
	 */
	private boolean mergeAndDeleteCache(String filename)
	{
		if (filename == null || filename.length() == 0 || filename.equals(currentFilename)) {
			return false;
		}
		AudioCacheMap loadedCache = getCache(filename);
		if (loadedCache == null) {
			return false;
		}
		loadedCache.deleteListener = deleteListener;
		loadedCache.statusCallback = cacheStatusListener;
		// Entries of the outgoing cache are merged into the loaded one, which then replaces it.
		if (loadedCache != currentCache && currentCache != null) {
			loadedCache.merge(currentCache);
		}
		currentCache = loadedCache;
		// The merged cache is registered under the current filename, not the merged file's name,
		// so the next save writes it to the current file.
		registerCache(currentFilename, currentCache);

		// Delete the merged cache file
		File cacheFile = getFileStreamPath(filename);
		String cachePath = cacheFile.getAbsolutePath();
		if (cacheFile.exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public final void onDeleted(boolean successful) {
					// Nothing to do after deleting
				}
			}).execute(cachePath);
		}
		// After merging, the source file is marked as not found and removed from the registry, so
		// it is never merged twice even if the asynchronous delete fails.
		markNotFound(this, filename);
		if (cacheRegistry != null) {
			cacheRegistry.remove(filename);
		}
		return true;
	}

	/**
	 * Save cache
	 *
	 * @param filename identifier for cache
	 */
	private void saveCache(String filename)
	{
		// Trigger save
		startSaving(filename, currentCache);
	}

	/**
	 * Returns true if cache has unsaved changes.
	 * @return true if changed since save
	 */
	private boolean hasChangedSinceSave()
	{
		// This compares two wall-clock timestamps. Status changes and loads set lastUpdateTime,
		// and a successful save sets lastSaveTime. Both start at 0, so nothing counts as changed
		// before the first update.
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * Save cache only if changed.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave()) {
			long updateTime = System.currentTimeMillis();
			startSaving(currentFilename, currentCache);
		}
	}

	/**
	 * Save cache to disk
	 *
	 * @param filename identifier for cache
	 * @param cache    to save
	 */
	private void startSaving(final String filename, final AudioCacheMap cache)
	{
		if (filename != null && filename.length() > 0 && cache != null) {

		} else {
			return;
		}
		// Only one save per filename runs at a time. A repeated request while that file is saving
		// is dropped, not queued.
		if (filename.equals(savingFilename)) {
			// Already saving
			return;
		}

		// Register the cache so the saver can find it
		registerCache(filename, cache);

		// Initialize saver intent
		Intent existingIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

		existingIntent.putExtra(EXTRA_FILENAME, filename);

		// Mark cache file as in progress; changes from now on are not in this save
		savingFilename = filename;
		savingStartTime = System.currentTimeMillis();

		// The save runs through startForegroundService, so the saver is expected to enter the
		// foreground on Android 8.0 and higher.
		ContextCompat.startForegroundService(AudioCacheService.this, existingIntent);
	}

	/**
	 * Switch the current cache, and optionally merge the outgoing cache
	 * into the incoming cache. Starts a load if the cache is not registered yet.
	 *
	 * @param filename filename of the cache
	 * @param merge    whether to merge the outgoing cache with the incoming cache
	 */
	private void switchCache(final String filename, final boolean merge)
	{
		// Try to get cache from map
		AudioCacheMap useCache = getCache(filename);
		// A cache not yet in the registry starts empty, or with the outgoing entries when merging,
		// and is filled by an asynchronous load.
		if (useCache == null) {
			// Create new cache if doesn't already exist
			useCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			if (merge && currentCache != null) {
				// Merge the outgoing cache into the incoming cache
				useCache.merge(currentCache);
			}
			currentCache = useCache;

			// Set listener
			useCache.statusCallback = cacheStatusListener;

			registerCache(filename, useCache);

			// Async request cache load
			loadCache(filename);
		} else {
			// Set delete listener
			useCache.deleteListener = deleteListener;

			// Set status listener
			useCache.statusCallback = cacheStatusListener;

			// Merging happens only for a registered cache that differs from the current one.
			// Merging a cache into itself is avoided.
			if (merge == true) {
				if (currentCache != null && useCache != currentCache) {
					// Merge the outgoing cache into the incoming cache
					useCache.merge(currentCache);
				}
			}
			// Set current cache
			currentCache = useCache;
		}

		// Set filename
		currentFilename = filename;
	}

	public final boolean isItemCached(String uri)
	{
		if (currentCache != null) {
			return currentCache.isCached(uri);
		}
		return false;
	}

	public final String getItemPath(String uri)
	{
		if (currentCache != null) {
			return currentCache.getPath(uri);
		}
		return "";
	}

	public final String getItemKey(String uri)
	{
		if (currentCache != null) {
			return currentCache.getKey(uri);
		}
		return "";
	}

	/**
	 * Returns true if the item has been downloaded
	 *
	 * @param uri a remote URI
	 * @return true if downloaded.
	 */
	public final boolean isItemDownloaded(String uri)
	{
		if (currentCache != null) {
			return currentCache.isDownloaded(uri);
		}
		return false;
	}

	/**
	 * Return the cached item.
	 *
	 * @param uri a remote URI
	 * @return the item
	 */
	public final CacheItem getItem(String uri)
	{
		if (currentCache != null) {
			return currentCache.getItem(uri);
		}
		return CacheItem.createDefault();
	}

	/**
	 * Set the current cache file, saving the old cache first if one was set.
	 *
	 * @param filename the cache file
	 */
	public final void setCurrentFile(String filename)
	{
		// Return if no filename
		if (filename.length() == 0) {
			return;
		}

		if (currentCache != null) {
			if (filename.equals(currentFilename)) {
				// Do nothing since already the current file
				return;
			}

			// Without a previous file, merge the current entries into the new cache
			if (currentFilename == null || currentFilename.length() <= 0) {
				switchCache(filename, true);
				return;
			}

			// Save the cache for the old file
			saveCurrentCache();
		}

		switchCache(filename, false);
	}

	/**
	 * Register and save the current cache
	 */
	private void saveCurrentCache()
	{
		registerCache(currentFilename, currentCache);
		saveCache(currentFilename);
	}

	/**
	 * Broadcast that a cache was loaded
	 *
	 * @param filename the loaded cache file
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that loading or saving a cache was cancelled
	 *
	 * @param filename the cache file
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Event arrives from saver intent service */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (SAVER_BROADCAST_SAVED.equals(action)) {
				// Get filename of saved cache
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saver events for a file other than the one being saved are ignored, so a late
				// reply cannot clear the flag of a newer save.
				if (filename == null || filename.equals(savingFilename) == false) {
					// No saving to process
					return;
				}

				// Note saved time: the save holds what had changed when it started
				lastSaveTime = savingStartTime;

				// Broadcast that the cache has been saved.
				Intent localIntent;
				localIntent = new Intent();
				localIntent.setAction(BROADCAST_SAVED);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(localIntent);

				// Mark cache save complete
				savingFilename = "";

				// Start queued load, if any
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}

			if (SAVER_BROADCAST_CANCELLED.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.equals(savingFilename) == false) {
					// No saving to process
					return;
				}

				broadcastCancelled(filename);

				// Allow another save
				savingFilename = "";

				// Start queued load, if any
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}

			if (SAVER_BROADCAST_ERROR.equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.equals(savingFilename) == false) {
					// No saving to process
					return;
				}

				// Broadcast error
				broadcastError();

				// Allow another save
				savingFilename = "";

				// Start queued load, if any
				if (queuedFilename != null && queuedFilename.length() > 0) {
					loadCache(queuedFilename);
					queuedFilename = "";
				}
				return;
			}
		}
	}

	private CacheStatusListener.CacheStatusCallback cacheStatusListener = new CacheStatusListener.CacheStatusCallback() {
		@Override
		public final void onStatusChanged(String uri, CacheItem.CacheState state) {
			lastUpdateTime = System.currentTimeMillis();

			// Broadcast status change
			Intent intent;
			intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, uri);
			localBroadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(uri, state);
			}
		}
	};

	/** Event arrives from file downloader intent service. */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean cacheExists = filename != null && filename.equals(currentFilename);

			// ===============
			// On Downloading
			// ===============

			if (DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
				// Proceed only if recognized
				String uri =
						intent.getStringExtra(EXTRA_FROM_URI);
				// Events are ignored unless they come from the current cache file or the current
				// cache already lists the URI as downloaded.
				if (uri == null || uri.length() == 0 ||
						(cacheExists == false && currentCache.isDownloaded(uri) == false)) {
					// Do nothing
					return;
				}

				// Get path of file being downloaded
				String downloadingPath =
						intent.getStringExtra(EXTRA_TO_PATH);

				currentCache.setState(uri, CacheItem.CacheState.DOWNLOADING);

				// Mark as pending
				markPending(uri);

				// Broadcast status change
				Intent localIntent;
				localIntent = new Intent();
				localIntent.setAction(BROADCAST_DOWNLOADING);
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FROM_URI, uri);
				localIntent.putExtra(EXTRA_TO_PATH, downloadingPath);
				localBroadcastManager.sendBroadcast(localIntent);
			}

			// ==============
			// On Downloaded
			// ==============

			if (DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
				// Get URI
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() == 0) {
					// Do nothing since no URI
					return;
				}
				// The current cache is updated only when the event belongs to it. Events from
				// another cache file are handed to the updater below instead.
				if (cacheExists || currentCache.isDownloaded(uri)) {

					// Get path on disk
					String downloadedPath =
							intent.getStringExtra(EXTRA_TO_PATH);

					// Update status
					currentCache.setDownloaded(uri, true);
					currentCache.setState(uri, CacheItem.CacheState.DOWNLOADED);

					final boolean restartLoop = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (restartLoop) {
						// Start playback
						PendingIntent startIntent =
								(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (startIntent != null) {
							try {
								startIntent.send();
							} catch(PendingIntent.CanceledException pce) {
								// Do nothing
							}
						}
					}

					// Remove from pending if in scope or if pending
					boolean remove = false;
					if (cacheExists) {
						remove = true;
					} else if (isPending(uri)) {
						remove = true;
					}

					// Update pending status
					removePendingDownload(uri);

					// Broadcast status change
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(BROADCAST_DOWNLOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FROM_URI, uri);
					localIntent.putExtra(EXTRA_TO_PATH, downloadedPath);
					localBroadcastManager.sendBroadcast(localIntent);

					// Decrement download count
					if (remove) {
						onDownloadFinished();
					}
				}

				// Update the cache file that requested the download
				if (cacheExists == false) {
					final String downloadedPath =
							intent.getStringExtra(EXTRA_TO_PATH);

					requestSetDownloaded(filename, uri, downloadedPath, intent);
				}
				return;
			}

			// ================
			// On Progress
			// ================

			if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
				// Proceed only if recognized
				String uri =
						intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() == 0 ||
						(cacheExists == false && currentCache.isDownloaded(uri) == false)) {
					// Do nothing
					return;
				}

				// Get progress
				final long current =
						intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
				final long total =
						intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

				String path =
						intent.getStringExtra(EXTRA_TO_PATH);
				// Only the last path segment is shown, for example "/data/cache/song.mp3" gives
				// "song.mp3".
				String name = path != null ? fileNameOf(path) : "";
				Notification notification =
						getNotificationBuilder()
								.setContentText(name)
								.setProgress((int) total, (int) current, false)
								.build();
				notificationManager.notify(R.id.audio_download_notification, notification);
				return;
			}

			// ==========
			// On Cancel
			// ==========

			if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() == 0 ||
						(cacheExists == false && currentCache.isDownloaded(uri) == false)) {
					// Do nothing
					return;
				}

				currentCache.setState(uri, CacheItem.CacheState.CANCELLED);

				// The pending entry and the count are released only for downloads this service
				// counted, the same rule used for the downloaded event.
				if (cacheExists || isPending(uri)) {
					// Update pending status
					removePendingDownload(uri);

					// Update pending count
					onDownloadFinished();
				}
				return;
			}

			// ================
			// On Download Error
			// ================

			if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri == null || uri.length() == 0 ||
						(cacheExists == false && currentCache.isDownloaded(uri) == false)) {
					// Do nothing
					return;
				}

				currentCache.setState(uri, CacheItem.CacheState.ERROR);

				String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				if (message != null && message.length() > 0) {

					// Broadcast error message
					Intent localIntent;
					localIntent = new Intent();
					localIntent.setAction(BROADCAST_ERROR);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILE, message);
					localBroadcastManager.sendBroadcast(localIntent);
				} else {
					broadcastError();
				}

				// The pending entry and the count are released only for downloads this service
				// counted, the same rule used for the downloaded event.
				if (cacheExists || isPending(uri)) {
					// Update pending status
					removePendingDownload(uri);

					// Update pending count
					onDownloadFinished();
				}
				return;
			}
		}
	}

	/**
	 * Stop download.
	 *
	 * @param uri The unique ID for the item being downloaded.
	 */
	public final void cancelDownload(String uri)
	{
		if ((currentCache == null) || uri == null || uri.length() == 0) {
			return;
		}

		// Get item status
		CacheItem.CacheState status = currentCache.getState(uri);

		// For pending downloads, cancel them
		if (status == CacheItem.CacheState.QUEUED ||
				status == CacheItem.CacheState.DOWNLOADING) {
			// Only QUEUED or DOWNLOADING items are sent a cancel. The reply comes back as a
			// cancelled event to FileDownloaderReceiver.
			Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra(EXTRA_FROM_URI,
					uri);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

			// For reference when returned
			intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

			startService(intent);
		}
	}

	/**
	 * Returns the builder for the download notification.
	 *
	 * @return the notification builder.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The builder is created once and reused, so progress updates change only the text and the
		// bar on the same notification.
		if (notificationBuilder == null) {
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(),
							"audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	public final boolean downloadCache(String uri)
	{
		return requestDownload(uri, false, false, null);
	}

	/**
	 * Start a download into the cache, unless the file is already cached.
	 *
	 * @param uri         The unique ID for the item
	 * @param overwrite   Download even if the file is already cached
	 * @param autoplay    Whether to play once downloaded
	 * @param startIntent The pending intent sent to start playback
	 * @return True if requested or already cached
	 */
	public final boolean requestDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent startIntent)
	{
		// A URI that is already pending returns true before any notification or state change, so
		// repeated requests do not start a second download.
		if (isPending(uri)) {
			// Do nothing if already pending
			return true;
		}

		// Start the foreground notification
		Notification notification =
				getNotificationBuilder()
						.setContentText("")
						.build();
		// The service enters the foreground before any early return below, including when the item
		// is already cached or caching is disabled; each of those leaves it through
		// onDownloadFinished.
		startForegroundNotification(notification);

		if (currentCache != null) {
			// Return if nothing to do
			if (uri == null || uri.length() == 0) {
				onDownloadFinished();
				return false;
			}

			// Ignore if already downloaded
			if (overwrite == false && currentCache.isCached(uri)) {
				String cachedPath = currentCache.getPath(uri);
				File file = new File(cachedPath);
				if (file.exists()) {
					// Mark as ready, and broadcast
					currentCache.setState(uri, CacheItem.CacheState.READY);

					broadcastAlreadyInCache(uri, cachedPath);
					onDownloadFinished();
					return true;
				}
			}

			// This check comes after the already-cached test, so an existing cached file is still
			// reported even when caching is disabled.
			if (CacheSettings.isCacheEnabled() == false) {
				// Do nothing since caching is not allowed
				onDownloadFinished();
				return false;
			}

			// Mark as queued for download
			currentCache.setState(uri, CacheItem.CacheState.QUEUED);

			// Ensure an output directory exists
			(new File(currentCache.getDirectory())).mkdirs();

			// Set unique filename
			String cachePath = currentCache.createPath(uri);
			// The path must be stored here because the downloader intent below reads it back
			// through getPath.
			currentCache.setPath(uri, cachePath);

			// Initialize downloaderIntent
			Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);

			downloaderIntent.putExtra(EXTRA_FROM_URI, uri);

			downloaderIntent.putExtra(EXTRA_TO_PATH, currentCache.getPath(uri));

			// Accept header
			downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

			final boolean restartLoop = autoplay;
			downloaderIntent.putExtra(EXTRA_AUTOPLAY, restartLoop);

			// The cache filename travels with the download so the receiver can tell whether the
			// result belongs to the current cache file or to another one.
			downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);

			downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

			downloaderIntent.putExtra(EXTRA_OVERWRITE, false);

			if (startIntent != null) {
				downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, startIntent);
			}

			// Prevent downloading HTML
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			downloaderIntent.putStringArrayListExtra(
					EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

			// Start the download
			startService(downloaderIntent);

			// Mark it as pending
			markPending(uri);
			return true;
		}

		onDownloadFinished();
		return false;
	}

	private void removePendingDownload(String uri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			// The set is dropped when it becomes empty, and markPending recreates it on demand.
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/** Event arrives from cache updater intent service. */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (UPDATER_BROADCAST_SAVED.equals(action)) {
				// Get uri
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri == null || uri.length() == 0) {
					return;
				}

				final String path = intent.getStringExtra(EXTRA_PATH);

				final boolean restartLoop = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if (restartLoop) {
					// Start playback
					PendingIntent startIntent =
							(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if (startIntent != null) {
						try {
							startIntent.send();
						} catch(PendingIntent.CanceledException pce) {
							// Do nothing
						}
					}
				}


				// The downloaded broadcast is sent in both branches. The pending entry and the
				// count are released only when this service tracked the URI.
				if (isPending(uri)) {
					// Update pending status
					removePendingDownload(uri);

					broadcastDownloaded(uri, path);

					// Update pending count
					onDownloadFinished();
				} else {
					broadcastDownloaded(uri, path);
				}
				return;
			}

			if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri == null || uri.length() == 0) {
					return;
				}

				if (isPending(uri)) {
					// Update pending status
					removePendingDownload(uri);

					// Update pending count
					onDownloadFinished();
				}
				return;
			}

			if (UPDATER_BROADCAST_ERROR.equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_KEY);
				if (uri == null || uri.length() == 0) {
					return;
				}

				if (isPending(uri)) {
					// Update pending status
					removePendingDownload(uri);

					// Update pending count
					onDownloadFinished();
				}
				return;
			}
		}
	}

	/**
	 * Mark item as downloading
	 *
	 * @param uri item uri
	 */
	private void markPending(String uri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(uri);
	}

	/**
	 * Return true if item is downloading or queued
	 *
	 * @param uri String unique identifier
	 * @return true if pending download
	 */
	final boolean isPending(String uri) {
		// Null URIs are never treated as pending.
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}

	private void startForegroundNotification(Notification notification) {
		// The count is raised before startForeground, so each call here must be balanced by one
		// onDownloadFinished for the notification to be removed.
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Reduce count of downloads, and leave the foreground if none are left
	 */
	private void onDownloadFinished() {
		// Every requestDownload call raises the count by one, and each early return or finished,
		// cancelled or failed pending download lowers it by one. The count is clamped at zero so
		// a surplus finish event cannot drive it negative. When it reaches zero, the cache is saved if it
		// changed and the foreground notification is removed.
		if (--activeDownloadCount <= 0) {
			activeDownloadCount = 0;

			saveIfChanged();

			// Remove the foreground notification
			stopForeground(true /* true: remove the notification */);
		}
	}

	private static String fileNameOf(String path)
	{
		if (path == null) {
			return "";
		}
		int pos;
		// File name from URL
		pos = path.lastIndexOf('/');
		if (pos < 0) {
			// File name from Windows
			pos = path.lastIndexOf('\\');
		}
		if (pos >= 0) {
			return path.substring(pos + 1);
		}
		return path;
	}

	/**
	 * Ask the updater to mark an item as downloaded in another cache file.
	 *
	 * @param filename identifier for cache
	 * @param uri      key of the downloaded item
	 * @param path     to downloaded file
	 * @param intent   whose extras are passed on
	 */
	private void requestSetDownloaded(String filename, String uri, String path, final Intent intent)
	{
		if (filename == null || filename.isEmpty() ||
				uri == null || uri.isEmpty() ||
				path == null || path.isEmpty()) {
			return;
		}

		// Intent
		Intent existingIntent = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
				null, getApplicationContext(), AudioCacheUpdater.class);

		// The extras of the downloader event, such as the autoplay flags, are copied first. The
		// explicit extras below then override any keys with the same name.
		if (intent != null) {
			// Pass extras from intent
			existingIntent.putExtras(intent.getExtras());
		}

		// Pass intent inputs
		existingIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
		existingIntent.putExtra(EXTRA_KEY, uri);
		existingIntent.putExtra(EXTRA_PATH, path);

		ContextCompat.startForegroundService(this, existingIntent);
	}

	/**
	 * Broadcast that item already in cache
	 *
	 * @param uri  key for item
	 * @param path for item
	 */
	private void broadcastAlreadyInCache(String uri, String path)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Broadcast delete
	 *
	 * @param uri   uri that identifies audio
	 * @param path  on disk
	 */
	final void broadcastDeleted(String uri, String path)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);

	}

	/**
	 * Broadcast error
	 * @param file file that generated error
	 * @param errorMessage string to use in broadcasted error message
	 */
	final void broadcastErrorMessage(String file, String errorMessage)
	{
		Intent intent;
		intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that an item was downloaded
	 *
	 * @param uri  key for item
	 * @param path for item
	 */
	final void broadcastDownloaded(String uri, String path)
	{
		Intent localIntent;
		localIntent = new Intent();
		localIntent.setAction(BROADCAST_DOWNLOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FROM_URI, uri);
		localIntent.putExtra(EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(localIntent);
	}
} // end AudioCacheService class
