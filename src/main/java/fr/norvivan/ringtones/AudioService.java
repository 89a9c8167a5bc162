/*
 * Keeps one MediaPlayer and one Playlist, and drives them from start-command actions, MediaPlayer
 * callbacks and playlist managers. Every state change goes through setState, which copies the
 * state onto the playlist and broadcasts it. play, stop and fail release the old player first. A
 * PLAY for a playlist the service does not hold is parked in pendingPlaylistId and pendingIndex
 * while a PendingIntent asks for the playlist to be loaded. The manager then calls the static
 * onPlaylistLoaded or onPlaylistExpanded from its own thread, which reaches the running service
 * through instance and posts to its main-thread handler before touching any state.
 */
package fr.norvivan.ringtones;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Audio player service. Activities bind to it (action START) and start it with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions; it plays the tracks of its playlist with a MediaPlayer and
 * reports through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "fr.norvivan.ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "fr.norvivan.ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "fr.norvivan.ringtones.audio.action.STOP";
    private static final String ACTION_NEXT = "fr.norvivan.ringtones.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "fr.norvivan.ringtones.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "fr.norvivan.ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "fr.norvivan.ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "fr.norvivan.ringtones.extra.PLAYLIST_LOAD_INTENT";

    // The running service, which the playlist managers hand a loaded playlist to
    private static volatile AudioService instance;

    // Position (ms) where the next prepared track starts; reset after use unless keepPosition
    public int resumePosition;
    /**
     * When true, resumePosition survives onPrepared, so every later prepared track also seeks to
     * it.
     */
    private boolean keepPosition;

    private Playlist playlist;
    // The track in the player; null when stopped
    private AudioItem item;
    private MediaPlayer player;
    /**
     * Copied into playlist.playerState by setState.
     */
    private PlayerState state = PlayerState.Stopped;

    // Playlist asked from its manager by a PLAY intent, and the track to play once it arrives
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is set.
     */
    private int pendingIndex;

    /**
     * Created in onCreate on the main thread; handOver posts to it, so hand-overs run on the same
     * thread as the other entry points.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    private final PlayerListener listener = new PlayerListener();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set after handler, so handOver never reaches a service whose handler is still null.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index means track 0.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A play request for another playlist (from a finished download) first loads that
            // playlist through its manager, which then calls onPlaylistLoaded
            if (id != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent drops the request, so a later hand-over of that
                    // playlist is ignored.
                    pendingPlaylistId = null;
                }
            } else {
                // For the same playlist, or with no id, the track is played from the playlist held
                // now.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE in any other state, Preparing included, is ignored.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance reports false, the current track keeps playing.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY means a killed process does not bring the service back on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first. instance is cleared only while it still points here, so a
        // newer service's reference is kept.
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by a playlist manager (on its worker thread) when it has loaded a playlist.
     */
    public static void onPlaylistLoaded(Playlist p) {
        handOver(p);
    }

    /**
     * Called by a playlist manager after expanding; it passes the expanded playlist.
     */
    public static void onPlaylistExpanded(Playlist p) {
        handOver(p);
    }

    // The running service takes the playlist only when a PLAY request waits for it and the
    // remembered track is in it
    private static void handOver(final Playlist p) {
        // Read once into a local, since the main thread may clear instance meanwhile.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist with another id, or a hand-over after the request was cleared, is
                    // ignored. With an index out of range the request stays pending.
                    if (p != null && p.id != null && p.id.equals(service.pendingPlaylistId) && p.isValidIndex(service.pendingIndex)) {
                        // Cleared before play, so a second hand-over of the same playlist does not
                        // restart it.
                        service.pendingPlaylistId = null;
                        service.setPlaylist(p);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Plays track index of the playlist (-1, no current track: the first); a paused track asked
     * again is resumed.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // -1, or any negative index, becomes the first track.
        if (index < 0) {
            index = 0;
        }
        AudioItem next = playlist.getItem(index);
        if (next == null) {
            // An index with no item leaves the player and state untouched.
            return;
        }
        // Resumes only when paused on the same content; the same track asked while Preparing or
        // Playing is restarted from the start.
        if (state == PlayerState.Paused && AudioItem.isSameItem(next, item)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // Only one MediaPlayer exists at a time: the old one is released before the new one is
        // made.
        release();
        playlist.setCurrentIndex(index);
        item = next;
        player = new MediaPlayer();
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset name is url alone, or folder + "/" + url when the playlist has a
                // folder, e.g. folder "tones" and url "bell.ogg" give "tones/bell.ogg".
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller closes the descriptor; setDataSource has taken what it needs once it
                // returns.
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // Returns at once; onPrepared starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // Broadcast order: TRACK_CHANGED, then the Preparing state, then the new title.
        send(new Intent("fr.norvivan.ringtones.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        send(new Intent("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("fr.norvivan.ringtones.extra.NOW_PLAYING_TEXT", item.title));
    }

    private void stop() {
        release();
        item = null;
        setState(PlayerState.Stopped);
        send(new Intent("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("fr.norvivan.ringtones.extra.NOW_PLAYING_TEXT", ""));
        // stop ends the service; fail does not, so after an error the service keeps running.
        stopSelf();
    }

    // The track cannot be played: stop and tell why
    private void fail() {
        // The message is built before item is cleared, because it needs the title; item must be
        // non-null here.
        String message = getString(R.string.error_unable_to_play, item.title);
        release();
        item = null;
        setState(PlayerState.Stopped);
        send(new Intent("fr.norvivan.ringtones.broadcast.ERROR")
                .putExtra("fr.norvivan.ringtones.extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState s) {
        state = s;
        if (playlist != null) {
            // Only the current playlist gets the copy; a playlist replaced by setPlaylist keeps
            // its last state.
            playlist.playerState = s;
        }
        send(new Intent("fr.norvivan.ringtones.broadcast.STATE_CHANGED")
                .putExtra("fr.norvivan.ringtones.extra.STATE", s.name())
                .putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // A start position of 0 or less plays from the beginning.
            if (resumePosition > 0) {
                mp.seekTo(resumePosition);
            }
            // Without keepPosition the position is used once, for this track only.
            if (!keepPosition) {
                resumePosition = 0;
            }
            mp.start();
            setState(PlayerState.Playing);
        }

        // At the end of a track the playlist moves on by its repeat and shuffle modes
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When advance returns false the service stops and ends itself.
            if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            fail();
            return true;
        }
    }

    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }

    public void setPlaylist(Playlist p) {
        // The track in the player keeps playing; play, NEXT and PREVIOUS use the new playlist from
        // then on.
        playlist = p;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    private boolean isPlayerReady() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /**
     * Position in the track in ms, -1 when no track is prepared.
     */
    public int getPosition() {
        return isPlayerReady() ? player.getCurrentPosition() : -1;
    }

    /**
     * Duration of the track in ms, -1 when no track is prepared.
     */
    public int getDuration() {
        return isPlayerReady() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * Playing a track that is not in the app's assets.
     */
    public boolean isStreaming() {
        // item is non-null whenever the state is Playing, since play sets it before any prepare
        // and stop and fail reset the state when they clear it.
        return isPlaying() && !item.isAsset();
    }

    /**
     * A track is preparing, playing or paused.
     */
    public boolean hasTrack() {
        return item != null;
    }

    /**
     * Idle and ready for a new track: stopped with no track in the player.
     */
    public boolean isLoaded() {
        return state == PlayerState.Stopped && item == null;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public String getTrackTitle() {
        return item != null ? item.title : "";
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, SEQUENTIAL and OFF are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode m) {
        // Ignored while no playlist is held.
        if (playlist != null) {
            playlist.repeatMode = m;
        }
    }

    /**
     * Seeks the prepared track; before that the position is kept for the start.
     */
    public void seekTo(int ms) {
        // Before the track is prepared, the position is stored for onPrepared and no
        // POSITION_CHANGED is sent, e.g. seekTo(30000) while Preparing starts the track at 30 s.
        if (isPlayerReady()) {
            player.seekTo(ms);
            send(new Intent("fr.norvivan.ringtones.broadcast.POSITION_CHANGED")
                    .putExtra("fr.norvivan.ringtones.extra.SEEK_POSITION", ms));
        } else {
            resumePosition = ms;
        }
    }
}
