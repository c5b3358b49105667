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

/**
 * Used for managing playlists in background threads via an IntentService.
 */
public class Audio618785_PlaylistManager extends IntentService {
	/**
	 * Our PlaylistStore instance for reading & writing playlists.
	 */
	private volatile Playlist.PlaylistStore loader;

	/**
	 * Our PlaylistBuilder instance for expanding the available content into a
	 * playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Last reported status message.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Whether the operation was cancelled, set to true if we get a cancel
	 * action.
	 */
	private volatile boolean cancelled;

	/**
	 * Our LocalBroadcastManager instance.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Our internal reference to the current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Used to broadcast that a playlist was loaded.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID
	 * </p>
	 * 
	 * @see
	 * Audio618785_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED
	 * @see Audio618785_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";

	/**
	 * Used to broadcast that a playlist was not loaded.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.STATUS
	 * </p>
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 * 
	 * @see Audio618785_PlaylistManager#BROADCAST_PLAYLIST_LOADED
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Used to broadcast that a playlist was expanded.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID
	 * </p>
	 * 
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Used to broadcast that a playlist was saved.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";

	/**
	 * Used to broadcast that an error occurred.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.STATUS
	 * </p>
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID
	 * </p>
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Action to load a playlist.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 * <p>
	 * Extra long: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS
	 * </p>
	 */
	public static final String ACTION_LOAD_PLAYLIST = getActionPrefix() + "action.LOAD";

	/**
	 * Action to expand a playlist.
	 * 
	 * <p>
	 * Extra boolean: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 * </p>
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 * <p>
	 * Extra int: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILES_RES_ID
	 * </p>
	 * <p>
	 * Extra int: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.TITLES_RES_ID
	 * </p>
	 * <p>
	 * Extra int: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 * </p>
	 * <p>
	 * Extra int: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.TRACK_TYPES_RES_ID
	 * </p>
	 */
	public static final String ACTION_EXPAND_PLAYLIST = getActionPrefix() + "action.EXPAND";

	/**
	 * Action to save a playlist.
	 * 
	 * <p>
	 * Extra String: com.quaderio.
	 * kicauan_pleci_gacor.PlaylistManager.extra.FILENAME
	 * </p>
	 */
	public static final String ACTION_SAVE_PLAYLIST = getActionPrefix() + "action.SAVE";

	/**
	 * Action to cancel a play list task.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * An additional extra String variable to contain information about what
	 * status something has.
	 */
	public static final String EXTRA_STATUS = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.STATUS";

	/**
	 * An additional extra String variable to contain the filename this command
	 * affects.
	 */
	public static final String EXTRA_FILENAME = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME";

	/**
	 * An additional extra String variable to contain the playlist id.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * An additional extra boolean variable to whether to save an playlist after
	 * expanding it.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * An additional extra int variable to specify the res id of the files
	 * string array.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An additional extra int variable to specify the res id of the titles
	 * string array.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An additional extra int variable to specify the res id of the
	 * descriptions string array.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An additional extra int variable to specify the res id of the track types
	 * string array.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Additional extra long variable, used with the ACTION_LOAD_PLAYLIST, that
	 * contains the number of milliseconds that should elapse before the
	 * playlist is considered stale.
	 * 
	 * <p>
	 * Currently defaults to once per-day.
	 * </p>
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Constructor.
	 */
	public Audio618785_PlaylistManager() {
		// The name is the worker thread name IntentService gives its single background thread, so
		// intents are handled one at a time in arrival order.
		super("Audio618785_PlaylistManager");
	}

