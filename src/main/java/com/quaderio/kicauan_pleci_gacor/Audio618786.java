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

public class Audio618786 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" feature is
     * enabled.
     */
    private static AndromoActivity.FeatureChecker featureChecker = new AndromoActivity.FeatureChecker();
    /**
     * Background color taken from the toolbar swatch and painted behind the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set when the bind started in onStart connects and cleared in onDestroy; nearly every control
     * checks it for null and either does nothing or falls back to acting on the local playlist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When set, cache actions call this service directly; while it is null they send DOWNLOAD or
     * DELETE intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Used to register the three receivers in onStart and unregister them in onStop, so broadcasts
     * are only handled while the screen is started.
     */
    private LocalBroadcastManager localBroadcast;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog, written by setTrackInfoFromMetadata or the stream load
     * listener in onPrepareDialog and saved in onSaveInstanceState so dialog 2 can be rebuilt
     * after recreation; infoScrollY is the description's scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose details are being fetched while the progress dialog 3 is up; saved under
     * "GettingTrackInfo" so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * The fetch in flight for pendingItem; cancelled when dialog 3 is cancelled and in onDestroy.
     */
    LoadTask pendingTask;
    /**
     * Stream URL whose metadata fetch failed last; isNewStreamUrl compares against it so dialog 3
     * shows empty metadata for that URL without trying again. Volatile so a write from a listener
     * callback is visible to later reads on any thread.
     */
    volatile String lastBadStreamUrl;
    /**
     * True when the track arrays describe an expandable playlist managed by
     * Audio618786_PlaylistManager; it decides whether onStop saves the playlist file and onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts as soon as both the playlist and the service are available;
     * cleared after one use.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu, expanded while the playlist is being expanded; null
     * until onCreateOptionsMenu runs or when the menu drops it.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh action should be expanded once the menu exists; saved under
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh entry; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; both of the dialog's buttons clear it,
     * and onCreate uses it to pick the playlist's max age.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener cacheWatcher;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Stays -1 until onCreate picks the default station; the share actions use its name when a
     * track yields no text.
     */
    int stationId = -1;
    /**
     * A ringtone request parked across permission prompts: pendingRequestCode is 1, 2 or 3 for
     * ringtone, notification or alarm, and pendingTrackIndex the row; -1 in either means nothing
     * is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint for active controls; both colors start at the same value until applyThemeColors
     * replaces them.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators while their mode is off.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the connection callback; serviceStarting is set as soon as
     * bindService is called, so onStart does not bind a second time before the first connection
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gates for the context menu entries and their handlers; a false flag removes the entry and
     * makes the handler a no-op.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the blinking elapsed-time label while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * looper, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means
     * none, and it is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, the screen adopts the service's playlist object when the service already holds
     * the same list, so both see the same current index and order; when the service holds no
     * tracks, it gets this screen's playlist instead, and a service busy with a different list is
     * left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service rather than the service itself, so
            // audioService can still be null here and is checked before use below.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs at once so the seek bar, labels and buttons match whatever the service was
            // doing before this screen bound.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist means the service has nothing loaded, so this
                // screen's list is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's own object means index moves made by the service
                        // show up directly in this screen's list.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepPosition(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepPosition(false);
                }

                // An explicit track from the launching intent wins over the generic
                // autoPlayPending request; both are cleared so auto-play happens at most once per
                // launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Run after the playlist exchange so the icons reflect the modes now in effect.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the playback connection: the service is reached through the
            // binder's reference.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at the shared "audio_cache.dat" file and merges this
            // screen's own cache file into it.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio618786_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheWatcher = null;
        }
    };

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTime, so it may not exist yet when the
            // blinker fires.
            if (currentTimeView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    // INVISIBLE keeps the label's space so the layout does not jump while
                    // blinking.
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // Flipping after applying means each tick shows the opposite of the previous one.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position once a second; it reschedules itself only while the service
     * reports isPlaying, so a pause ends the loop without removing the callback.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows
                    // "0:00" and the seek bar gets -1, which a SeekBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio618786.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Lowercases the activity type and appends "_event", giving "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager's ringtone, notification and alarm types to their labels. Any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        int labelRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    labelRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    labelRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            labelRes = R.string.alarm_sound;
        }
        return getString(labelRes);
    }

    /**
     * A color of -1 means none was supplied: the accent then comes from the foreground color of
     * the theme named by the toolbar_theme attribute, and keeps its previous value when that
     * attribute is unset. For example a supplied color C makes play, pause, prev, next, title and
     * both time labels C, while shuffle and repeat get the theme's secondary foreground derived
     * from C.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, themeRef));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }

        // The inactive color defaults to the accent, so without a toolbar theme the shuffle and
        // repeat indicators look the same as the other controls.
        this.inactiveColor = this.accentColor;
        int themeRef = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryForegroundColor(ThemeUtils.wrapTheme(this, themeRef), this.accentColor);
        }

        // Each control is looked up by ID and skipped when the current layout does not contain it.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in the inactive tint; updateShuffleIcon and updateRepeatIcon switch
        // them to the accent when a mode is on.
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Runtime write-settings grants exist from API 23 (M); on older versions the check always
     * passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the "listening to" share text. For example, title "Song" with album "A", no artist
     * and year "2001" gives "Song (A, 2001)". A remote item also gets its URL appended after a
     * space. An item with no title falls back to its URL alone, and one with neither gives "".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // For a remote item the URL follows the title after a space, e.g. "Song (A, 2001)"
                // with URL U gives "Song (A, 2001) U".
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Empty text is returned as-is rather than wrapped in listening_to, so callers can test
        // length 0 and fall back to the station name.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean isNewStreamUrl(String url) {
        // False for a null URL and for the one that failed last, which makes dialog 3 skip the
        // network fetch for a known-bad stream.
        return url != null && !url.equals(this.lastBadStreamUrl);
    }

    /**
     * PHONE_TYPE_NONE means a device with no voice radio. A missing TelephonyManager
     * counts as having a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when the service is bound, this screen has a playlist, and isSamePlaylist matches
     * it against the service's; buttons and receivers use it to avoid acting on playback started
     * from elsewhere.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private Playlist.RepeatMode savedRepeatMode() {
        // Returns the stored name, or OFF when none is stored, so the playlist and service
        // fallbacks in currentRepeatMode apply only when preferences are unavailable. Enum.valueOf
        // throws IllegalArgumentException for a stored string that names no RepeatMode constant.
        SharedPreferences preferences = this.getAppPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        // Same scheme as savedRepeatMode, with SEQUENTIAL as the stored default under the
        // "PLAYLIST_MODE" key.
        SharedPreferences preferences = this.getAppPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void setCurrentTime(String text) {
        // The view reference is cached after the first lookup; onStop does not clear this one.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the icon and stores it
     * under "REPEAT_MODE", which currentRepeatMode reads first, so the choice outlives this
     * screen. commit writes synchronously before returning. A null or empty message skips the
     * toast, which the options menu relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Hands the item to SetRingtoneService after the checks: storage must be mounted, a playlist
     * must exist, the index must be valid, and the track must not be a live stream. A plain
     * ringtone (TYPE_RINGTONE) also needs a device with a phone.
     */
    private void setRingtoneOfType(int index, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item;
            // An out-of-range index yields a null item and is reported the same way as a missing
            // one.
            if (this.playlist.isValidIndex(index)) {
                item = this.playlist.getItem(index);
            } else {
                item = null;
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!this.isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // SetRingtoneService receives the item, the playlist's audio folder and the
                    // RingtoneManager type and does the copying and registration in the
                    // background.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                    intent.putExtra("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                }
            }
        }
    }

    /**
     * The local playlist is reshuffled first; the service's playlist is reshuffled only when its
     * order differs from the local one, so a service already sharing that order (such as the same
     * object adopted in onServiceConnected) is not shuffled a second time. The mode is then stored
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Without a local playlist there is nothing to compare with, so the service's list is
            // shuffled on its own.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(mode);
        SharedPreferences preferences = this.getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated before the view lookup, so saved state and later no_track
        // comparisons follow the latest text even when no title view exists.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; back
        // or outside touch calls cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text; the real message is set just below, for this call
                // and every later one.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * With real metadata the dialog title gains the stream's current title after a blank line,
     * e.g. title "Radio" with stream title "Song" gives "Radio", two line separators, then "Song";
     * a blank stream title leaves "Radio" alone. The server block lists online state, current and
     * unique listeners, peak, max and bitrate, one per line. Artist, album and year are cleared on
     * every path here.
     */
    private void setTrackInfoFromMetadata(AudioItem item, StreamMetadata metadata) {
        String shoutcastText;
        // StreamMetadata.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            this.infoTitle = metadata.getStreamTitle().length() > 0
                    ? item.title + separator + separator + metadata.getStreamTitle() : item.title;
            // A status of 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        } else {
            this.infoTitle = item.title;
            shoutcastText = "";
        }
        this.infoShoutcast = shoutcastText;
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = item.description;
    }

    /**
     * Called from the metadata listener when a fetch ends; it clears the in-flight fetch, then
     * posts to the main-thread handler the swap from progress dialog 3 to info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed dialog instead of only dismissing it, so
                    // dialog 3 is built fresh the next time it is shown.
                    Audio618786.this.removeDialog(3);
                    Audio618786.this.setTrackInfoFromMetadata(item, metadata);
                    // New info opens scrolled to the top, so a stale saved offset is not reused.
                    Audio618786.this.infoScrollY = 0;
                    Audio618786.this.showingTrackInfo = true;
                    Audio618786.this.showDialog(2);
                    Audio618786.this.isNewStreamUrl(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the system write-settings screen in
        // requestWriteSettings. On return, the ringtone request that was parked in
        // pendingRequestCode and pendingTrackIndex resumes only if the grant now holds.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.handleStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Parks the request first so the dialog callbacks and onRequestPermissionsResult can finish
     * it. Without WRITE_EXTERNAL_STORAGE it asks for the permission, showing the confirm dialog
     * first when the system advises a rationale; with the permission it sets the sound right away
     * and clears the parked request.
     */
    private void handleStoragePermission(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any button but the positive one drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio618786.this.pendingRequestCode = -1;
                                Audio618786.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio618786.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio618786.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio618786.this.pendingRequestCode = -1;
                                Audio618786.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio618786.this.pendingRequestCode = -1;
                        Audio618786.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The sound-type code doubles as the permission request code, which is how
            // onRequestPermissionsResult knows which type to set.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types.
        switch (requestCode) {
            case 1: {
                this.setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                break;
        }

        // Cleared after a direct set so a later onActivityResult cannot replay it.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On OK it opens the system write-settings page for this package under request code 50, and
     * onActivityResult resumes through handleStoragePermission if the grant now holds; any other
     * outcome drops the parked request.
     */
    private void requestWriteSettings(int requestCode, int index) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio618786.this.pendingRequestCode = -1;
                        Audio618786.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.quaderio.kicauan_pleci_gacor"));
                        Audio618786.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio618786.this.pendingRequestCode = -1;
                        Audio618786.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio618786.this.pendingRequestCode = -1;
                Audio618786.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Handles the music control buttons; play, pause and stop go through the service's own
     * intents, while prev and next only touch the local playlist when the service is busy with
     * another list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // The service is given this playlist on every play press, starting at the
                        // playlist's current index, or at 0 when there is no playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        // Player type 0 is the value this screen sends with every PLAY and START
                        // intent.
                        intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        analyticsEventName();
                        this.getActivityTitleForAnalytics();
                    }

                    return;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }

                    return;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }

                    return;
                }
                case R.id.prev: {
                    // When the service plays this list it moves to the previous track itself;
                    // otherwise only the local current index moves and the rows redraw, without
                    // starting playback.
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes, showing the new state in a toast.
                    if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }

                    return;
                }
                case R.id.indicator_repeat: {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                    // for each step.
                    Playlist.RepeatMode mode = this.currentRepeatMode();
                    switch (mode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            return;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default:
                            break;
                    }

                    return;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio618786_activity_title);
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

    /**
     * The parent screen is reachable only while the "material" feature is enabled.
     */
    @Override
    protected boolean isParentReachable() {
        return featureChecker.isEnabled(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Context menu actions for a track row; the item ID carries the row position, and -1 marks an
     * item that does not belong to a row, which goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // The group IDs match those added in onCreateContextMenu and elsewhere in the list rows,
        // and the item ID carries the track position. 1, 2 and 3 set sounds, 4 shares, 6 shows
        // info, 11 to 19 drive cache and playback.
        switch (groupId) {
            // Without a write-settings grant the user is sent to the system page first; the
            // storage check follows when that page returns in onActivityResult.
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // A track that describes to empty text is shared as "listening to" the station name
            // instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            String text = this.describeTrack(selected);
                            String shareText = text.length() == 0
                                    ? this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId)) : text;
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
                }
                return true;
            }
            // Storing the item and showing dialog 3 is enough: onPrepareDialog for id 3 starts the
            // fetch for pendingItem.
            case 6: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.pendingItem = selected;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Builds a PLAY intent for this row and playlist, plus a PendingIntent that reloads
            // the saved playlist file, and hands both to the cache so the track starts once its
            // download completes.
            case 11: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code because with flags 0 a
                        // matching existing PendingIntent would be returned with its old extras,
                        // such as another row's TRACK_INDEX.
                        int requestCode = RequestCodes.next();
                        Playlist current = this.playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.quaderio.kicauan_pleci_gacor.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_ID", current.id);
                        }

                        playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio618786_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio618786_PlaylistManager.createLoadIntent(this, "Audio618786_playlist.json");
                        playIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service takes the request directly; otherwise the same
                            // URI and autoplay intent travel in a DOWNLOAD intent that starts
                            // AudioCacheService.
                            if (this.cacheService != null) {
                                this.cacheService.requestDownload(selected.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Plain download without autoplay; live streams and items that are not cacheable are
            // skipped.
            case 12: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null && selected.isCacheable() && !selected.trackType.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                        } else {
                            this.cacheService.downloadCache(selected.uri);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs the bound cache service; while unbound the action does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        this.cacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            // Both groups start playback of the row.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 16: {
                // Pause acts only when this row is the current track of the playlist the service
                // is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setKeepPosition(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets the row's saved progress to 0. For the service's current track it also seeks
            // playback to 0; for other rows only the cache's stored progress changes, and the list
            // redraws only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setKeepPosition(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Removes the cached file for the row, directly when the cache service is bound or
            // through a DELETE intent otherwise.
            case 19: {
                if (this.playlist != null) {
                    AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.quaderio.kicauan_pleci_gacor.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.FROM_URI", selected.uri);
                            this.startService(deleteIntent);
                        } else {
                            this.cacheService.deleteById(selected.uri);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Inflates the controls, wires the buttons, restores saved dialog and menu state, reads the
     * auto-play extra, and chooses how the playlist is obtained; the service bind itself happens
     * later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcast = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio618786_activity_title);

        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the ID from its own layout.
            stub.setInflatedId(View.NO_ID);
            // A null inflation result hides the stub so no empty space is left.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // stationId is only replaced while still at its initial -1.
        if (this.stationId == -1) {
            this.stationId = StationNames.getDefaultStationId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still running when the activity was destroyed also counts as restoring track
            // info, which makes the playlist load below use a max age of 0.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }

            this.infoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.infoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.infoYear = savedInstanceState.getString("TrackInfoYear");
            this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.infoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so it does not flash back to the default before the
            // service reports.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play row is consumed by refreshTrackList or onServiceConnected, whichever
            // first sees both the playlist and the service.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // When the manager is idle the playlist source is chosen here: an expandable list is
        // loaded from its saved file, otherwise the list is built at once from the resource arrays
        // with the stored shuffle and repeat modes. When the manager is busy, its broadcast will
        // deliver the playlist instead.
        if (!Audio618786_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio618786_track_types, R.array.Audio618786_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A saved playlist up to a day old is used. When a track info dialog is being
                // restored, the max age is 0 instead.
                this.loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio618786/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio618786_track_files,
                        R.array.Audio618786_track_titles, R.array.Audio618786_track_descriptions,
                        R.array.Audio618786_track_types);
                resourceBuilder.kind = Playlist.PlaylistKind.AUTOMATIC;
                resourceBuilder.shuffleMode = this.currentShuffleMode();
                resourceBuilder.repeatMode = this.currentRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshTrackList();
            }
        } else {
            // On a fresh start there is no saved state to restore these flags from, so they are
            // computed from the arrays.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio618786_track_types, R.array.Audio618786_track_files);
            }

            // The refresh action is expanded only while the manager is expanding, not while it is
            // merely loading.
            if (Audio618786_PlaylistManager.isExpanding(this)) {
                this.showRefreshItem();
            }
        }

        // The volume keys control media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 requests theme-derived colors; onToolbarSwatchReady may replace them later with the
        // swatch's foreground color.
        this.applyThemeColors(-1);
    }

    /**
     * Id 2 builds the track info dialog around a freshly inflated layout kept in trackInfoView; id
     * 3 is an indeterminate progress dialog shown while details load. Their contents and the fetch
     * itself are set up in onPrepareDialog, which runs before each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both the OK button and cancelling clear the flag, so a closed dialog is
                        // not restored after recreation.
                        Audio618786.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio618786.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the wait interrupts the fetch and removes dialog 3 so it is
                        // rebuilt next time; with no fetch in flight nothing is done.
                        if (Audio618786.this.pendingTask != null) {
                            Audio618786.this.pendingTask.cancel(true);
                            Audio618786.this.pendingTask = null;
                            Audio618786.this.pendingItem = null;
                            Audio618786.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share action is pinned to the toolbar when sharing is enabled and removed otherwise; the
     * refresh action exists only when needRefreshAction is set, and a refresh requested before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The inflater is passed on so the base class can add its own items to the same menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the track info fetch so its listener does not touch a destroyed activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Scroll position is saved first so the rebuilt list can return to it after the
            // expansion.
            case R.id.refresh: {
                this.saveScrollPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat menu entries are handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // Prefers the service's now-playing text plus the current item's web URL, e.g. "Song"
            // with URL U gives listening_to("Song") followed by a space and U; a no_track title
            // contributes nothing. Without a current service track it describes the screen's
            // current item, and empty text falls back to the station name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeTrack(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, StationNames.getStationName(this, this.stationId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries report false, so the base class also receives the selection.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position survives both leaving the screen and the refresh
        // flow.
        this.saveScrollPosition();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, server info, description) is shown with its
     * heading and divider only when its text is non-empty and hidden with GONE otherwise; an empty
     * title shows track_has_no_title. For dialog 3 it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the new text is laid out, so scrolling to
                            // infoScrollY can reach beyond the first screenful.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio618786.this.infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream gets server metadata. A failed URL is remembered in lastBadStreamUrl and
            // later shown with empty metadata without retrying.
            final AudioItem requested = this.pendingItem;
            if (requested != null) {
                if (requested.trackType.isLiveStream()) {
                    if (this.isNewStreamUrl(requested.uri)) {
                        this.pendingItem = requested;
                        StreamMetadataListener listener = new StreamMetadataListener() {
                            @Override
                            public void onLoad(StreamMetadata metadata) {
                                Audio618786.this.showTrackInfo(requested, metadata);
                            }

                            @Override
                            public void onFailure(String streamUrl) {
                                Audio618786.this.lastBadStreamUrl = requested.uri;
                                Audio618786.this.showTrackInfo(requested, StreamMetadata.empty());
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        this.pendingTask = task;
                        task.execute(requested.uri);
                        return;
                    }
                    this.showTrackInfo(requested, StreamMetadata.empty());
                    return;
                }

                // Other items get artist, album and year from the audio file itself: AssetLoadTask
                // reads bundled assets and StreamLoadTask reads a URI.
                this.pendingItem = requested;
                StreamLoadListener listener = new StreamLoadListener() {
                    @Override
                    public void onFailure(Type errorType) {
                        Audio618786.this.pendingTask = null;
                        Audio618786.this.pendingItem = null;
                        if (Audio618786.this.handler != null) {
                            Audio618786.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio618786.this.removeDialog(3);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLoad(OldStreamMetadata info) {
                        // The fields are filled before posting, so the info dialog's
                        // onPrepareDialog finds them when it runs.
                        Audio618786.this.pendingTask = null;
                        Audio618786.this.pendingItem = null;
                        Audio618786.this.infoTitle = requested.title;
                        Audio618786.this.infoArtist = info.artist;
                        Audio618786.this.infoAlbum = info.album;
                        Audio618786.this.infoYear = info.year;
                        Audio618786.this.infoShoutcast = "";
                        Audio618786.this.infoDescription = requested.description;
                        Audio618786.this.infoScrollY = 0;
                        if (Audio618786.this.handler != null) {
                            Audio618786.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio618786.this.removeDialog(3);
                                    Audio618786.this.showingTrackInfo = true;
                                    Audio618786.this.showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (requested.isAsset()) {
                    AssetLoadTask task = new AssetLoadTask(listener);
                    this.pendingTask = task;
                    try {
                        String url = requested.uri;
                        // A restored fetch can run before the playlist is back; the default folder
                        // serves until then.
                        String folder = this.playlist != null ? this.playlist.audioFolder : Playlist.AUDIO_FOLDER;
                        // For example folder "audio" and item "a.mp3" open "audio/a.mp3"; a null
                        // or empty folder opens the item path as given.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(this.getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio618786.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamLoadTask task = new StreamLoadTask(listener);
                this.pendingTask = task;
                task.execute(requested.uri);
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is closed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio618786.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes, so the menu
     * reflects changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.currentRepeatMode();
                // OFF, and any mode not listed below, checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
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
        switch (requestCode) {
            case 1: {
                // The sound type for each code matches handleStoragePermission; an empty
                // grantResults means the request was interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtoneOfType(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The parked request is cleared after any result, including codes passed on to the base
        // class.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On returning to an expandable playlist, EXPANDED status starts a new expansion and SAVED
     * reloads the saved file with a one-day max age; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio618786_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate; the scroll offset is read live from the dialog's
     * scroll view only while the info dialog is showing, otherwise the previous offset is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.infoTitle);
        outState.putString("TrackInfoAlbum", this.infoAlbum);
        outState.putString("TrackInfoArtist", this.infoArtist);
        outState.putString("TrackInfoYear", this.infoYear);
        outState.putString("TrackInfoShoutcast", this.infoShoutcast);
        outState.putString("TrackInfoDescription", this.infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service once, registers each receiver only if it is not registered already, and
     * refreshes the controls from whatever the service reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting guards against a second bind before the first connection arrives.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // BIND_AUTO_CREATE creates the service if it is not running, so the bind works even
            // before anything has played.
            Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.broadcast.STATE_CHANGED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.POSITION_CHANGED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.TRACK_CHANGED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcast.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcast.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcast.registerReceiver(this.playlistReceiver, filter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding, which would
        // write the file anyway.
        if (this.playlistExpandable && !Audio618786_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds also when only serviceStarting is set, because bindService was already called
        // and the connection must be released.
        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcast.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped so refreshPlaybackUi and setTrackTitle look them up again and
        // the title is refreshed from the service on the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background of -1 leaves the controls bar as it was; the foreground goes to
     * applyThemeColors, where -1 again means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The local current index is set first, so the row is highlighted even when the service is not
     * bound. Playback starts only when the adapter has an item at that index and the service is
     * bound; the service then gets this playlist and a PLAY intent carrying the index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setKeepPosition(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quaderio.kicauan_pleci_gacor.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the view reference makes refreshPlaybackUi replace the title with the
            // service's now-playing text.
            this.trackTitleView = null;
            // When only starting, the same intent is used to bind; the connection callback then
            // refreshes the controls.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Leaves a playlist carrying only this screen's id, kind, modes and owner as the manager's
     * last playlist, then asks the manager to expand the four track arrays and save the result to
     * "Audio618786_playlist.json"; the outcome arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio618786_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio618786/playlist_1";
        builder.kind = Playlist.PlaylistKind.AUTOMATIC;
        builder.shuffleMode = this.currentShuffleMode();
        builder.repeatMode = this.currentRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio618786_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILES_RES_ID", R.array.Audio618786_track_files);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio618786_track_titles);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio618786_track_descriptions);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio618786_track_types);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618786_playlist.json");
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    private SharedPreferences getAppPreferences() {
        // Holds the REPEAT_MODE and PLAYLIST_MODE choices; the list scroll position lives in the
        // activity's own preferences instead.
        return this.getSharedPreferences("com.quaderio.kicauan_pleci_gacor.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the stored preference, then the local playlist, then the service, then
     * OFF. Because savedRepeatMode returns OFF when nothing is stored, the later sources matter
     * only when preferences cannot be opened.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = this.savedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = this.savedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * starts an expansion; a max age of 0 is passed as given.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.LOAD", null, this,
                Audio618786_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618786_playlist.json");
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    private boolean cachedFileExists(String key) {
        // False for an unbound cache service or a null or empty key, without touching the file
        // system.
        return this.cacheService != null && key != null && key.length() > 0
                && new File(this.cacheService.getItemPath(key)).exists();
    }

    // Carries the current track and state over from the service's playlist to a freshly loaded one.
    private void syncServicePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.refresh();
                // When the service's list is not equivalent to the screen's, it must still be the
                // same list for the sync to go on. The service list's current index is used if its
                // item matches the service's current item; otherwise the current item is looked up
                // in the loaded list by item and then by URI. For example, a service list at index
                // 4 whose item matches gives the loaded list index 4.
                if (!current.isEquivalent(this.playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the new list's rows show playing or paused.
                loaded.playerState = this.audioService.getState();
            }
            // The service always gets the loaded list here when both are present, replacing the
            // list it was playing from.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * When the service plays this list, the seek bar is enabled and sized to the track's duration,
     * the labels show position and total, polling starts if playing, and a seek listener is
     * installed. Otherwise the seek bar is disabled, the labels show "0:00", the title shows
     * no_track, blinking stops and the rows redraw.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) {
            return;
        }

        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            this.seekBar.setEnabled(true);
            if (this.audioService.hasCurrentTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is replaced only when its view was dropped, nothing was recorded or it
                // reads no_track, so an error message set by the receiver is kept.
                if (this.trackTitleView == null || this.statusText == null
                        || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String positionText;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    positionText = "0:00";
                }

                this.setCurrentTime(positionText);
                int duration = this.audioService.getDuration();
                // A duration of -1 means unknown and shows as "0:00".
                this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // Programmatic setProgress calls also reach this listener; only user drags
                    // seek the service, and only while it plays this list.
                    if (fromUser && Audio618786.this.audioService != null) {
                        if (Audio618786.this.isPlayingThisPlaylist()) {
                            Audio618786.this.audioService.seekTo(progress);
                        }

                        Audio618786.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {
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
        this.stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then runs any pending auto-play once both the playlist and the
     * service exist.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_audio618786));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // && binds tighter than ||. Auto-play happens when the service is stopped, or when
                // it is paused on a different list.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(this.autoPlayTrack);
                }

                // Cleared even when the service was busy, so a launch request is tried only once.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameList) {
                    this.playTrackAt(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        // getPreferences is private to this activity; without a saved value the list scrolls to
        // row 0.
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.action.SAVE", null, this,
                Audio618786_PlaylistManager.class);
        intent.putExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.FILENAME", "Audio618786_playlist.json");
        Audio618786_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(intent);
    }

    private void saveScrollPosition() {
        if (this.layoutManager == null) {
            return;
        }

        // -1 means no row is completely visible, which is stored as 0.
        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == -1) {
            position = 0;
        }

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", position);
        if (this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        // The seek bar may be absent from the layout; the label is reset either way.
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * With the menu already built the refresh action is expanded now; otherwise refreshInProgress
     * asks onCreateOptionsMenu to do it.
     */
    private void showRefreshItem() {
        boolean pending;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        this.refreshInProgress = pending;
    }

    void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshInProgress = false;
    }

    private void startTitleBlink() {
        // Paired with stopTitleBlink; callers start it when the service is paused on this list.
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    private void stopTitleBlink() {
        // Restoring VISIBLE ensures the label does not stay hidden if blinking stopped during an
        // off phase.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.currentShuffleMode());
        this.updateRepeatIcon(this.currentRepeatMode());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing and the service holds this list, so exactly
        // one of the two buttons is visible when both exist.
        boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive tint; SHUFFLE keeps the current
     * drawable and tints it with the accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int color;
        switch (mode) {
            case SEQUENTIAL: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case SHUFFLE: {
                color = this.accentColor;
                break;
            }
            default: {
                button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint, ONE_TRACK the single-track
     * drawable in the accent, and ALL_TRACKS the plain drawable in the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.inactiveColor;
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.accentColor;
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = this.accentColor;
                break;
            }
            default: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        // Menu entries are added only for a valid row; each entry's group ID names the action and
        // its item ID is the row position, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone, matching the check in
            // setRingtoneOfType.
            if (ringtoneAllowed && isPhoneAvailable()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quaderio.kicauan_pleci_gacor.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quaderio.kicauan_pleci_gacor.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's replies. A loaded or expanded playlist replaces the
     * screen's, keeps the current shuffle and repeat modes, is synced into the service and
     * redrawn; a missing saved file starts an expansion; an expansion error collapses the refresh
     * action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean attachToService = true;
            if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The attach decision is made against the screen's previous playlist, before it is
                // replaced, so a service playing some other screen's list is not taken over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist lastPlaylist = Audio618786_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The adopted playlist, with its modes and synced index, is written back
                    // through the manager.
                    savePlaylistFile();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }

            if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist lastPlaylist = Audio618786_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    playlist = lastPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
                return;
            }

            // A PLAYLIST_SAVED reply needs no action; only ERROR reaches the status check.
            if (!"com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quaderio.kicauan_pleci_gacor.Audio618786.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING changes the screen, by collapsing the refresh action;
                    // other error statuses are ignored.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's broadcasts into control updates, ignoring all of them while the service
     * holds another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.quaderio.kicauan_pleci_gacor.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.STATE");
                intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and a zeroed position while the
                    // track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // A stop clears the title unless it already shows no_track.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // The full refresh also restarts the once-a-second position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing or paused marker
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.quaderio.kicauan_pleci_gacor.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.quaderio.kicauan_pleci_gacor.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.quaderio.kicauan_pleci_gacor.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track; new text that arrives while the service is
                // stopped and the title has been cleared is blanked instead of shown.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // TRACK_CHANGED needs no action here; an ERROR shows its message in the title line.
            if (!"com.quaderio.kicauan_pleci_gacor.broadcast.TRACK_CHANGED".equals(action)
                    && "com.quaderio.kicauan_pleci_gacor.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.quaderio.kicauan_pleci_gacor.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's per-item states with the files on disk and the current playback.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through it.
         */
        Audio618786 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if (playlist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = DeviceStatus.canDownload();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // isCurrentItem is only used together with isCurrentPlaylist, so the empty
                    // item used for another list never decides anything.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // For an item the cache knows as downloaded, a set downloaded flag is
                            // cleared when caching is off or its file is gone; a clear flag with
                            // DOWNLOADED state is set again when the file exists, or reset to NONE
                            // when it does not.
                            if (this.activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading when the device may download now;
                                // a PLAYING or STREAMING mark left on any item that is not
                                // currently playing becomes STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        this.activity.cacheService.downloadCache(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped service leaves its state
                            // unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the downloaded flags are reconciled with the
                    // files, using the same rules as above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemDownloaded(url, true);
                                    } else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when the task was not cancelled and at least one cache entry
            // changed.
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
