/*
 * Runs one screen that lists a fixed set of audio tracks and drives playback of them through a
 * bound AudioService, with play, pause, seek, previous, next, shuffle and repeat controls. The
 * track list either comes straight from resource arrays or, when the tracks can be expanded, from
 * Audio618785_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts that swap in a new playlist and hand it to the service. The activity's
 * playlist field and the service's playlist are kept apart, and most UI updates act only when
 * isPlayingPlaylist finds that both are the same list. A row's context menu can set a track as
 * ringtone, notification or alarm after the write-settings and storage permission steps, share it,
 * manage its cached download, or open a track info dialog filled by a background fetch. onStart
 * binds the service and registers the receivers; onStop unbinds, unregisters, saves the playlist
 * and drops the cached views, so the two must stay paired.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for TrackListAdapter, so setupRecyclerView passes this for all three
 * roles.
 */
public class Audio618785
extends AndromoActivity
implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it whether the "material"
     * feature is on.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    /**
     * -1 means unset; onCreate replaces it with the default station id, and the share actions use
     * that station's name when a track yields no text.
     */
    int stationId = -1;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection and null until then; each cache action checks for null and,
     * where it can, falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheStatusListener cacheStatusListener;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Together with pendingTrackIndex this carries a sound request across the confirm dialog, the
     * write-settings screen and the runtime permission prompt. The code is 1, 2 or 3 (ringtone,
     * notification, alarm) and -1 means nothing is pending; every end of the flow resets both to
     * -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list this screen shows; it can be a different object from the service's playlist, and
     * isPlayingPlaylist compares the two.
     */
    private Playlist playlist;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by dialog 2. onSaveInstanceState writes them to the
     * bundle and onCreate reads them back, so the dialog can be shown again after recreation
     * without a new fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a fetch for dialog 3 is under way. It is saved under "GettingTrackInfo", and
     * a restored non-null value makes onCreate force a playlist reload with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch now running for the info dialog; cancelling the progress dialog and onDestroy
     * cancel it, and each finishing callback sets it back to null.
     */
    LoadTask loadTask;
    /**
     * Uri of the last live stream whose metadata fetch failed, saved under the key "LastBad7Html".
     * onPrepareDialog skips a new fetch for a stream that equals it and shows empty metadata
     * instead.
     */
    volatile String lastBadStreamUrl;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel; onPrepareDialog fills the
     * dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist comes from Audio618785_PlaylistManager and its
     * Audio618785_playlist.json file, not straight from the resource arrays. onStop, onRestart and
     * the receiver paths depend on it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready; onCreate sets it
     * false and each consumer clears it after use.
     */
    private boolean playFirstOnConnect;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefresh call made before the options menu exists, so onCreateOptionsMenu
     * can expand the refresh action once the item is found. It is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item at all; true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the text of the last one instead of
     * stacking.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Start value for the control tint until applyToolbarColor resolves the real colors in
     * onCreate.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is true from a bindService
     * call until onStop. onStart binds only when both are false, and onStop unbinds when either is
     * true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Set true when a configuration instance is retained and false again in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posts from task callbacks run dialog and
     * toast work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the view is missing. updatePlaybackUi and
     * the broadcast handlers compare it with the no_track string to decide whether to overwrite
     * the title, and it is saved as "StatusText".
     */
    private String currentTitleText;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is used
     * once, either by onServiceConnected or by setupRecyclerView, and reset to -1 afterwards.
     */
    private int autoPlayTrack = -1;
    /**
     * Handles the bind made in onStart or playTrack: stores the service, syncs the UI and
     * playlists, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service behind serviceReference; the null checks below cover a
            // null result from get().
            Audio618785.this.audioService = (AudioService)((LocalBinder)iBinder).serviceReference.get();
            Audio618785.this.serviceBound = true;
            Audio618785.this.updatePlaybackUi();
            // If the service is already paused on this screen's playlist, the time label starts
            // blinking at once, as the Paused broadcast would have done.
            if (Audio618785.this.audioService != null && Audio618785.this.isPlayingPlaylist() && Audio618785.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio618785.this.startTimeBlink();
            }
            // Without a playlist in the service, this screen's list is handed over from position
            // 0. When the service already plays the same playlist, its instance is adopted here
            // and pushed to the adapter, so row highlights follow the real current index. A
            // different playlist in the service is left alone.
            if (Audio618785.this.playlist != null && Audio618785.this.audioService != null) {
                Playlist playlist = Audio618785.this.audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    Audio618785.this.audioService.setPlaylist(Audio618785.this.playlist);
                    Audio618785.this.audioService.startPosition = 0;
                    Audio618785.this.audioService.setKeepPosition(false);
                } else if (Audio618785.this.playlist.isSamePlaylist(playlist)) {
                    Audio618785.this.playlist = playlist;
                    Audio618785.this.audioService.startPosition = 0;
                    Audio618785.this.audioService.setKeepPosition(false);
                    TrackListAdapter trackListAdapter = (TrackListAdapter)Audio618785.this.recyclerView.getAdapter();
                    if (trackListAdapter != null) {
                        trackListAdapter.setPlaylist(playlist);
                    }
                }
                // A requested track wins over playFirstOnConnect, and both are cleared so a later
                // reconnect does not start playback again.
                if (Audio618785.this.autoPlayTrack >= 0) {
                    Audio618785.this.playTrack(Audio618785.this.autoPlayTrack);
                    Audio618785.this.autoPlayTrack = -1;
                    Audio618785.this.playFirstOnConnect = false;
                } else if (Audio618785.this.playFirstOnConnect) {
                    Audio618785.this.playTrack(0);
                    Audio618785.this.playFirstOnConnect = false;
                }
            }
            // The icons take the stored preference first, so they show the user's last choice even
            // before a playlist exists.
            Audio618785.this.updateShuffleIcon(Audio618785.this.getCurrentShuffleMode());
            Audio618785.this.updateRepeatIcon(Audio618785.this.getCurrentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            Audio618785.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Same binder pattern as the audio service: the cache service is read from the
            // LocalBinder's reference.
            Audio618785.this.audioCacheService = (AudioCacheService)((LocalBinder)iBinder).serviceReference.get();
            Audio618785.this.cacheBound = true;
            // The current file name is set before the screen's own cache file
            // Audio618785_cache.dat is loaded.
            Audio618785.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio618785.this.audioCacheService.loadCache("Audio618785_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio618785.this.cacheBound = false;
            // The status listener is dropped with the connection.
            Audio618785.this.cacheStatusListener = null;
        }
    };
    // Toggles the current time label on each tick so it blinks while paused.
    private BlinkController blinkController = new BlinkController(new Runnable(){

        @Override
        public final void run() {
            // Does nothing until setCurrentTime or the updater has looked up the label; each tick
            // flips blinkVisible, so two ticks make one blink.
            if (Audio618785.this.currentTimeView != null) {
                if (Audio618785.this.blinkVisible) {
                    Audio618785.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio618785.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio618785.this.blinkVisible = !Audio618785.this.blinkVisible;
            }
        }
    });
    // Refreshes the seek bar and time label once a second while playing.
    private Runnable progressUpdater = new Runnable(){

        @Override
        public final void run() {
            // Returns without rescheduling when the service or seek bar is gone; onStop nulls
            // seekBar, which ends the loop.
            if (Audio618785.this.audioService == null) return;
            if (Audio618785.this.seekBar == null) return;
            int position = Audio618785.this.audioService.getPosition();
            // A position of -1 means the service has none, and the label then shows 0:00.
            if (position != -1) {
                Audio618785.this.seekBar.setProgress(position);
                Audio618785.this.setCurrentTime(TimeFormatter.format(position));
            } else {
                Audio618785.this.seekBar.setProgress(position);
                Audio618785.this.setCurrentTime("0:00");
            }
            // Reschedules itself only while playing, so a pause ends the loop and the next
            // updatePlaybackUi starts it again.
            if (Audio618785.this.audioService.isPlaying()) {
                Audio618785.this.seekBar.postDelayed(Audio618785.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds share text from an item's fields. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)"; if the item has a web uri, a space and the uri follow. An
     * item with no title yields its uri alone, or "" if that is null.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        // Stays empty for a null item, which makes the caller fall back to the station name.
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            String result = "";
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album and year is
                // non-empty; present values are joined with ", " in that order.
                if (hasArtist || hasAlbum || hasYear) {
                    result = text + " (";
                    if (hasArtist) {
                        result = result + artist;
                        if (hasAlbum) {
                            result = result + ", " + album;
                        }
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasAlbum) {
                        result = result + album;
                        if (hasYear) {
                            result = result + ", " + year;
                        }
                    } else if (hasYear) {
                        result = result + year;
                    }
                    text = result + ")";
                }
                result = text;
                // The web uri is appended after the title text, with a space only when there is
                // text before it.
                if (audioItem.hasWebUri()) {
                    if (text.length() > 0) {
                        result = text + " ";
                    }
                    result = result + audioItem.uri;
                }
            } else {
                // An untitled item falls back to its uri; a null uri leaves the result empty.
                text = audioItem.uri;
                result = "";
                if (text != null) {
                    result = text;
                }
            }
            text = result;
        }
        // A known track is wrapped in the listening_to resource; with nothing known the result is
        // empty, so callers fall back to the station name.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * Codes 1, 2 and 3 select ringtone, notification and alarm, which map to RingtoneManager's
     * ringtone types. The code and track index are stored first so the permission result or the
     * dialog can finish the request later.
     */
    private void setSoundOrRequestPermission(int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        // With storage permission already granted, the request runs straight away through the
        // switch below; otherwise the code either explains first or asks the system directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has declined the permission once, so a
            // confirm dialog explains the request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The positive button asks for the permission; the negative and any
                        // other button cancel the pending request.
                        switch (which) {
                            default: {
                                Audio618785.this.pendingPermissionRequest = -1;
                                Audio618785.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending sound code doubles as the request code, so
                                // onRequestPermissionsResult can map its cases 1, 2 and 3 back to
                                // the ringtone type.
                                ActivityCompat.requestPermissions(Audio618785.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio618785.this.pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio618785.this.pendingPermissionRequest = -1;
                                Audio618785.this.pendingTrackIndex = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio618785.this.pendingPermissionRequest = -1;
                        Audio618785.this.pendingTrackIndex = -1;
                    }
                });
                // Returns with the pending fields still set; the dialog buttons, its cancel
                // listener or the permission result clear them.
                return;
            }
            // First request: no explanation, and the sound code is again used as the request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Codes other than 1, 2 and 3 set nothing but still clear the pending fields below.
        switch (requestCode) {
            default: {
                break;
            }
            case 1: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * maxAge is passed to the playlist manager as milliseconds; callers use 0 to force a reload
     * and DAY_IN_MILLIS (24 hours) otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver turns into a playlist swap or a full expand.
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.action.LOAD", null, this, Audio618785_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618785_playlist.json");
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata.
     */
    private void applyTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        // The comparison with StreamMetadata.empty() is by reference, so only the very object that
        // method returns counts as no metadata.
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a stream title the dialog title becomes the item title, a blank line and the
            // stream title; otherwise it is the item title alone.
            this.trackInfoTitle = streamMetadata.getStreamTitle().length() > 0 ? audioItem.title + separator + separator + streamMetadata.getStreamTitle() : audioItem.title;
            // Builds a five-line statistics text: online or offline (status 0 means offline),
            // current and unique listeners, peak, max and bitrate, each from its string resource.
            this.trackInfoShoutcast = this.getString(streamMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + this.getString(R.string.metadata_current_listeners, streamMetadata.currentListeners, streamMetadata.uniqueListeners) + separator + this.getString(R.string.metadata_peak_listeners, streamMetadata.peakListeners) + separator + this.getString(R.string.metadata_max_listeners, streamMetadata.maxListeners) + separator + this.getString(R.string.metadata_bitrate, streamMetadata.bitrate);
            // Artist, album and year are cleared in both branches, so those dialog sections stay
            // hidden.
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
        } else {
            this.trackInfoTitle = audioItem.title;
            this.trackInfoShoutcast = "";
            this.trackInfoArtist = "";
            this.trackInfoAlbum = "";
            this.trackInfoYear = "";
        }
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from fetch callbacks. The task and item are cleared at once so onSaveInstanceState no
     * longer records a fetch in progress, and the dialog work is posted to the handler so it runs
     * on the main thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.loadTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    // The progress dialog goes first; showingTrackInfo must be true before
                    // showDialog(2) because onPrepareDialog fills the view only while it is set.
                    Audio618785.this.removeDialog(3);
                    Audio618785.this.applyTrackInfo(audioItem, streamMetadata);
                    Audio618785.this.trackInfoScrollY = 0;
                    Audio618785.this.showingTrackInfo = true;
                    Audio618785.this.showDialog(2);
                    Audio618785.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent color; SEQUENTIAL and any
     * other value restore the plain shuffle drawable with the icon color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;
        switch (shuffleMode) {
            default: {
                imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SHUFFLE: {
                imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case SEQUENTIAL: 
        }
        imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's. The service list is
     * shuffled only when its order differs from the freshly shuffled local one, so an adopted
     * shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored by enum name so getStoredShuffleMode can read it back with valueOf;
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options menu passes null and gets no toast; the toolbar toggle passes a message.
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    /**
     * OFF and unknown values show the plain repeat drawable in the icon color; ALL_TRACKS shows it
     * in the accent color, and ONE_TRACK swaps in the repeat-one drawable in the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (repeatMode) {
            default: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ALL_TRACKS: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case ONE_TRACK: {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            case OFF: 
        }
        imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the service first, then the local playlist and icon, and stores the name under
     * REPEAT_MODE for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message == null) return;
        if (message.length() <= 0) return;
        this.showToast(message);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which switches on the button id it receives.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing on this screen's playlist; audio from another list leaves
        // the play button visible. Both buttons are looked up lazily and skipped if absent.
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton == null) return;
        if (showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
        }
        this.pauseButton.setVisibility(View.GONE);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * gives for it exists on disk.
     */
    private boolean isFileCached(String fileName) {
        if (this.audioCacheService == null) return false;
        if (fileName == null) return false;
        if (fileName.length() <= 0) {
            return false;
        }
        return new File(this.audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null uri or for the stream that failed last; live items that fail this test get
     * the dialog with empty metadata instead of a fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        if (uri == null) return false;
        if (uri.equals(this.lastBadStreamUrl)) return false;
        return true;
    }

    /**
     * Opens the system screen where the user allows this package to write settings.
     * onActivityResult matches request code 50 and resumes from the stored pending fields; both
     * dialog exits clear them.
     */
    private void setSoundOrRequestWriteSettings(int requestCode, final int trackIndex) {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    default: {
                        Audio618785.this.pendingPermissionRequest = -1;
                        Audio618785.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" uri opens the settings entry for this package.
                        intent.setData(Uri.parse("package:com.quaderio.kicauan_pleci_gacor"));
                        Audio618785.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio618785.this.pendingPermissionRequest = -1;
                        Audio618785.this.pendingTrackIndex = -1;
                    }
                }
            }

        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio618785.this.pendingPermissionRequest = -1;
                Audio618785.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Replaces the service's playlist with a reloaded one while trying to keep the service's
     * current track. Callers have already set this.playlist to the argument, so the equivalence
     * test compares the service list with the new list.
     */
    private void mergePlaylist(Playlist playlist) {
        if (this.audioService == null) return;
        if (playlist == null) return;
        Playlist servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.refresh();
            // If the service list differs from the new one but is the same playlist, the current
            // index is carried over; if it is a different playlist, the method returns and the
            // service keeps its own list.
            if (!servicePlaylist.isEquivalent(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is used while it still points at the service's current
                // item; otherwise the item is searched in the new list by identity and then by
                // uri. Example: a track at index 3 before a reload that adds one track in front is
                // found at index 4.
                if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null) {
                        index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(audioItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service state is copied so the list rows can show playing or paused for the
            // right track.
            playlist.playerState = this.audioService.getState();
        }
        // Reached when the service list is null, equivalent to the new one, or the same playlist;
        // the new list starts from position 0.
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    private void showToast(String text) {
        if (text == null) return;
        if (text.length() <= 0) return;
        // The toast is made once with empty text and reused after that.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast == null) return;
        this.toast.setText(text);
        this.toast.show();
    }

    /**
     * A color of -1 means none was given, and the accent then comes from the toolbar theme's
     * foreground color. The icon color is the theme's secondary foreground derived from the
     * accent, or the accent itself when the theme attribute is missing.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, theme));
            }
        } else {
            this.accentColor = color;
        }
        this.iconColor = this.accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.iconColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.wrapTheme(this, theme), this.accentColor);
        }
        // Controls, titles and times take the accent color; the shuffle and repeat indicators take
        // the icon color. Any view missing from the layout is skipped.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView == null) return;
        totalView.setTextColor(this.accentColor);
    }

    /**
     * type is a RingtoneManager ringtone type. Checks run in order: storage, playlist, item, live
     * stream, then telephony for ringtones only. The first failure shows a toast and stops.
     */
    private void setRingtone(int index, int type) {
        if (!Audio618785.isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (this.playlist.isValidIndex(index)) {
            audioItem = this.playlist.getItem(index);
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // The telephony check applies only to TYPE_RINGTONE; notification and alarm sounds pass on
        // devices without a radio.
        if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // SetRingtoneService gets the item, the playlist's audio folder and the type, and reports
        // back with RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_TYPE", type);
        this.startService(intent);
    }

    private void setTotalTime(String text) {
        // The view is looked up on first use and cached; onStop does not clear this one.
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView == null) return;
        this.totalTimeView.setText(text);
    }

    /**
     * Starts a track in the service. The local index is set even when the method returns early,
     * and the item comes from the adapter, so an index past its rows stops here.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = trackListAdapter != null ? trackListAdapter.getItem(index) : null;
        if (audioItem == null) return;
        if (this.audioService == null) return;
        // The service receives this playlist from position 0 before the play intent carries
        // TRACK_INDEX.
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setKeepPosition(false);
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX", index);
        this.startService(intent);
        // Clearing the cached title view makes updatePlaybackUi treat the title as unknown and
        // reload it from the service for the new track.
        this.trackTitleView = null;
        // When not yet bound, binding with the play intent lets onServiceConnected refresh the UI;
        // otherwise the refresh happens now.
        if (!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.updatePlaybackUi();
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView == null) return;
        this.currentTimeView.setText(text);
    }

    private static String buildEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the ringtone, notification and alarm types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: 
        }
        return this.getString(R.string.alarm_sound);
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view cannot be found, so it can still be saved and
        // compared.
        this.currentTitleText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView == null) return;
        this.trackTitleView.setText(text);
    }

    private void startExpandPlaylist() {
        // Expands the playlist from the resource arrays in the background. An empty AUTOMATIC
        // playlist with the id, modes and owner class is handed over through the manager's static
        // setter before the intent starts.
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio618785_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio618785/playlist_0";
        playlistBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getCurrentShuffleMode();
        playlistBuilder.repeatMode = this.getCurrentRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio618785_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618785_track_files);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618785_track_titles);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio618785_track_descriptions);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio618785_track_types);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618785_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED broadcast handler
        // does not save again.
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner stops on the PLAYLIST_EXPANDED broadcast or on an ERROR broadcast whose
        // status is ERROR_EXPANDING.
        this.startRefresh();
    }

    private void setupRecyclerView() {
        if (this.recyclerView == null) return;
        // The adapter is created once; later calls just swap its playlist, then the saved scroll
        // position is restored.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio618785));
        } else {
            TrackListAdapter trackListAdapter = (TrackListAdapter)this.recyclerView.getAdapter();
            if (trackListAdapter != null) {
                trackListAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreScrollPosition();
        if (this.playlist == null) return;
        if (this.audioService == null) return;
        if (this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            // && binds tighter than ||, so auto-play runs when the service is stopped, or when it
            // is paused on a different playlist. Audio from this same list is left alone, yet the
            // request is still cleared.
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
        } else if (this.playFirstOnConnect) {
            boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                this.playTrack(0);
            }
        }
        // Cleared on every path that gets past the playlist and service checks.
        this.playFirstOnConnect = false;
    }

    private SharedPreferences getAudioPreferences() {
        // A fixed preferences file holds the shuffle and repeat choices, while getPreferences
        // holds this activity's scroll position.
        return this.getSharedPreferences("com.quaderio.kicauan_pleci_gacor.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored value comes first. getStoredRepeatMode returns OFF when no key exists, so the
     * playlist and service fallbacks are reached only if the preferences object is null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getStoredRepeatMode();
        if (repeatMode != null) return repeatMode;
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getStoredShuffleMode();
        if (shuffleMode != null) return shuffleMode;
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not an enum constant
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getStoredShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getAudioPreferences();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        // Defaults to row 0 when no index has been saved.
        int index = sharedPreferences.getInt("listIndex", 0);
        if (this.layoutManager == null) return;
        this.layoutManager.scrollToPosition(index);
    }

    private void saveScrollPosition() {
        if (this.layoutManager == null) return;
        // -1 means no row is fully visible, and row 0 is saved instead.
        int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) return;
        editor.putInt("listIndex", index);
        // The playlist's player state and current index are saved with the scroll position.
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void resetPlaybackTime() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen;
     * controls, the seek listener and every audio broadcast depend on it.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null) return false;
        if (this.playlist == null) return false;
        if (!this.playlist.isSamePlaylist(this.audioService.getPlaylist())) return false;
        return true;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) the write-settings permission needs no runtime grant, so the
        // check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE means there is no radio, so ringtones are hidden and rejected; a missing
        // TelephonyManager counts as having one.
        if (telephonyManager == null) return true;
        // PHONE_TYPE_NONE means there is no radio, so ringtones are hidden and rejected. A
        // missing TelephonyManager is treated as having a radio.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) return false;
        return true;
    }

    private void startTimeBlink() {
        if (this.blinkController == null) return;
        this.blinkController.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefresh() {
        // The pending flag remains true only when the menu item does not exist yet.
        this.refreshPending = true;
        if (this.refreshMenuItem == null) return;
        MenuItemCompat.expandActionView(this.refreshMenuItem);
        this.refreshPending = false;
    }

    private void stopRefresh() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Syncs the controls with the service in one of three states: no service (disabled and reset),
     * service on this playlist (live values), or service on another list (the same reset as no
     * service).
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        if (this.audioService == null) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        if (this.isPlayingPlaylist()) {
            int time;
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                // The bar's max is the track duration, so progress and seek positions use the same
                // units the service returns.
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's title is used only when the view has not been found yet, no title
                // is known, or it shows no_track, so a title set by broadcast is not overwritten.
                if (this.trackTitleView == null || this.currentTitleText == null || this.currentTitleText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                time = this.audioService.getPosition();
                String text = "0:00";
                if (time != -1) {
                    this.seekBar.setProgress(time);
                    text = TimeFormatter.format(time);
                } else {
                    this.seekBar.setProgress(0);
                }
                this.setCurrentTime(text);
                time = this.audioService.getDuration();
                text = "0:00";
                if (time != -1) {
                    text = TimeFormatter.format(time);
                }
                this.setTotalTime(text);
                if (this.audioService.isPlaying()) {
                    // Starts the one-second updater; it keeps itself going only while isPlaying
                    // stays true.
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; isPlayingPlaylist is checked again because the
                    // service may have switched lists since the listener was set.
                    if (fromUser) {
                        if (Audio618785.this.audioService == null) return;
                        if (Audio618785.this.isPlayingPlaylist()) {
                            Audio618785.this.audioService.seekTo(progress);
                        }
                        Audio618785.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
        }
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.stopTimeBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    private void savePlaylistToFile() {
        // The playlist goes to the manager through its static setter and is written to
        // Audio618785_playlist.json; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.action.SAVE", null, this, Audio618785_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618785_playlist.json");
        Audio618785_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopTimeBlink() {
        if (this.blinkController == null) return;
        if (this.currentTimeView == null) return;
        // After stopping, the label is made visible because the blink could have ended on its
        // hidden phase.
        this.blinkController.stop();
        this.currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative row indices are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Audio618785.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Menu items use the action as group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and the row position as item id; onContextItemSelected reads both back.
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone item appears only on devices with a radio, matching the check in
        // setRingtone.
        if (this.ringtoneEnabled && this.hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio618785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 50 comes back from the write-settings screen. If writing is now allowed,
        // the stored request goes on to the storage permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundOrRequestPermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        switch (view.getId()) {
            default: {
                return;
            }
            // Play hands the service this playlist and starts it at the current index, or 0
            // without a playlist, with player type 0.
            case R.id.play: {
                if (this.audioService == null) return;
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int index = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX", index);
                intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio618785.buildEventName();
                this.getActivityTitleForAnalytics();
                return;
            }
            case R.id.pause: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.stop: {
                if (this.audioService == null) return;
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return;
            }
            case R.id.prev: {
                // While the service plays this list, prev and next go to it; otherwise only the
                // local cursor moves and the rows are redrawn.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            case R.id.next: {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            case R.id.indicator_shuffle: {
                // The toggle reads the current mode, stored preference first, and flips between
                // SEQUENTIAL and SHUFFLE with a toast.
                if (this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                return;
            }
            case R.id.indicator_repeat: 
        }
        // The repeat button falls through to here and cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
        // again, with a toast for each step.
        switch (this.getCurrentRepeatMode()) {
            default: {
                return;
            }
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: 
        }
        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Items with no id belong to other menus and go to the base class.
        if (itemId == -1) return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            if (this.playlist == null) return true;
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem == null) return true;
            // The item to inspect is stored before dialog 3 opens, because onPrepareDialog for
            // dialog 3 starts the fetch from this field.
            this.trackInfoItem = audioItem;
            this.showDialog(3);
            return true;
        }
        switch (groupId) {
            case 1: {
                if (!this.ringtoneEnabled) return true;
                // The write-settings step comes first: when it is already allowed the storage
                // permission step follows; otherwise the system settings screen is opened.
                if (this.canWriteSettings()) {
                    this.setSoundOrRequestPermission(1, itemId);
                    return true;
                }
                this.setSoundOrRequestWriteSettings(1, itemId);
                return true;
            }
            case 2: {
                if (!this.notificationEnabled) return true;
                if (this.canWriteSettings()) {
                    this.setSoundOrRequestPermission(2, itemId);
                    return true;
                }
                this.setSoundOrRequestWriteSettings(2, itemId);
                return true;
            }
            case 3: {
                if (!this.alarmEnabled) return true;
                if (this.canWriteSettings()) {
                    this.setSoundOrRequestPermission(3, itemId);
                    return true;
                }
                this.setSoundOrRequestWriteSettings(3, itemId);
                return true;
            }
            case 4: {
                if (!this.shareEnabled) return true;
                Intent intent = null;
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        String text = this.getNowPlayingText(audioItem);
                        // An item that yields no text shares "listening to" with the station name
                        // instead.
                        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId)) : text;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    this.startActivity(intent);
                }
                return true;
            }
            // Downloads a track and then plays it. Live streams and items that cannot be cached
            // are skipped. A PendingIntent for the service's PLAY action carries the track index,
            // playlist id, manager prefix, optional title and a second PendingIntent that reloads
            // the playlist file.
            case 11: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.trackType.isLiveStream()) return true;
                int requestCode = RequestCodes.next();
                Playlist playlist = this.playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.quaderio.kicauan_pleci_gacor.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_MANAGER_PREFIX", Audio618785_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TITLE", title);
                }
                Intent loadIntent = Audio618785_PlaylistManager.createLoadIntent(this, "Audio618785_playlist.json");
                // Each PendingIntent gets its own request code from RequestCodes.next, so the load
                // and play intents stay separate.
                playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // The bound cache service takes the request directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts it.
                if (this.audioCacheService != null) {
                    this.audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY_INTENT", pendingIntent);
                    this.startService(downloadIntent);
                }
                Audio618785.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Download only: the same checks as above, then AUTOPLAY false when going through an
            // intent.
            case 12: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (!audioItem.isCacheable()) return true;
                if (audioItem.trackType.isLiveStream()) return true;
                if (this.audioCacheService != null) {
                    this.audioCacheService.downloadCache(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY", false);
                this.startService(intent);
                return true;
            }
            // Cancel needs the bound cache service and does nothing without it.
            case 13: {
                if (this.playlist == null) return true;
                if (this.audioCacheService == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                this.audioCacheService.cancelDownload(audioItem.uri);
                return true;
            }
            case 14: 
            case 15: {
                this.playTrack(itemId);
                Audio618785.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the row is the current track of the playlist the
            // service is playing.
            case 16: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) return true;
                this.audioService.startPosition = 0;
                this.audioService.setKeepPosition(false);
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return true;
            }
            case 17: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) return true;
                this.audioService.startPosition = 0;
                this.audioService.setKeepPosition(false);
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                return true;
            }
            // Restart: the current row of the playing list seeks to 0 and has its cached progress
            // reset; any other row only has its cached progress reset, which needs the cache
            // service. The rows are redrawn only when something changed.
            case 18: {
                if (this.audioService == null) return true;
                if (this.playlist == null) return true;
                boolean changed = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (this.audioCacheService != null) {
                    this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist == null) return true;
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem == null) return true;
                if (this.audioCacheService != null) {
                    // Deletes the cached copy through the bound service, or through a DELETE
                    // intent when the service is not bound.
                    this.audioCacheService.deleteById(audioItem.uri);
                    return true;
                }
                Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", audioItem.uri);
                this.startService(intent);
                return true;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio618785_activity_title);
        // The player controls come from a ViewStub inflated here; if inflation returns null the
        // stub is hidden.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so music_controls can still be found in
            // onToolbarSwatchReady.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The track list lays out rows vertically with a fixed size; onCreate needs the
        // R.id.recycler view to exist.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }
        boolean forceReload = false;
        // After recreation the track info state, title text and refresh flags come back from the
        // bundle.
        if (bundle != null) {
            forceReload = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = forceReload;
            this.lastBadStreamUrl = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                // A restored fetch counts like an open dialog and forces a playlist reload with a
                // max age of 0.
                forceReload = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.currentTitleText = bundle.getString("StatusText");
            if (this.currentTitleText != null) {
                this.setTrackTitle(this.currentTitleText);
            }
            this.refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of the first track is off; only the "AutoPlayTrack" extra can ask for a start.
        this.playFirstOnConnect = false;
        // While the manager is already loading or expanding, no new request is sent; the playlist
        // arrives through PlaylistManagerReceiver.
        if (!Audio618785_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618785_track_types, R.array.Audio618785_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 when the info dialog was open or a fetch was restored,
                // otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                long maxAgeMillis = this.showingTrackInfo || forceReload ? 0L : DateUtils.DAY_IN_MILLIS;
                this.loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable list is built in place from the four resource arrays with the
                // stored shuffle and repeat modes and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio618785/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio618785_track_files, R.array.Audio618785_track_titles, R.array.Audio618785_track_descriptions, R.array.Audio618785_track_types);
                tracksBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getCurrentShuffleMode();
                tracksBuilder.repeatMode = this.getCurrentRepeatMode();
                tracksBuilder.ownerClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupRecyclerView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already read from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618785_track_types, R.array.Audio618785_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expand already running gets its spinner back.
            if (Audio618785_PlaylistManager.isExpanding(this)) {
                this.startRefresh();
            }
        }
        // Volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor for theme colors until onToolbarSwatchReady supplies real
        // ones.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            // Dialog 2 shows the track info. Its inflated view is kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState; both OK and cancel clear showingTrackInfo.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio618785.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio618785.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: 
        }
        // Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it stops the
        // task and removes the dialog, so the next showDialog(3) builds a fresh one and
        // onPrepareDialog starts a new fetch.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                if (Audio618785.this.loadTask == null) return;
                Audio618785.this.loadTask.cancel(true);
                Audio618785.this.loadTask = null;
                Audio618785.this.trackInfoItem = null;
                Audio618785.this.removeDialog(3);
            }
        });
        return progressDialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareInMenu the share item always shows as a toolbar icon; otherwise it is removed.
        if (this.shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only an expandable playlist keeps the refresh item, and a refresh requested earlier
        // starts now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callbacks find no task to report on.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.refresh: {
                // Saves the scroll position before a manual refresh so the rebuilt list can return
                // to it.
                this.saveScrollPosition();
                this.startExpandPlaylist();
                Audio618785.buildEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items fall through to the base class.
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) break;
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
            case R.id.share: {
                String text = "";
                // While the service has a track, its now-playing text and the item's web uri form
                // the share text. Otherwise the local current item is used, and with neither the
                // station name fills in.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0 ? this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                return true;
            }
            // The shuffle items apply the mode and then also reach the base class.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps the list position and player state when the screen leaves the
        // foreground.
        this.saveScrollPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default: {
                return;
            }
            case 2: {
                // Fills the dialog only while showingTrackInfo is set, so a dialog restored after
                // OK or cancel stays unchanged.
                if (!this.showingTrackInfo) return;
                if (this.trackInfoView == null) return;
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                // Each section's heading, divider line and text are shown together when its value
                // is non-empty and hidden together otherwise; the same pattern repeats for album,
                // year, statistics and description.
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the dialog content has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView == null) return;
                        scrollView.post(new Runnable(){

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio618785.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            }
            case 3: 
        }
        // Dialog 3 starts the fetch for trackInfoItem. With no item the dialog is removed in a
        // posted runnable, after this preparation returns.
        final AudioItem audioItem = this.trackInfoItem;
        if (audioItem == null) {
            if (this.handler == null) return;
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio618785.this.removeDialog(3);
                }
            });
            return;
        }
        // A live stream gets a metadata fetch unless its uri failed last time; in that case the
        // info dialog opens straight away with empty metadata.
        if (audioItem.trackType.isLiveStream()) {
            if (this.isDifferentFromLastBad(audioItem.uri)) {
                this.trackInfoItem = audioItem;
                MetadataFetchTask metadataFetchTask = new MetadataFetchTask(new StreamMetadataListener(){

                    @Override
                    public final void onFailure(String streamUrl) {
                        Audio618785.this.lastBadStreamUrl = streamUrl;
                        // The failure is recorded first; if the progress dialog was already
                        // cancelled (loadTask null), nothing else happens.
                        if (Audio618785.this.loadTask == null) {
                            return;
                        }
                        Audio618785.this.loadTask = null;
                        Audio618785.this.trackInfoItem = null;
                        Audio618785.this.handler.post(new Runnable(){

                            @Override
                            public final void run() {
                                Audio618785.this.removeDialog(3);
                                if (Audio618785.this.isFinishing()) {
                                    return;
                                }
                                // A null title view means onStop has run, so no toast is shown
                                // while the screen is stopped.
                                if (Audio618785.this.trackTitleView == null) {
                                    return;
                                }
                                Toast.makeText(Audio618785.this, Audio618785.this.getString(R.string.unable_to_get_stream_metadata), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public final void onLoad(StreamMetadata streamMetadata) {
                        Audio618785.this.showTrackInfo(audioItem, streamMetadata);
                    }
                });
                this.loadTask = metadataFetchTask;
                metadataFetchTask.execute(audioItem.uri);
                return;
            }
            this.showTrackInfo(audioItem, StreamMetadata.empty());
            return;
        }
        // Other items load their stream or asset through one shared listener, which turns the
        // result into metadata or an error toast.
        this.trackInfoItem = audioItem;
        StreamLoadListener streamLoadListener = new StreamLoadListener(){

            @Override
            public final void onFailure(final Type errorType) {
                Audio618785.this.loadTask = null;
                Audio618785.this.trackInfoItem = null;
                if (Audio618785.this.handler == null) return;
                Audio618785.this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        String message;
                        Audio618785.this.removeDialog(3);
                        // IO errors close the progress dialog without a message; parse and network
                        // errors get their own strings, and anything else gets the generic one.
                        if (Audio618785.this.isFinishing() || Audio618785.this.trackTitleView == null || errorType == Type.IO) {
                            return;
                        }
                        if (errorType == Type.PARSE) {
                            message = Audio618785.this.getString(R.string.unable_to_parse_playlist);
                        } else if (errorType == Type.NETWORK) {
                            message = Audio618785.this.getString(R.string.unable_to_load_stream);
                        } else {
                            message = Audio618785.this.getString(R.string.unable_to_load_audio_stream);
                        }
                        Toast.makeText(Audio618785.this, message, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public final void onLoad(OldStreamMetadata oldStreamMetadata) {
                Audio618785.this.loadTask = null;
                // An item with no uri just closes the progress dialog.
                if (audioItem.uri == null) {
                    Audio618785.this.trackInfoItem = null;
                    if (Audio618785.this.handler == null) return;
                    Audio618785.this.handler.post(new Runnable(){

                        @Override
                        public final void run() {
                            Audio618785.this.removeDialog(3);
                        }
                    });
                    return;
                }
                // A null result becomes empty metadata; otherwise the older metadata form is
                // converted before the dialog opens.
                StreamMetadata streamMetadata = oldStreamMetadata == null ? StreamMetadata.empty() : StreamUtils.toStreamMetadata(oldStreamMetadata);
                Audio618785.this.showTrackInfo(audioItem, streamMetadata);
            }
        };
        if (audioItem.isAsset()) {
            AssetLoadTask assetLoadTask = new AssetLoadTask(streamLoadListener);
            this.loadTask = assetLoadTask;
            try {
                String uri = audioItem.uri;
                // A restored fetch can run before the playlist is back; the default folder
                // serves until then.
                String folder = this.playlist != null ? this.playlist.audioFolder : Playlist.AUDIO_FOLDER;
                // The asset path joins folder and uri, so folder "audio" and uri "a.mp3" give
                // "audio/a.mp3"; an empty or null folder leaves the uri as it is.
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                // openFd throws IOException when the asset cannot be opened as a file descriptor,
                // which leads to the toast below.
                assetLoadTask.execute(this.getAssets().openFd(path));
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.loadTask = null;
                this.trackInfoItem = null;
                if (this.handler == null) return;
            }
            // Reached only from the catch: the progress dialog is closed and, if the screen is
            // still started, a toast names the track that failed.
            this.handler.post(new Runnable(){

                @Override
                public final void run() {
                    Audio618785.this.removeDialog(3);
                    if (Audio618785.this.isFinishing()) {
                        return;
                    }
                    if (Audio618785.this.trackTitleView == null) {
                        return;
                    }
                    Toast.makeText(Audio618785.this, Audio618785.this.getString(R.string.unable_to_load_file, audioItem.title), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Remote items are read by StreamLoadTask from their uri.
        StreamLoadTask streamLoadTask = new StreamLoadTask(streamLoadListener);
        this.loadTask = streamLoadTask;
        streamLoadTask.execute(audioItem.uri);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item for the current shuffle mode and, below, for the repeat mode, so
        // the menu matches the stored preferences each time it opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = this.getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                switch (this.getCurrentRepeatMode()) {
                    default: {
                        checkedId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF: {
                        checkedId = R.id.repeat_mode_off;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound codes from setSoundOrRequestPermission. A grant sets the
        // sound for the pending row; a denial or empty results (an interrupted prompt) does
        // nothing. The pending fields are cleared for every code.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length <= 0) break;
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) break;
                this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act here. A saved EXPANDED status starts a fresh expand, SAVED
        // reloads with a one-day max age, and other statuses do nothing.
        if (!this.playlistExpandable) return;
        AdManager.resetAdState();
        PlaylistStatus playlistStatus = Audio618785_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.startExpandPlaylist();
            return;
        }
        if (playlistStatus != PlaylistStatus.SAVED) return;
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with a retained instance; onPause resets it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // A fetch in progress is saved so onCreate can force a reload and dialog 3 can fetch
        // again.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadStreamUrl);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // saved and onCreate's default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.currentTitleText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type comes from PodcastPreferences on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent and player type 0 unless a bind is already under way or done;
        // onServiceConnected finishes the setup.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // A null receiver field means not registered; onStop unregisters and nulls each field so
        // the next onStart registers again.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Brings the controls in line with the service state as it is now, if the service is
        // already connected.
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio618785_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a bind is done or still pending, and resets both flags so onStart binds
        // again.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again after
        // restart; a null seekBar also ends the progress updater loop.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no color; otherwise the player controls take the toolbar color,
        // and the foreground color sets the accent.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaderio.kicauan_pleci_gacor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both swap in the manager's playlist, keep the current shuffle
            // and repeat choices, merge it into the service and refresh the list and icons.
            String action = intent.getAction();
            if ("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap: the service takes the new list only if it has none or
                // holds the old version of this playlist.
                boolean updateService = Audio618785.this.audioService != null && (Audio618785.this.audioService.getPlaylist() == null || Audio618785.this.audioService.getPlaylist().isSamePlaylist(Audio618785.this.playlist));
                // The modes are read before this.playlist is replaced, because
                // getCurrentRepeatMode and getCurrentShuffleMode can fall back to it.
                Playlist.RepeatMode repeatMode = Audio618785.this.getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio618785.this.getCurrentShuffleMode();
                Playlist playlist = Audio618785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio618785.this.playlist = playlist;
                    Audio618785.this.playlist.repeatMode = repeatMode;
                    Audio618785.this.playlist.shuffleMode = shuffleMode;
                    Audio618785.this.mergePlaylist(Audio618785.this.playlist);
                    Audio618785.this.setupRecyclerView();
                    Audio618785.this.updateShuffleIcon(Audio618785.this.getCurrentShuffleMode());
                    Audio618785.this.updateRepeatIcon(Audio618785.this.getCurrentRepeatMode());
                    // Only a loaded list is saved here; an expanded one was saved by the manager
                    // at the expand request's asking.
                    Audio618785.this.savePlaylistToFile();
                    if (updateService) {
                        Audio618785.this.audioService.setPlaylist(Audio618785.this.playlist);
                        Audio618785.this.audioService.startPosition = 0;
                    }
                    Audio618785.this.updatePlaybackUi();
                    // Matches onServiceConnected: a service paused on this list makes the time
                    // label blink.
                    if (Audio618785.this.audioService != null && Audio618785.this.isPlayingPlaylist() && Audio618785.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio618785.this.startTimeBlink();
                    }
                }
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                Audio618785.this.startExpandPlaylist();
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = Audio618785.this.audioService != null && (Audio618785.this.audioService.getPlaylist() == null || Audio618785.this.audioService.getPlaylist().isSamePlaylist(Audio618785.this.playlist));
                Playlist.RepeatMode repeatMode = Audio618785.this.getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio618785.this.getCurrentShuffleMode();
                Playlist playlist = Audio618785_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio618785.this.playlist = playlist;
                    Audio618785.this.playlist.repeatMode = repeatMode;
                    Audio618785.this.playlist.shuffleMode = shuffleMode;
                    Audio618785.this.mergePlaylist(Audio618785.this.playlist);
                    Audio618785.this.setupRecyclerView();
                    Audio618785.this.updateShuffleIcon(Audio618785.this.getCurrentShuffleMode());
                    Audio618785.this.updateRepeatIcon(Audio618785.this.getCurrentRepeatMode());
                    if (updateService) {
                        Audio618785.this.audioService.setPlaylist(Audio618785.this.playlist);
                        Audio618785.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio618785.this.stopRefresh();
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) return;
            if (!"com.quaderio.kicauan_pleci_gacor.Audio618785.PlaylistManager.broadcast.ERROR".equals(action)) return;
            String status = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.STATUS");
            if (status == null) return;
            // Only ERROR_EXPANDING stops the spinner; valueOf throws IllegalArgumentException for
            // a status name it does not know.
            switch (PlaylistStatus.valueOf(status)) {
                default: {
                    return;
                }
                case ERROR_EXPANDING: 
            }
            Audio618785.this.stopRefresh();
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist.
            if (!Audio618785.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.STATE");
                intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    default: {
                        break;
                    }
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time; Paused starts the blink; Playing runs a full UI refresh.
                    case Preparing: {
                        if (Audio618785.this.audioService != null) {
                            Audio618785.this.setTrackTitle(Audio618785.this.audioService.getNowPlayingText());
                        }
                        Audio618785.this.updatePlayPauseButtons(true);
                        Audio618785.this.stopTimeBlink();
                        if (Audio618785.this.seekBar != null) {
                            Audio618785.this.seekBar.setProgress(0);
                        }
                        Audio618785.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio618785.this.updatePlayPauseButtons(false);
                        Audio618785.this.startTimeBlink();
                        break;
                    }
                    case Playing: {
                        Audio618785.this.updatePlaybackUi();
                        Audio618785.this.updatePlayPauseButtons(true);
                        Audio618785.this.stopTimeBlink();
                        break;
                    }
                    // Stopped resets the time and blanks the title unless it already shows
                    // no_track.
                    case Stopped: {
                        Audio618785.this.resetPlaybackTime();
                        Audio618785.this.updatePlayPauseButtons(false);
                        Audio618785.this.stopTimeBlink();
                        if (Audio618785.this.currentTitleText != null && !Audio618785.this.currentTitleText.equals(Audio618785.this.getString(R.string.no_track))) {
                            Audio618785.this.setTrackTitle("");
                        }
                    }
                }
                // Each state change redraws the rows so their play state icons follow.
                RecyclerView.Adapter adapter = Audio618785.this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio618785.this.seekBar == null) return;
                // The seek position is in the same units as the bar's max, and a missing extra
                // counts as 0.
                int position = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.extra.SEEK_POSITION", 0);
                Audio618785.this.seekBar.setProgress(position);
                Audio618785.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and a real title is
                // shown, the incoming text is blanked so a stopped player shows no title.
                if (text != null && text.length() != 0) {
                    if (Audio618785.this.audioService != null && Audio618785.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio618785.this.currentTitleText != null && !Audio618785.this.currentTitleText.equals(Audio618785.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio618785.this.getString(R.string.no_track);
                }
                Audio618785.this.setTrackTitle(text);
                return;
            }
            if ("com.quaderio.kicauan_pleci_gacor.broadcast.TRACK_CHANGED".equals(action)) return;
            if (!"com.quaderio.kicauan_pleci_gacor.broadcast.ERROR".equals(action)) return;
            // An error message replaces the track title; a null message is ignored.
            String errorMessage = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.ERROR_MESSAGE");
            if (errorMessage == null) return;
            Audio618785.this.setTrackTitle(errorMessage);
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask
    extends AsyncTask {
        /**
         * Must be set before execute; every read in doInBackground goes through it.
         */
        Audio618785 activity;

        /**
         * With a connected service the loop fixes download flags, resumes queued downloads and
         * sets play states; without one only the download flags are fixed. Returns a Boolean that
         * is true if any item changed, and stops early once cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean canDownload = DeviceStatus.canDownload();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // For another playlist an empty item stands in for the current one, so no row
                    // matches.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        if (this.activity.audioCacheService.isItemCached(uri)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                            // A downloaded flag whose file is missing, or whose storage is
                            // unavailable, is cleared.
                            if (cacheItem.downloaded) {
                                if (!(storageAvailable && this.activity.isFileCached(cacheItem.fileName))) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setItemDownloaded(uri, true);
                                } else {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items restart their download when downloading is possible,
                            // except live streams and items that cannot be cached.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                    this.activity.audioCacheService.downloadCache(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // Only the current track of the playing list goes on: streaming gives
                        // STREAMING, playing from a file gives PLAYING and paused gives PAUSED;
                        // any other service state leaves it unchanged.
                        if (!samePlaylist || !isCurrent) continue;
                        CacheItem.CacheState playState;
                        if (this.activity.audioService.isPlaying()) {
                            if (this.activity.audioService.isStreaming()) {
                                playState = CacheItem.CacheState.STREAMING;
                            } else {
                                playState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!this.activity.audioService.isPaused()) continue;
                            playState = CacheItem.CacheState.PAUSED;
                        }
                        this.activity.audioCacheService.setItemState(uri, playState);
                        changed = true;
                    }
                } else {
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        String uri = audioItem.uri;
                        if (!this.activity.audioCacheService.isItemCached(uri)) continue;
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) continue;
                            this.activity.audioCacheService.setItemDownloaded(uri, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (storageAvailable && this.activity.isFileCached(cacheItem.fileName)) {
                                this.activity.audioCacheService.setItemDownloaded(uri, true);
                            } else {
                                this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (this.isCancelled()) return;
            if (!changed) return;
            if (this.activity.recyclerView == null) return;
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }

    }

}