	/**
	 * Create an intent that when passed to the PlaylistManager will load a
	 * playlist from the named file into memory.
	 * 
	 * @param context
	 *            Context to use to create the intent.
	 * @param filename
	 *            The filename of the playlist to load relative to the context's
	 *            storage.
	 * @return Intent that can be passed to context.startService() to request
	 *         that the Audio618785_PlaylistManager load the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio618785_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero loads the playlist regardless of its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load the requested file from disk and parse it into a playlist object.
	 * 
	 * @param filename
	 *            Path to playlist on disk.
	 * @param maxAgeMillis
	 *            Number of milliseconds that the file can be stale. If zero or
	 *            less, the playlist will be loaded if it exists regardless of
	 *            how old it is.
	 * @return Playlist if requested playlist was found and was fresh; null
	 *         otherwise.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistStore();

		if (this.loader != null) {
			// OK to load here since this is a background thread.
			try {
				long startTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load leaves the status at whatever the caller set (LOADING) and
				// returns null, so the caller reports it as cancelled; a failed one is ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Do not try to parse the loaded buffer if loading was
					// cancelled.
					long timeDelta = (startTime - loader.timestamp);
					// A negative delta means the file's timestamp lies in the future, which is
					// treated as stale just like an old file whenever an age limit is set.
					if ((maxAgeMillis > 0) && ((timeDelta < 0) || (timeDelta > maxAgeMillis))) {
						// No error, but too old
						setStatus(PlaylistStatus.STALE);
					} else {
						// We have a playlist
						playlist = this.loader.parse(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told before the loaded broadcast goes out, so it
						// sees the playlist first.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Playlist or null
		return playlist;
	}

	/**
	 * Read the last status string from shared preferences.
	 * 
	 * @param context
	 *            Context to use to get preferences handle.
	 * @return Previously saved status value.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in saveStatus or readers will only ever see
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws if the stored text is not a constant of PlaylistStatus, so renaming a
			// constant breaks reading statuses saved under the old name.
			status = PlaylistStatus.valueOf(statusValue);
		}

		return status;
	}

	/**
	 * Every action and broadcast string is built from this prefix; changing it changes all of them
	 * at once, and the EXTRA_ keys use a different, fixed prefix.
	 */
	public static String getActionPrefix() {
		return "com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio618785_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Save the current playlist to disk.
	 * 
	 * @param playlist
	 *            The playlist to save to disk.
	 * @param filename
	 *            The file to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or an empty name fails with ERROR_SAVING and an error broadcast rather
		// than an exception.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(playlist);

			if (this.loader == null) {
				return;
			}

			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is kept both in memory for broadcasts and in shared preferences, so other
	 * components can query it through readStatus even from another instance.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(completedIntent);
	}

	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(
				"com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(name, value.name());
				// commit writes synchronously, so a readStatus call right after this sees the new
				// value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent completedIntent = new Intent();
		completedIntent.setAction(BROADCAST_ERROR);
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status set just before this call, so callers must call
		// setStatus first.
		completedIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			completedIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(completedIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Give save priority over load.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
				// cancel loader
				this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				// cancel expander
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the playlist must be under one day old; createLoadIntent
				// passes zero so its loads skip the age check.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Don't do anything if we got cancelled.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success; failures leave the
							// previous one in place.
							Audio618785_PlaylistManager.currentPlaylist = playlist;
							completedIntent.putExtra(EXTRA_FILENAME, filename);
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(completedIntent);
						}
					} else {
						Intent completedIntent = new Intent();
						completedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completedIntent.putExtra(EXTRA_STATUS, status.name());
						completedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(completedIntent);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expansion builds on the playlist already in memory, so a load must have
				// succeeded first or this ends in ERROR_EXPANDING with no ids.
				final Playlist oldPlaylist = Audio618785_PlaylistManager.currentPlaylist;

				if (oldPlaylist != null) {
					final String parentPlaylistId = oldPlaylist.id;
					// A missing resource id defaults to zero, which is not a valid resource and
					// makes getStringArray throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still allows saving here; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Only expand if we weren't cancelled.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources resources = getResources();

						if (resources != null) {
							this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);

							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Transfer members manually.
								this.expander.creator = oldPlaylist.creator;
								this.expander.info = oldPlaylist.info;
								this.expander.annotation = oldPlaylist.annotation;
								this.expander.date = oldPlaylist.date;
								// Does the work here...
								expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service, the broadcast and the current reference all get the
						// expanded playlist.
						AudioService.onPlaylistExpanded(expanded);
						// Announce ready
						if (expanded != null) {
							Intent completedIntent = new Intent();
							completedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio618785_PlaylistManager.currentPlaylist = expanded;
							completedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(completedIntent);
						}
						// Saving happens after the expanded broadcast, so listeners may see
						// EXPANDED before the file exists.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// SAVING is set here as well as inside savePlaylist so the status is already in
				// place before the filename is read.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Audio618785_PlaylistManager.currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Already handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here on the main thread because onHandleIntent runs queued intents
			// one by one, so a cancel queued there would only run after the work it should stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// Cancel any ongoing work.
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
				// pending or running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
