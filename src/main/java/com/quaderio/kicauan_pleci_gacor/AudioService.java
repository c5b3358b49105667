/*
 * Each play request picks a track in the current playlist, and playCurrent builds a new
 * MediaPlayer for it from an asset file descriptor or the URI and prepares it asynchronously.
 * onPrepared then seeks to startPosition if set and starts, and onCompletion advances through the
 * playlist or stops. State changes go through setState, which mirrors them into the playlist and
 * broadcasts them. A request naming a playlist the service does not hold parks its id and index
 * and fires the request's load intent. It goes ahead when a playlist manager hands that playlist
 * to onPlaylistLoaded or onPlaylistExpanded, which reach the running service through the static
 * instance on the main thread.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it for its state and start
 * it with the play, pause, stop, next and previous actions; it reports on the
 * LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playCurrent until onPrepared; Stopped also follows any failure to load.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String P = "com.quaderio.kicauan_pleci_gacor";
    static final String ACTION_START = P + ".audio.action.START";
    static final String ACTION_PLAY = P + ".audio.action.PLAY";
    static final String ACTION_PAUSE = P + ".audio.action.PAUSE";
    static final String ACTION_STOP = P + ".audio.action.STOP";
    static final String ACTION_NEXT = P + ".audio.action.NEXT";
    static final String ACTION_PREVIOUS = P + ".audio.action.PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = P + ".broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = P + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = P + ".broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = P + ".broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = P + ".broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = P + ".extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = P + ".extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = P + ".extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = P + ".extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = P + ".extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = P + ".extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = P + ".extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = P + ".extra.ERROR_MESSAGE";

    /**
     * Static so that the static offerPlaylist can change the service's fields on the main thread,
     * as onStartCommand does.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this service, so an
     * older instance's teardown cannot wipe a newer one.
     */
    private static AudioService instance;

    /** Where the next track starts, in milliseconds; used once, then reset. */
    public int startPosition;
    /**
     * When true, onPrepared leaves startPosition in place, so every later track also starts there.
     */
    private boolean keepPosition;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * True only between onPrepared and the next releasePlayer; seeking, position, duration and
     * resuming in place all wait for it.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;
    /** A play request that waits for its playlist from a playlist manager. */
    private String awaitedPlaylistId;
    /**
     * -1 when no request is waiting or the request gave no index; offerPlaylist then starts at
     * track 0.
     */
    private int awaitedTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or any action not tested below, does nothing. START_NOT_STICKY keeps the
        // system from restarting the service on its own after killing it.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When next or previous returns false, nothing else happens and the current track goes
            // on.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) playCurrent();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) playCurrent();
        }
        return START_NOT_STICKY;
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist "a" and asked for "b", the request is parked; asked for "a",
        // or with no id, the request goes on below.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // This playlist is not here yet: ask its manager to load it, and play once it arrives.
            awaitedPlaylistId = playlistId;
            awaitedTrackIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ex) {
                    broadcastError(ex.toString());
                }
            }
            return;
        }
        if (playlist == null) return;
        // A paused player resumes in place when the request names no track or the paused one; any
        // other index goes on below.
        if (state == PlaybackState.Paused && (index < 0 || playlist.isCurrentIndex(index))) {
            resume();
            return;
        }
        // A valid index jumps to that track; otherwise the current track is kept if valid, else
        // track 0 is chosen.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        playCurrent();
    }

    /** A playlist manager loaded a playlist; a play request waiting for it goes ahead. */
    public static void onPlaylistLoaded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    /** A playlist manager expanded a playlist; a play request waiting for it goes ahead. */
    public static void onPlaylistExpanded(Playlist playlist) {
        offerPlaylist(playlist);
    }

    private static void offerPlaylist(final Playlist playlist) {
        // A null or empty playlist is ignored, so a waiting request keeps waiting for a later
        // offer.
        if (playlist == null || playlist.size() == 0) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist the parked request asked for is taken, and the awaited fields
                // are cleared so that the request runs just once.
                if (service == null || !playlist.id.equals(service.awaitedPlaylistId)) {
                    return;
                }
                int index = service.awaitedTrackIndex;
                service.awaitedPlaylistId = null;
                service.awaitedTrackIndex = -1;
                service.setPlaylist(playlist);
                // An index out of range, including -1, falls back to the first track.
                playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
                service.playCurrent();
            }
        });
    }

    private void playCurrent() {
        AudioItem item = playlist == null ? null : playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before a new one is made, so callbacks from the old one no
        // longer match player.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.audioFolder;
                // Assets are looked up under the playlist's audio folder when it has one: folder
                // "audio" and uri "song.mp3" open "audio/song.mp3".
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                // The descriptor may be closed once setDataSource has returned, so
                // try-with-resources releases it straight away.
                try (AssetFileDescriptor descriptor = getAssets().openFd(path)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Listeners hear Preparing, the new track and its text before preparation starts;
            // onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcastNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.unable_to_load_file, item.uri));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Callbacks from a player that playCurrent has already replaced are ignored.
        if (mediaPlayer != player) return;
        prepared = true;
        // Example: startPosition 30000 starts the track 30 seconds in; it is then reset to 0
        // unless setKeepPosition(true) was called.
        if (startPosition > 0) player.seekTo(startPosition);
        if (!keepPosition) startPosition = 0;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != player) return;
        // TRACK_ENDED tells the playlist that the move comes from a finished track; when it gives
        // no next track, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.unable_to_load_file, item == null ? "" : item.uri));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would move on to the next track.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a pause during Preparing is ignored.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        // Without a prepared player, as after an error, the current track is loaded again through
        // playCurrent.
        if (player != null && prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playCurrent();
        }
    }

    private void stop() {
        releasePlayer();
        // The state broadcast goes out only on a real change, so repeated stops stay quiet.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    public void seekTo(int position) {
        // Seeks made before preparation ends are dropped without a broadcast.
        if (player != null && prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored so that the held playlist's playerState always matches this service's state.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These give screens the action strings to put into the intents they send to this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes a playlist; a different playlist stops the track of the old one. */
    public void setPlaylist(Playlist newPlaylist) {
        // isSamePlaylist decides: a different playlist stops the old track before the swap, while
        // the same playlist, or a first one, leaves playback going.
        if (newPlaylist != null && playlist != null && !newPlaylist.isSamePlaylist(playlist)) {
            stop();
        }
        playlist = newPlaylist;
        if (playlist != null) {
            // The playlist's repeat mode becomes the service's, and the playlist learns the
            // current state.
            repeatMode = playlist.repeatMode;
            playlist.playerState = state;
        }
    }

    /** Whether startPosition is kept for the tracks after the next one. */
    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    /** The position in the current track in milliseconds, or -1 when none is known. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1 when none is known. */
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing from the web rather than from a file of the app. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True only while playing, so a paused web track does not count as streaming.
        return isPlaying() && item != null && item.hasWebUri();
    }

    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped && getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null) return "";
        return item.title.length() > 0 ? item.title : item.uri;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Stored in both places so the mode survives while no playlist is held; getRepeatMode
        // prefers the playlist's own value.
        repeatMode = mode;
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? repeatMode : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, SEQUENTIAL is reported.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }
}
