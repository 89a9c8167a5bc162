/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService, and lets the user
 * make a track the ringtone, notification or alarm sound by starting SetRingtoneService. The
 * playlist is built straight from resource arrays in onCreate, or, when it is expandable,
 * Audio29960_PlaylistManager loads or expands it and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. Player events come back through AudioServiceReceiver, and
 * refreshPlayerUi redraws the seek bar, times, title and play/pause buttons from the service.
 * onStart binds the service and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them. Setting a sound may pass through a write-settings screen and a storage
 * permission request, with the pending choice carried in pendingPermissionType and
 * pendingPermissionItem.
 */
package fr.norvivan.ringtones;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.app.AlertDialog;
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
 * Implements three callback interfaces. onClick serves the player buttons, and refreshAdapter
 * passes this activity to PlaylistAdapter as the row click listener and as the context-menu
 * listener.
 */
public class Audio29960 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances because it is static. isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed string "material".
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Holds the last text given to setTrackTitle, even when the title view could not be found. It
     * is saved in the instance state. Other code compares it with the no_track string to decide
     * whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Ids for the dialogs this activity manages. showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog use them, and each id keeps its own dialog until removeDialog discards it.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Taken from the binder in onServiceConnected, and it can come back null there. onDestroy
     * clears it, but onServiceDisconnected does not, so callers check it for null before each use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheServiceConnection. Context-menu actions that find it null send the same
     * request to AudioCacheService as an intent instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so an unfinished sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The inflated content of the track-info dialog. It stays null until onCreateDialog builds
     * that dialog, and hideTrackInfoView resets it; onPrepareDialog and onSaveInstanceState only
     * touch it when it is not null.
     */
    private View trackInfoView;
    /**
     * The scroll offset and the texts shown in the track-info dialog. onSaveInstanceState writes
     * them out and onCreate reads them back, so an open dialog shows the same content after the
     * activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded behind the progress dialog, or null when no load is
     * pending. onPrepareDialog reads it to start the loader. When it is restored in onCreate, the
     * playlist load is made with a maximum age of 0.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info loader. Cancelling the progress dialog cancels it with interruption, and so
     * does onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * isNewBadHtml compares a live stream URL with this value, and onPrepareDialog makes no stream
     * query for a URL equal to it. It is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the playlist and the service are present.
     * onServiceConnected and refreshAdapter each clear it after trying.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set in onCreateOptionsMenu only while the refresh action is needed. hideRefreshAction
     * expands its action view while an expand runs, and showRefreshAction collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that hideRefreshAction was called before the options menu existed.
     * onCreateOptionsMenu replays that call once it has found the refresh item.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and is kept in the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and its
     * cancel listener clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;
    int appNameId = -1;
    /**
     * This screen's playlist. onServiceConnected can replace it with the service's own instance
     * when both describe the same list, and from then on both sides share one object, including
     * its current index.
     */
    private Playlist playlist;
    private CacheController cacheController;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Remember which sound type (1 ringtone, 2 notification, 3 alarm) and which track position are
     * waiting on a permission. The value -1 means nothing is pending. The type also serves as the
     * request code for the storage permission.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Colours used by applyTheme and by the shuffle and repeat indicators. These opening ARGB
     * values apply until applyTheme replaces accentColor and iconTint.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    /**
     * serviceBinding is set before each bindService call, so onStart does not bind a second time
     * while a connection is still pending. onStop unbinds when either flag is set and then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every tick of progressBlinker, and it decides whether the next tick shows or
     * hides the current time.
     */
    private boolean statusVisible = false;
    private final Handler handler = new Handler();
    /**
     * The display rotation read in onCreate; -1 means the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * The track index given by the launching intent's "AutoPlayTrack" extra, or -1 when there is
     * none. onServiceConnected or refreshAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles binding to AudioService. On connect it redraws the player, matches this screen's
     * playlist with the service's playlist, carries out any pending autoplay, and then sets the
     * shuffle and repeat indicators from the stored preferences.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            // The binder only holds a reference to the service, and get can return null. Each step
            // below therefore checks audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Redraws right away, so the seek bar and the title reflect the service before the
            // playlists are matched up.
            refreshPlayerUi();
            // When the service is paused on this playlist, the current-time text starts blinking,
            // the same way AudioServiceReceiver does on a Paused broadcast.
            if (audioService != null && isServicePlayingPlaylist()) {
                AudioService.PlayerState playerState = audioService.getPlayerState();
                if (playerState == AudioService.PlayerState.Paused) {
                    if (progressBlinker != null)
                    progressBlinker.start();
                }
            }
            // There are three cases. A service with no tracks receives this playlist with its
            // position reset. A service on the same list gives its instance back to this screen
            // and to the adapter. A service playing some other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance means that index and player-state changes
                    // made by either side are seen by both.
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setKeepPosition(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the intent wins over the pending first-track start. Each
                // request is carried out once and then cleared. This only runs when both playlist
                // and audioService are present.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators come from the stored preferences rather than from the service, so
            // they match what the options menu shows as checked.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference, and playTrackAt
            // uses this state to bind again.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service connection. On connect it selects the shared cache file and then
     * merges this screen's own cache file; on disconnect it also drops cacheController.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio29960_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible. The Paused state
     * starts it, and stopBlinking stops it and leaves the text visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * Polls the service for its position about once a second. It reposts itself only while the
     * service reports that it is playing, so polling ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                // A position of -1 is treated as unknown: the time text shows "0:00" instead of a
                // formatted value.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Positions below zero are ignored, so only real rows start playback.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id picks the action and its item
     * id carries the row position; onContextItemSelected reads both back. Nothing is added for an
     * invalid position.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry (group 6) is added only when the item exists, while the
                // sound entries below are added whenever the index is valid.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its own menu flag. Notification, alarm
            // and share entries depend only on their flags.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The detail part lists whichever of artist, album and year are present. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". Link items append their uri.
     * Without a title the uri alone is used. A non-empty result goes through the listening_to
     * string; an empty one is returned as is, so callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        if (item !=  null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details join in a fixed order: artist, then album, then year, separated by
                // ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    String detailString = "";
                    if (hasArtist) {
                        detailString += artist;
                        if (hasAlbum) {
                            detailString += ", " + album;
                        }
                        if (hasYear) {
                            detailString += ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Without an artist, the album comes first. For example, album "B" and
                        // year "2001" give "(B, 2001)".
                        detailString += album;
                        if (hasYear) {
                            detailString += ", " + year;
                        }
                    } else if (hasYear) {
                        detailString += year;
                    }
                    title = title + " (" + detailString + ")";
                }
                // The URL follows after one space. For example, "Song (A, 1999)" with URL "u"
                // becomes "Song (A, 1999) u".
                if (item.hasUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
                trackDescription = title;
            } else {
                // An untitled item falls back to its URL. An item with no title and no URL gives
                // an empty description.
                String path = item.url;
                if (path != null && path.length() > 0)
                    trackDescription = item.url;
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : trackDescription;
    }

    /**
     * Sets one track as ringtone, notification or alarm sound once storage permission is granted.
     * The type and position are stored first, so onRequestPermissionsResult can finish the job
     * after the system prompt returns.
     */
    private void saveWithPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        // There are three paths. An explanation dialog comes before the request when the system
        // asks for one. Otherwise the permission is requested directly. If it is already granted,
        // the sound is set at once and the pending state is cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button goes on to the system request. Both
                                // buttons share this listener, as showConfirmDialog sets it for
                                // each.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio29960.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair, so a later permission
                                        // result for another request cannot act on this track.
                                        pendingPermissionType = -1;
                                        pendingPermissionItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the context-menu group numbers to RingtoneManager types: 1 is ringtone, 2
                // is notification, 3 is alarm. Any other type sets nothing but still clears the
                // pending state.
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }

    }

    /**
     * maxAgeMillis is passed through unchanged. onCreate sends 0 or one day, and onRestart sends
     * one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks Audio29960_PlaylistManager to read the saved playlist file.
        // PlaylistManagerReceiver, registered in onStart, handles the loaded, not-loaded and error
        // broadcasts, and a not-loaded result starts expandPlaylist.
        Intent intent = new Intent("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.LOAD", null,
                this, Audio29960_PlaylistManager.class);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29960_playlist.json");
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from the item and, for live streams, from the stream statistics.
     */
    private void showTrackInfo(AudioItem audioItem, StreamInfo si) {
        String newline = System.getProperty("line.separator");
        String onlineInfo = "";
        // The check against StreamInfo.empty() compares references, so only that very instance
        // counts as "no online info", as does null.
        if (si != null && si != StreamInfo.empty()) {
            // A song title from the stream goes below the item title after a blank line. For
            // example, "Radio" and "Tune" give "Radio", an empty line, then "Tune".
            trackInfoTitle = si.getSongTitle().length() > 0? audioItem.title + newline + newline + si.getSongTitle() : audioItem.title;
            // A non-zero status reads as online. Current listeners, unique listeners, peak,
            // maximum and bitrate then follow, one per line.
            onlineInfo = getString((si.status != 0)? R.string.metadata_status_online : R.string.metadata_status_offline);
            onlineInfo += newline;
            onlineInfo += getString(R.string.metadata_current_listeners, si.currentListeners, si.uniqueListeners);
            onlineInfo += newline;
            onlineInfo += getString(R.string.metadata_peak_listeners, si.peakListeners);
            onlineInfo += newline;
            onlineInfo += getString(R.string.metadata_max_listeners, si.maxListeners);
            onlineInfo += newline;
            onlineInfo += getString(R.string.metadata_bitrate, si.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
        }
        trackInfoShoutcast = onlineInfo;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections
        // and shows title, online info and description only.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when an info load ends. The task fields are cleared at once, so a new load can begin.
     * The dialog work is posted to the handler, which was created with the activity, so it runs on
     * that thread even when the caller is a background callback.
     */
    void onTrackInfoLoaded(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            // The order matters. The progress dialog is removed, the fields are filled, the scroll
            // offset is reset to the top, and showingTrackInfo is set before showDialog, because
            // onPrepareDialog fills the views only while that flag is true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    showTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Forgets the finished load and the old scroll offset before the track-info fields are refilled.
     */
    void resetTrackInfoState() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * Refills the open track-info dialog from the trackInfo* fields; onPrepareDialog does the work.
     */
    void refreshTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the old track-info dialog, so the next showDialog builds a fresh one.
     */
    void hideTrackInfoView() {
        removeDialog(DIALOG_TRACK_INFO);
        trackInfoView = null;
    }

    /**
     * A null URL never counts as new, so a live item without a URL gets empty info instead of a
     * stream query.
     */
    private boolean isNewBadHtml(String httpURL) {
        return (httpURL != null && !httpURL.equals(lastBadHtml));
    }

    /**
     * Maps the cache record's path through the cache service and checks that the file exists on
     * disk. The result is false when the cache service is missing or the path is empty.
     */
    private boolean isCachedFileAvailable(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * When the service has no playlist, the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The service's old playlist is read before setPlaylist replaces it, because it
            // supplies the current index and the player state.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist. When the two are equal, the index is not searched again.
                if (!currentPlaylist.isEqualTo(playlist)) {
                    // A service busy with a different list is left untouched: the method returns
                    // before setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when its item still matches the
                    // service's current item. Otherwise the service's current item is searched in
                    // the new playlist, first as an item and then by URL. With no current item the
                    // index becomes -1.
                    int currentTrack = currentPlaylist.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.isSameItem(
                                    currentPlaylist.getItem(currentTrack),
                                    audioService.getCurrentItem())) {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null) {
                            currentTrack = newPlaylist.indexOfItem(trackInService);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(trackInService.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The player state is copied only when the service had a playlist, so the new list
                // reports the same paused or playing state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no playlist at all. The resume position is reset,
            // so playback of the new list starts from the beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Collapses the refresh item's action view once an expand has ended or failed, and drops any
     * delayed request to expand it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view while the playlist is being expanded. Before the
     * options menu exists, it only sets startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Used when the app may not write system settings. It stores the pending pair and then asks
     * the user to open the system screen for this package. onActivityResult picks it up again
     * under request code 50.
     */
    private void requestSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request code 50 is the one onActivityResult checks. The package
                                // in the URI must name this app, or the system screen shows
                                // another app's setting.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:fr.norvivan.ringtones"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears the pending pair, so
                                // onActivityResult has nothing to resume.
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
    }

    /**
     * Shows an OK/Cancel dialog. Both buttons get the same listener, which tells them apart by its
     * which argument. A cancel, by back press or by touching outside, goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Gives the label used in error toasts. Only the three RingtoneManager types are accepted; any
     * other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Null or empty messages are dropped.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        // One Toast is created on first use and then reused: each message sets its text and shows
        // it again.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Colours the player controls. A swatch of -1 means none is known, so the accent comes from
     * the toolbar theme's control colour when that theme attribute is set; otherwise the current
     * accentColor stays.
     */
    private void applyTheme(int swatchColorPrimary) {
        // onCreate passes -1 before any swatch exists, and onToolbarSwatchReady calls again with
        // the real primary colour.
        if (swatchColorPrimary == -1) {
            int appBarThemeResId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
            if (appBarThemeResId != 0) {
                swatchColorPrimary = ThemeUtils.getControlColor(ThemeUtils.obtainStyle(this, appBarThemeResId));
                accentColor = swatchColorPrimary;
            }
        } else {
            accentColor = swatchColorPrimary;
        }
        // iconTint starts equal to the accent and becomes the theme's inactive variant of it when
        // a toolbar theme exists. The shuffle and repeat indicators use it when their mode is off.
        iconTint = accentColor;
        int appBarThemeResId = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
        if (appBarThemeResId != 0) {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, appBarThemeResId), accentColor);
        }
        // Buttons and time texts take the accent colour. Each view is looked up and skipped when
        // the layout lacks it.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when their mode is on.
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks each precondition in turn and stops at the first failure with a long toast: external
     * storage mounted, a playlist, a valid item, not a live stream, and telephony for ringtones.
     * Only then does SetRingtoneService receive the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int type) {
        // The storage check comes first, so the toast names the sound type even when no playlist
        // has loaded yet.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no fixed file to copy, so it is refused for every sound type.
        if (item.stream.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Devices without telephony can still set notification and alarm sounds; only the ringtone
        // is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The folder travels with the item because asset tracks live under the playlist folder, as
        // the asset path code in onPrepareDialog shows.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("fr.norvivan.ringtones.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("fr.norvivan.ringtones.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("fr.norvivan.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the title view lazily and remembers it. playTrackAt and onStop set the reference to
     * null, so the next call finds the view again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(totalTime);
    }

    /**
     * Puts the shuffle indicator in step with the mode. SEQUENTIAL restores the plain icon with
     * the inactive tint, and SHUFFLE keeps the icon and takes the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor = iconTint;
            // Any other mode gets the same look as SEQUENTIAL, and applies its tint before
            // returning early.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    break;
                case SHUFFLE:
                    tintColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = iconTint;
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int tintColor = iconTint;
            // OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both in the accent colour. The last
            // setColorFilter call in each path decides the tint.
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = accentColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = iconTint;
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the list scroll position and the playback state to this activity's private
     * preferences. It runs from onPause and before a refresh, and only when a layout manager
     * exists.
     */
    private void savePlaybackState() {
        int index = -1;
        if (layoutManager != null) {
            // When no row is fully visible, the result of -1 is stored as 0. refreshAdapter later
            // scrolls back to this "listIndex".
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current index are written only when a playlist exists.
                        // commit writes synchronously, before the activity may be stopped.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to both playlists and stores it under "PLAYLIST_MODE" in the mode
     * preferences. getShuffleModePref reads it back when a playlist is built and when the menu is
     * prepared.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's playlist is shuffled only when it is a different instance. After
        // onServiceConnected adopts the service's list, both names point at one object, which must
        // be shuffled once.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service and to this playlist, redraws the indicator and stores
     * the mode under "REPEAT_MODE". The toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor e = preferences.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True when the service's playlist is the same list as this screen's, as judged by
     * isSamePlaylist, whether or not anything plays. Broadcast handling, the seek bar and the
     * prev/next buttons depend on it.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            String repeatModeString = preferences.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        // The chain of playlist, then service, then OFF runs only when getSharedPreferences
        // returned null, since valueOf does not return null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Works like getRepeatModePref, with SEQUENTIAL as the default and "PLAYLIST_MODE" as the key.
     */
    private Playlist.ShuffleMode getShuffleModePref() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            String shuffleModeString = preferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A device reporting PHONE_TYPE_NONE has no telephony. When no TelephonyManager is returned,
     * telephony is assumed, so the ringtone option stays available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the answer is true; from
     * API 23 the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * The preferences file that holds the shuffle and repeat modes, separate from the per-activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("fr.norvivan.ringtones." + "AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts the track at one index. The index is set on the playlist first, and then the item is
     * read from the adapter. An index with no item returns before the service is touched, though
     * the playlist index has already changed.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // recyclerView is used without a null check, so this may only run after onCreate has set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)? adapter.getItem(index) : null;
        if (item == null)
            return;
        // Nothing plays while audioService is null, even if a playlist exists. The playlist handed
        // over is this screen's instance, with position reset, and the play intent carries the
        // index.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setKeepPosition(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Binding again with the play intent happens when a service reference exists but the
            // connection was lost. onServiceConnected then redraws; otherwise the redraw happens
            // now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Analytics title and type for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio29960_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lists the class names from resources that count as this screen's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Uses the shared static helper, so every instance answers the same way for the same context.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns from the write-settings screen that requestSettingsPermission opened. Other request
     * codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With settings now writable, the pending choice goes on to saveWithPermission,
                // which may still have to ask for storage permission.
                if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionItem);
                }
            } else {
                // Settings still locked: the pending choice is dropped, and the user has to pick
                // the menu entry again.
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores dialog and refresh state, and then loads or builds the
        // playlist. The order matters: views and the adapter's RecyclerView must exist before the
        // playlist code calls refreshAdapter.
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio29960_activity_title);

        // Inflates the player controls into the stub. With setInflatedId(View.NO_ID) the inflated
        // root keeps its own id from its layout, so findViewById can reach the buttons below.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each player button shares onClick, which tells them apart by view id. Buttons missing
        // from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ResourceUtils.getAppNameId(this);
        }

        // trackInfoDialog becomes true when the dialog was visible or an info load was in
        // progress. Either case makes the playlist load use a maximum age of 0.
        boolean trackInfoDialog = false;
        if (savedInstanceState != null) {
            trackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoDialog;
            // These keys must match the ones onSaveInstanceState writes, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                trackInfoDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The autoplay index is read on every creation, whether fresh or restored.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;
        // There are three cases. If the manager is idle and the list is expandable, the saved file
        // is loaded. If it is idle and the list is fixed, the playlist is built here and shown. If
        // the manager is busy, no request is started, and the expanding state shows progress on
        // the refresh item.
        if (!Audio29960_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio29960_track_types,
                    R.array.Audio29960_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A pending or visible track info dialog passes a maximum age of 0. Otherwise it
                // passes one day.
                loadPlaylist(showingTrackInfo || trackInfoDialog? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // Builds the fixed playlist from four parallel resource arrays: files, titles,
                // descriptions and types. The key is the same one expandPlaylist uses, and the id
                // is this class name.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio29960/playlist_275778_266178_29960";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio29960_track_files,
                        R.array.Audio29960_track_titles,
                        R.array.Audio29960_track_descriptions,
                        R.array.Audio29960_track_types);
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleModePref();
                trackBuilder.repeatMode = getRepeatModePref();
                trackBuilder.id = this.getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // A restored activity keeps playlistExpandable and needRefreshAction from its bundle;
            // only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio29960_track_types,
                        R.array.Audio29960_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio29960_PlaylistManager.isExpanding(this)) {
                hideRefreshAction();
            }
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linear = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, linear);

        // Reads the current rotation once.
        WindowManager wnd = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wnd.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Themes the controls with no swatch yet; onToolbarSwatchReady applies the real colours
        // later.
        applyTheme(-1);
    }

    /**
     * Builds each managed dialog once; Activity then reuses it until removeDialog. onPrepareDialog
     * fills it or starts work on each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing the dialog by OK or by cancel clears the flag, so
                                    // the dialog is not restored after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            // The progress dialog shows while gettingTrackInfo loads. onPrepareDialog starts the
            // matching task.
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next request
                // builds it fresh. Without a task, the cancel changes nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progress;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the options menu, then sets up the share and refresh items from the current flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, share is always shown as an action with its icon; when disabled, it is
        // removed from the menu.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {

                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Keeping a reference lets
        // show/hideRefreshAction toggle its action view, and a request made before the menu
        // existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                hideRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Attaches the ad to the same layout onCreate used, once the delayed ad load is ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linear = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.attach(this, linear);
    }

    /**
     * Cancels any info loader and drops the service reference. Unbinding and receiver removal
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Setting found means the item was handled here; otherwise the
     * superclass decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean found = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    found = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    found = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                found = true;
                break;
            // Builds the share text. It uses the service's track title when the service holds a
            // track whose title is not the no_track text, followed by the item URL. Otherwise it
            // describes the playlist's current item, and finally it falls back to the app name.
            case R.id.share:
                String description = "";
                // For example, title "Song" and URL "u" give the listening_to text for "Song",
                // then a space, then "u".
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no track, but only when the playlist has a current
                    // index.
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeTrack(currentItem);
                }
                // An empty result still shares something: the listening_to text with the app's
                // name.
                if (description.length() == 0)
                    description = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameId));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                found = true;
                break;
            // Saves the scroll and playback state before the expand replaces the playlist, so the
            // list can return to the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                found = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                found = true;
                break;
            default:
                break;
        }
        if (!found) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground, and clears the flag
     * onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts loading the info of gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only fills the views while the dialog is meant to be visible and its view exists.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                // Each of the five sections follows one rule: with non-empty text, its heading,
                // divider and text become visible; otherwise all three are GONE.
                View headingMarker = trackInfoView.findViewById(R.id.artist_heading);
                View lineMarker = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.VISIBLE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.GONE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingMarker = trackInfoView.findViewById(R.id.album_heading);
                lineMarker = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.VISIBLE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.GONE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingMarker = trackInfoView.findViewById(R.id.year_heading);
                lineMarker = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.VISIBLE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.GONE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingMarker = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineMarker = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.VISIBLE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.GONE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingMarker = trackInfoView.findViewById(R.id.description_heading);
                lineMarker = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.VISIBLE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted Runnable, after the text has been
                        // laid out, so the offset does not fall outside the still-empty view. Only
                        // the description section restores it.
                        ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            final ScrollView scrollView = scroll;
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingMarker != null) {
                        headingMarker.setVisibility(View.GONE);
                    }
                    if (lineMarker != null) {
                        lineMarker.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the load that matches the item. Live streams query the stream server, assets
            // are read from a file descriptor, and any other track is fetched through its URL.
            final AudioItem trackItem = gettingTrackInfo;
            if (trackItem != null) {
                // A live URL that already failed last time skips the query and gets empty info at
                // once.
                if (trackItem.stream.isLive()) {
                    // Query the stream server only if this URL is not the last one that failed
                    if (isNewBadHtml(trackItem.url)) {
                        gettingTrackInfo = trackItem;
                        StreamInfoTask onlineTask = new StreamInfoTask(new Audio29960_StreamInfoListener(this, trackItem));
                        trackInfoTask = onlineTask;
                        onlineTask.execute(trackItem.url);
                    } else {
                        // Passing StreamInfo.empty() leads showTrackInfo to show only the item's
                        // own title and description.
                        onTrackInfoLoaded(trackItem, StreamInfo.empty());
                    }
                } else {
                    // The listener passes a null StreamInfo on, so the dialog shows the item's
                    // title and description after either task ends.
                    gettingTrackInfo = trackItem;
                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(String title, String album, String artist, String year) {
                            Audio29960.this.onTrackInfoLoaded(trackItem, null);
                        }};
                    // Assets open through AssetManager, which needs the full path inside the app's
                    // assets.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fullPath = trackItem.url;
                            // Asset tracks live under the playlist folder when one is set. For
                            // example, folder "a" and uri "b.mp3" open the asset "a/b.mp3".
                            // Before the playlist has arrived (a dialog restored while it
                            // loads), its folder is the one Playlist names after this list's id.
                            String folder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            if (folder != null && !"".equals(folder)) {
                                fullPath = folder + "/" + fullPath;
                            }
                            // openFd throws IOException when the path cannot be opened, for
                            // example when the asset is missing.
                            AssetFileDescriptor afd = getAssets().openFd(fullPath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoLoaded(trackItem, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their URL by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.url);
                    }
                }
            } else {
                // With no item to load, the progress dialog is removed by a posted call, after
                // this showDialog has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat entries that match the stored preferences each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(this.getShuffleModePref() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                // Each repeat mode checks its own entry; OFF and any unknown mode check the off
                // entry.
                switch (this.getRepeatModePref()) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveWithPermission and match the sound types. Empty result
     * arrays, as on a cancelled request, count as a denial.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // Each granted code sets the stored track as the matching sound; other codes go to the
        // superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, granted or not.
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When coming back, an expanded list is expanded again and a saved one is reloaded. The
        // load uses a maximum age of one day.
        if (playlistExpandable) {
            // Done only for expandable playlists. A status other than EXPANDED or SAVED starts
            // nothing.
            AdManager.resume();
            // The manager's stored status decides the action. EXPANDED runs the expand again, and
            // SAVED loads the file, skipping it when older than a day.
            PlaylistStatus status = Audio29960_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the mark
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and refresh state under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and stored only while the dialog is
        // visible. Otherwise the key is absent and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Texts are saved even when no dialog is open; restoring them is harmless because
        // onPrepareDialog only uses them while the dialog shows.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player service and registers the three local receivers, each only once. onStop
     * undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // Read on every start, so a preference change takes effect when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        
        // The flags stop a second bind while one is bound or pending. The START intent carries
        // player type 0.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("fr.norvivan.ringtones.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // A receiver is created and registered only when its field is null; onStop resets the
        // field, so each start registers anew.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.ringtones.broadcast.STATE_CHANGED");
            intentFilter.addAction("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("fr.norvivan.ringtones.broadcast.POSITION_CHANGED");
            intentFilter.addAction("fr.norvivan.ringtones.broadcast.TRACK_CHANGED");
            intentFilter.addAction("fr.norvivan.ringtones.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.ringtones.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("fr.norvivan.ringtones.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // When no service is connected yet, this shows the idle player; onServiceConnected redraws
        // once the binding completes.
        refreshPlayerUi();
    }

    /**
     * Saves the playlist, stops background work and releases the service connection and the
     * receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding, so no second save
        // starts alongside it.
        if (playlistExpandable && !Audio29960_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still pending, since unbindService cancels it as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh progress, since the expanded-broadcast that would end it is not
        // received while stopped.
        showRefreshAction();
    }

    /**
     * Receives the toolbar's palette colours. A dark colour of -1 means none, and the control
     * bar's background is left as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorDark, int swatchColorPrimary) {
        // The stub inflated with its own root id, which is why the same music_controls id finds
        // the bar here.
        if (swatchColorDark != -1) {
            toolbarColor = swatchColorDark;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColorDark);
            }
        }
        applyTheme(swatchColorPrimary);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    /**
     * Supplies the layout; the views onCreate looks up come from it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles every player button by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        // Play hands this playlist to the service with its position reset and starts the
        // playlist's current index, or index 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Player type 0 is the same value onStart sends.
                intent.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex() : 0);
                intent.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it plays this list. Otherwise they move
            // the local current index and redraw, without starting playback.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
            Playlist.ShuffleMode shuffleMode = getShuffleModePref();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModePref();
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, showing a
            // toast for each step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**Called when a context menu item is selected */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onTrackContextMenu, and the group id
        // selects the action. An id of -1 goes to the superclass.
        int track = item.getItemId();
        AudioItem trackItem = null;
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 need writable system settings first and then storage permission; each
        // choice goes through the matching permission path.
        switch (item.getGroupId()) {
            // The menu flag is checked again because the entry reaches this method only by group
            // id.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(1, track);
                    } else {
                        requestSettingsPermission(1, track);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, track);
                    } else {
                        requestSettingsPermission(2, track);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, track);
                    } else {
                        requestSettingsPermission(3, track);
                    }
                }
                break;
            // Shares the selected track's description, or the app name when the description is
            // empty. A missing playlist or item shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    String text = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            text = describeTrack(selectedItem);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            text = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        text = null;
                    }
                    if (text != null) {
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, ResourceUtils.getAppName(this, appNameId));
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(share);
                    }
                }
                break;
            // Marks the item and opens the progress dialog; onPrepareDialog starts the load.
            case 6:
                trackItem = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                }
                if (trackItem != null) {
                    gettingTrackInfo = trackItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
                break;
            // Downloads a cacheable, non-live track and plays it when done. The autoplay intent
            // names the track, the playlist, the manager's action prefix and the title, and
            // carries a second PendingIntent that reloads the playlist file.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.stream.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). PendingIntents with the same code and an equal
                            // intent would otherwise share one entry.
                            int autoplayCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            // Aimed directly at AudioService with the PLAY action, so playback can
                            // start even if this activity is gone.
                            Intent autoplayIntent = new Intent("fr.norvivan.ringtones.audio.action.PLAY", null,
                                    this, AudioService.class);
                            autoplayIntent.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", track);
                            autoplayIntent.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoplayIntent.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            autoplayIntent.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio29960_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoplayIntent.putExtra("fr.norvivan.ringtones.extra.TITLE", title);
                            }
                            // The reload intent points at the same playlist file that loadPlaylist
                            // and savePlaylist use.
                            Intent loadIntent = Audio29960_PlaylistManager.createLoadIntent(this,
                                    "Audio29960_playlist.json");
                            autoplayIntent.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(
                                    Audio29960.this, autoplayCode, autoplayIntent,
                                    0);
                            // With a cache service, the download starts through it; otherwise the
                            // DOWNLOAD intent carries the URL, the autoplay flag and the
                            // PendingIntent to the cache service.
                            if (autoplayPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.url, false, true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent intent = new Intent("fr.norvivan.ringtones.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY", true);
                                    intent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            break;
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live track without autoplay, through the service or by
            // intent.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isCacheable()) {
                        if (!trackItem.stream.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.url);
                            } else {
                                Intent intent = new Intent("fr.norvivan.ringtones.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", trackItem.url);
                                intent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Cancels a download, only when the cache service is connected.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            // Both ids start playback of the selected track.
            case 14:
            case 15:
                playTrackAt(track);
                break;
            // Pauses only when this track is the current one in the playlist the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Resets a track's progress. For the current track of the service's playlist it also
            // seeks to 0; for any other track only the cached value is zeroed. The list redraws
            // when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changedProgress = false;
                    // playlist.getUrl(track) addresses the cache record, so the stored progress is
                    // tied to the URL, not the row.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        changedProgress = true;
                        audioService.resumePosition = 0;
                        audioService.setKeepPosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setValue(
                                    playlist.getUrl(track), 0);
                        }
                    } else if (audioCacheService != null) {
                        changedProgress = true;
                        audioCacheService.setValue(
                                playlist.getUrl(track), 0);
                    }
                    if (changedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy of a track, through the service or by a DELETE intent.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.url);
                        } else {
                            Intent intent = new Intent("fr.norvivan.ringtones.AudioCache.action.DELETE",
                                                    null, getApplicationContext(),
                                                    AudioCacheService.class);
                            intent.putExtra("fr.norvivan.ringtones.extra.FROM_URI",
                                    trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above reports the item as consumed, even when its checks failed and
        // nothing was done.
        return true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the UI. Broadcasts that arrive while the service plays a
     * different list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check uses the live service playlist, so a broadcast sent for another screen's
            // list changes nothing here.
            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("fr.norvivan.ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("fr.norvivan.ringtones.extra.STATE");
                // Enum.valueOf throws for a null or unknown state name, so the service must send a
                // PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch(state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw, so the row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("fr.norvivan.ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is updated only while a view is cached; this broadcast does not
                // look the view up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("fr.norvivan.ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder.
                String trackName = intent.getStringExtra("fr.norvivan.ringtones.extra.NOW_PLAYING_TEXT");
                if (trackName == null || trackName.length() == 0)
                    trackName = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
                    // While stopped, keep the title cleared instead of showing the old text
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        trackName = "";
                }
                setTrackTitle(trackName);
            } else if ("fr.norvivan.ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("fr.norvivan.ringtones.broadcast.ERROR".equals(action)) {
                // The error text replaces the title until another update sets it.
                String errorMessage = intent.getStringExtra("fr.norvivan.ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("fr.norvivan.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results to this screen. Loaded and expanded playlists are adopted, a
     * missing file triggers an expand, and an expand error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Adopts the loaded playlist with the stored shuffle and repeat modes, syncs it to the
            // service, rebuilds the adapter and saves it back.
            if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // old list. It is true when the service has no playlist or plays that same list.
                boolean forceRestart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // The manager passes the playlist through a static holder, not through the intent.
                Playlist loadedPlaylist = Audio29960_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // savePlaylist hands this instance back to the manager before starting the
                    // save.
                    savePlaylist();

                    // Even after syncServicePlaylist, the service is pointed at this exact
                    // instance with its position reset, so later changes are shared.
                    if (forceRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    // As in onServiceConnected, a paused service on this list starts the time
                    // blinking.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        AudioService.PlayerState playerState = audioService.getPlayerState();
                        if (playerState == AudioService.PlayerState.Paused) {
                            if (progressBlinker != null) {
                            progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handles the expanded list the same way as a loaded one, but without saving here
                // (the expand request asked the manager to save) and without the player redraw.
                boolean forceRestart = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                Playlist loadedPlaylist = Audio29960_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (forceRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Ends the refresh progress whether or not a playlist arrived.
                showRefreshAction();
            } else if ("fr.norvivan.ringtones.Audio29960.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("fr.norvivan.ringtones.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            showRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to write this playlist to the JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.SAVE", null,
                this, Audio29960_PlaylistManager.class);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29960_playlist.json");
        // The playlist is handed over through the manager's static holder before the service
        // starts, so the save finds it.
        Audio29960_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and to save it when done.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("fr.norvivan.ringtones.Audio29960.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio29960_PlaylistManager.class);
        // Starts from an empty playlist with the same key, id and modes as the one onCreate
        // builds. The manager fills the tracks from the array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio29960/playlist_275778_266178_29960";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.id = this.getClass().getName();
        Playlist aPlaylist = builder.build();
        Audio29960_PlaylistManager.setCurrentPlaylist(aPlaylist);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29960_track_files);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29960_track_titles);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29960_track_descriptions);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29960_track_types);
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29960_playlist.json");
        // Saving is requested in the same call, so a later onRestart finds a saved file.
        intent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until the expanded or error broadcast arrives.
        hideRefreshAction();
    }

    /**
     * Shows the current playlist in the list, restores the saved scroll row and runs any pending
     * autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // The adapter is created once; later calls only swap its playlist, which keeps the
        // RecyclerView's adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio29960));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row stored by savePlaybackState, or to row 0 when none was stored.
        int index = 0;
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay waits until both the playlist and the service are present; onServiceConnected
        // covers the case where the service connects later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or is paused on another list,
                // so a track already playing is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is used up even when playback was not started.
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAsServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsServicePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows either play or pause. Pause shows only when playing and the service is on this list;
     * the other button becomes GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean nowPlaying = false;
        if (isPlaying && isServicePlayingPlaylist()) {
            nowPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (nowPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (nowPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and leaves the time visible, but only when the time view has been found.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the player controls from the service. The seek bar is looked up again on each call
     * because onStop drops it.
     */
    private void refreshPlayerUi() {
        // Without a seek bar in the layout, nothing else in the player is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration sets the seek bar's range, and position and total time follow. A value
                // of -1 shows "0:00".
                if (audioService.hasTrack()) {
                    int mediaLength = audioService.getDuration();
                    seekBar.setMax(mediaLength);
                    // The service title replaces the current one only when no title view is cached
                    // or the title is unknown or the placeholder, so error and now-playing texts
                    // stay.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The duration is read again for the total-time text.
                    mediaLength = audioService.getDuration();
                    if (mediaLength != -1) {
                        setTotalTime(TimeFormatter.format(mediaLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second polling while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only while it still plays this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }
                });
                // The buttons follow whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another list or no service: the seek bar is disabled, the times are reset, the
                // title shows the placeholder and the rows redraw.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk, storage availability and the
     * service's playback. It returns true when the list needs redrawing. activity must be assigned
     * before execute(), because doInBackground dereferences it without a check. The loop stops
     * early once the task is cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio29960 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needsUpdate = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Storage availability and the auto-download setting are read once for the whole
                // pass.
                boolean ok2cache = CacheSettings.isStorageAvailable();
                boolean autoCacheDownload = CacheSettings.canDownload();
                if (activity.audioService != null) {
                    // Only when the service plays this list is its current item compared;
                    // otherwise rows are compared with AudioItem.empty().
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isCurrentPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.url;
                            // isTrack marks the row of the service's current item.
                            boolean isTrack = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.isDownloaded(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);
                                // A cached flag survives only while storage is available
                                // and the local file still exists.
                                if (cacheItem.cached) {
                                    if (!(ok2cache && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.audioCacheService.setCacheFlag(fromURI, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state gets its cached flag when
                                    // the file exists; otherwise it drops back to NONE. Both cases
                                    // need a redraw.
                                    if (ok2cache && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setCacheFlag(fromURI, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromURI,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                // The state below comes from the record fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoCacheDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.stream.isLive()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isTrack)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track is reset to STOPPED.
                                    activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while playing, and PAUSED
                            // while paused; a stopped service leaves it as it is.
                            if (isCurrentPlaylist && isTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(fromURI, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromURI = item.url;
                            if (activity.audioCacheService.isDownloaded(fromURI)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromURI);
                                if (cacheItem.cached) {
                                    if (!(ok2cache && activity.isCachedFileAvailable(cacheItem.localPath))) {
                                        activity.audioCacheService.setCacheFlag(fromURI, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (ok2cache && activity.isCachedFileAvailable(cacheItem.localPath)) {
                                        activity.audioCacheService.setCacheFlag(fromURI, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fromURI,
                                                CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            // The Boolean result tells onPostExecute whether the rows need redrawing.
            return new Boolean(needsUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the loop ends.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean needsRefresh = (Boolean) result;
            // A cancelled task does not touch the list.
            if (!this.isCancelled()) {
                if (needsRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

}
