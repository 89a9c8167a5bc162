/*
 * Shows a fixed list of audio tracks, plays them through a bound AudioService and sets a chosen
 * track as ringtone, notification or alarm sound through SetRingtoneService. The list is either
 * built at once from resource arrays or, when Playlist.isExpandable says so, loaded or expanded by
 * the Audio29953_PlaylistManager service. That service answers by broadcast, and
 * PlaylistManagerReceiver turns the answer into the adapter's list. Player state comes back the
 * same way to AudioServiceReceiver, which drives the seek bar, title and buttons, while shuffle
 * and repeat modes persist in a named preferences file. onCreate requests the list, onStart binds
 * and registers, and onStop saves, unbinds and unregisters.
 */
package fr.norvivan.ringtones;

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
 * The activity serves PlaylistAdapter as its Context and as each listener it needs: clicks on the
 * transport buttons, row clicks and row context menus. CacheSyncTask reads playlist, audioService
 * and cacheService from its background thread, so those three fields are shared across threads.
 */
public class Audio29953
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
  /**
   * One helper shared by every instance of the class; here it only answers isParentReachable.
   */
  private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * Display rotation read in onCreate; it stays -1 until then, or for good when the default
   * display is null.
   */
  private int rotation = -1;
  /**
   * True when the track resources must go through the playlist manager. It decides whether
   * onCreate loads instead of building, whether onRestart reloads and whether onStop saves, and it
   * is kept across recreation in the state bundle.
   */
  private boolean playlistExpandable;
  private Audio29953.CacheSyncTask cacheTask;
  /**
   * When true, refreshList and onServiceConnected start track 0 once both the list and the service
   * are present, then clear it. A pending autoPlayTrack takes priority over it in both places.
   */
  private boolean shouldRefresh;
  /**
   * Set true when a non-configuration instance is handed over, and back to false at each onPause.
   */
  private boolean retainedInstance;
  /**
   * The toolbar refresh item, or null when the menu is not yet created or needRefreshAction
   * removed the item; startRefreshAnimation expands its action view only when it is set.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu starts it
   * once refreshItem is found. It is kept in the state bundle, so a rotation during expansion
   * keeps the indicator.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; onCreate sets it from Playlist.isExpandable,
   * so only expandable lists offer a refresh.
   */
  private boolean needRefreshAction;
  private CacheController cacheController;
  
  /**
   * Runs on every return to the foreground. Each receiver field is null after onStop, so each
   * start registers exactly one fresh receiver per field. broadcastManager must already exist,
   * which onCreate ensures as its first step after super.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The serviceBindRequested flag stops a second bind while the first is still pending. Both
    // flags are reset in onStop after unbindService.
    if (!this.serviceBound && !this.serviceBindRequested) {
      this.serviceBindRequested = true;
      // BIND_AUTO_CREATE creates the service if needed; serviceBound only becomes true later, in
      // playerConnection.onServiceConnected.
      Intent localIntent = new Intent("fr.norvivan.ringtones.audio.action.START", null, this, AudioService.class);
      localIntent.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
      bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The five player broadcasts that AudioServiceReceiver handles: state, now-playing text,
    // position, track change and error. LocalBroadcastManager delivers only broadcasts sent inside
    // this process.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.broadcast.STATE_CHANGED");
      filter.addAction("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("fr.norvivan.ringtones.broadcast.POSITION_CHANGED");
      filter.addAction("fr.norvivan.ringtones.broadcast.TRACK_CHANGED");
      filter.addAction("fr.norvivan.ringtones.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    // Outcomes of SetRingtoneService arrive as RINGTONE_SET or ERROR.
    if (this.ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.SetRingtoneService.RINGTONE_SET");
      filter.addAction("fr.norvivan.ringtones.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    // The playlist manager answers load, save, expand and error cases with these actions, which
    // PlaylistManagerReceiver dispatches.
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // With audioService still null this shows the idle controls, and onServiceConnected calls
    // updateControls again once the binding completes. After a restart without destroy the old
    // service reference is still set, so the controls show the live state at once.
    updateControls();
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only for playlists built by the playlist manager. An EXPANDED status re-runs expansion from
    // resources. A SAVED status reloads the saved file if it is under one day old.
    if (this.playlistExpandable)
    {
      AdManager.resume();
      PlaylistStatus localPlaylistStatus = Audio29953_PlaylistManager.readStatus(this);
      if (localPlaylistStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else
      {
        if (localPlaylistStatus == PlaylistStatus.SAVED) {
          // DAY_IN_MILLIS is 86,400,000 ms, passed as the maximum age for the saved file.
          loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
      }
    }
  }
  
  /**
   * After the superclass step, attaches the delayed ad into the contentAdLayout container.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Each pause stores the list scroll position, player state and current index in the activity's
   * own preferences, which refreshList reads back to scroll to the same row.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    this.retainedInstance = false;
  }
  
  /**
   * Marks that this instance is being carried over a configuration change; onPause clears the mark
   * again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * The empty body replaces the superclass handler, so nothing runs when the user leaves the
   * screen.
   */
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  protected void onStop()
  {
    super.onStop();
    // The save happens first, while this.playlist is still current, and is skipped while the
    // manager already saves or expands, so a stop does not queue a second write over one in
    // progress.
    if ((this.playlistExpandable) && (!Audio29953_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheTask != null)
    {
      // cancel(true) ends the background loops early, since each iteration checks isCancelled;
      // onPostExecute then also skips the redraw.
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // unbindService is needed even when only the request is pending, because bindService already
    // registered the connection. Both flags are reset, so the next onStart binds again.
    if (this.serviceBound || this.serviceBindRequested)
    {
      unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBindRequested = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // Dropping the views makes updateControls and setTrackTitle look them up again; a null
    // titleView also makes the next updateControls rewrite the title from the service.
    this.titleView = null;
    this.seekBar = null;
    // Collapses a running refresh indicator and forgets any pending one.
    stopRefreshAnimation();
  }
  
  /**
   * An in-flight track-info fetch is cancelled and the service reference dropped before the
   * superclass teardown; unbinding is done in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (this.trackInfoTask != null)
    {
      this.trackInfoTask.cancel(true);
      this.trackInfoTask = null;
    }
    this.trackInfoItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio29953_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  /**
   * Names of the activities treated as parents, read from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Delegates to the shared helper with the string "material".
   */
  @Override
  protected boolean isParentReachable()
  {
    return helper.isParentReachable(this, "material");
  }
  
  /**
   * The result code is not used: on return from the write-settings screen canWriteSettings is
   * checked directly. If access was granted, the stored save resumes with the same menu group and
   * track; otherwise both pending values return to -1.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code of the write settings screen
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Both values are -1 when no save was pending or it was already abandoned, so nothing
        // restarts then.
        if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
          startSaveRingtone(this.permissionRequestCode, this.permissionTrackIndex);
        }
      }
      else
      {
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Saves what onCreate needs to reopen the track-info sheet and the refresh state: a fetch still
   * in flight, the sheet flag and scroll offset, each text section, the status line and the
   * playlist flags.
   */
  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Without an item no key is written, so onCreate reads null and treats no fetch as pending.
    if (this.trackInfoItem != null) {
      paramBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
    }
    paramBundle.putString("LastBad7Html", this.lastBadHtml);
    paramBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      // The scroll offset is read from the sheet only while it is showing; otherwise no offset key
      // is written and onCreate falls back to 0.
      View localScrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (localScrollView != null)
      {
        this.trackInfoScrollY = localScrollView.getScrollY();
        paramBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    paramBundle.putString("TrackInfoTitle", this.trackInfoTitle);
    paramBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    paramBundle.putString("TrackInfoArtist", this.trackInfoArtist);
    paramBundle.putString("TrackInfoYear", this.trackInfoYear);
    paramBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    paramBundle.putString("TrackInfoDescription", this.trackInfoDescription);
    paramBundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    paramBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    paramBundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    // statusText is restored through setTrackTitle in onCreate, so the title line survives
    // rotation.
    paramBundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Nothing extra happens here; all restoring is done in onCreate from the same bundle.
   */
  @Override
  protected void onRestoreInstanceState(Bundle paramBundle)
  {
    super.onRestoreInstanceState(paramBundle);
  }
  
  /**
   * Managed dialogs: 2 is the track-info sheet and 3 the indeterminate progress shown while info
   * is fetched. onCreateDialog builds each instance once; onPrepareDialog refills it on every
   * showDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll position.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
        {
          // Closing the sheet either way clears showingTrackInfo, so it is not reopened after
          // recreation.
          Audio29953.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          Audio29953.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog localProgressDialog = new ProgressDialog(this);
      localProgressDialog.setMessage(getString(R.string.getting_track_info));
      localProgressDialog.setIndeterminate(true);
      // Cancelling the progress dialog abandons the fetch. removeDialog discards the instance, so
      // the next showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
      localProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramAnonymousDialogInterface)
        {
          if (Audio29953.this.trackInfoTask != null)
          {
            Audio29953.this.trackInfoTask.cancel(true);
            Audio29953.this.trackInfoTask = null;
            Audio29953.this.trackInfoItem = null;
            Audio29953.this.removeDialog(3);
          }
        }
      });
      return localProgressDialog;
    }
    return super.onCreateDialog(id);
  }
  
  /**
   * Since onPrepareDialog runs on every showDialog, showing dialog 3 is what starts a fetch, and
   * showing dialog 2 is what copies the trackInfo fields into the views.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional section (artist, album, year, stream, description) shows its heading,
      // divider and text only when its value is non-empty, and is GONE otherwise.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView localTextView2 = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (localTextView2 != null) {
          // A null or empty title shows the track_has_no_title text; the title view itself is
          // never hidden.
          localTextView2.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View localArtistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View localArtistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView localArtistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (localArtistHeading != null) {
            localArtistHeading.setVisibility(View.VISIBLE);
          }
          if (localArtistLine != null) {
            localArtistLine.setVisibility(View.VISIBLE);
          }
          if (localArtistText != null)
          {
            localArtistText.setText(this.trackInfoArtist);
            localArtistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localArtistHeading != null) {
            localArtistHeading.setVisibility(View.GONE);
          }
          if (localArtistLine != null) {
            localArtistLine.setVisibility(View.GONE);
          }
          if (localArtistText != null) {
            localArtistText.setVisibility(View.GONE);
          }
        }
        View localAlbumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View localAlbumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView localAlbumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (localAlbumHeading != null) {
            localAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (localAlbumLine != null) {
            localAlbumLine.setVisibility(View.VISIBLE);
          }
          if (localAlbumText != null)
          {
            localAlbumText.setText(this.trackInfoAlbum);
            localAlbumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localAlbumHeading != null) {
            localAlbumHeading.setVisibility(View.GONE);
          }
          if (localAlbumLine != null) {
            localAlbumLine.setVisibility(View.GONE);
          }
          if (localAlbumText != null) {
            localAlbumText.setVisibility(View.GONE);
          }
        }
        View localYearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View localYearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView localYearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (localYearHeading != null) {
            localYearHeading.setVisibility(View.VISIBLE);
          }
          if (localYearLine != null) {
            localYearLine.setVisibility(View.VISIBLE);
          }
          if (localYearText != null)
          {
            localYearText.setText(this.trackInfoYear);
            localYearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localYearHeading != null) {
            localYearHeading.setVisibility(View.GONE);
          }
          if (localYearLine != null) {
            localYearLine.setVisibility(View.GONE);
          }
          if (localYearText != null) {
            localYearText.setVisibility(View.GONE);
          }
        }
        View localShoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View localShoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView localShoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (localShoutcastHeading != null) {
            localShoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (localShoutcastLine != null) {
            localShoutcastLine.setVisibility(View.VISIBLE);
          }
          if (localShoutcastText != null)
          {
            localShoutcastText.setText(this.trackInfoShoutcast);
            localShoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (localShoutcastHeading != null) {
            localShoutcastHeading.setVisibility(View.GONE);
          }
          if (localShoutcastLine != null) {
            localShoutcastLine.setVisibility(View.GONE);
          }
          if (localShoutcastText != null) {
            localShoutcastText.setVisibility(View.GONE);
          }
        }
        View localDescriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View localDescriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView localDescriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (localDescriptionHeading != null) {
            localDescriptionHeading.setVisibility(View.VISIBLE);
          }
          if (localDescriptionLine != null) {
            localDescriptionLine.setVisibility(View.VISIBLE);
          }
          if (localDescriptionText != null)
          {
            localDescriptionText.setText(this.trackInfoDescription);
            localDescriptionText.setVisibility(View.VISIBLE);
            // The saved offset is reapplied only in the branch that shows a description. The
            // scroll is posted so it runs after the sheet's content has been laid out.
            final ScrollView localScrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (localScrollView != null) {
              localScrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  localScrollView.scrollTo(0, Audio29953.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (localDescriptionHeading != null) {
            localDescriptionHeading.setVisibility(View.GONE);
          }
          if (localDescriptionLine != null) {
            localDescriptionLine.setVisibility(View.GONE);
          }
          if (localDescriptionText != null) {
            localDescriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // The fetcher depends on the item: live streams use StreamInfoTask, assets AssetInfoTask,
      // and everything else RemoteInfoTask. Each is stored in trackInfoTask so a cancel or
      // onDestroy can stop it.
      final AudioItem localAudioItem = this.trackInfoItem;
      if (localAudioItem != null)
      {
        if (localAudioItem.stream.isLive())
        {
          // isNewUrl is false for a null URL or one equal to lastBadHtml; such a stream is not
          // queried again and the sheet opens with its title and description only.
          if (isNewUrl(localAudioItem.url))
          {
            this.trackInfoItem = localAudioItem;
            StreamInfoTask localStreamInfoTask = new StreamInfoTask(new Audio29953_StreamInfoListener(this, localAudioItem));
            this.trackInfoTask = localStreamInfoTask;
            localStreamInfoTask.execute(new String[] { localAudioItem.url });
            return;
          }
          // fillStreamInfo treats StreamInfo.empty() like null: title only and a blank stream
          // section.
          showStreamInfo(localAudioItem, StreamInfo.empty());
          return;
        }
        this.trackInfoItem = localAudioItem;
        // Shared by the asset and remote fetchers. It clears the pending state, fills the text
        // fields and posts the dialog swap to handler, which belongs to the thread that created
        // the activity, so the dialogs are changed there.
        TrackInfoLoader.Listener localListener = new TrackInfoLoader.Listener()
        {
          @Override
          public void onTrackInfoLoaded(String paramAnonymousTitle, String paramAnonymousAlbum, String paramAnonymousArtist, String paramAnonymousYear)
          {
            Audio29953.this.trackInfoTask = null;
            Audio29953.this.trackInfoItem = null;
            // An empty fetched title falls back to the playlist title: a fetched "" with item
            // title "Bell" shows "Bell".
            Audio29953.this.trackInfoTitle = (paramAnonymousTitle != null) && (paramAnonymousTitle.length() > 0) ? paramAnonymousTitle : localAudioItem.title;
            Audio29953.this.trackInfoAlbum = paramAnonymousAlbum;
            Audio29953.this.trackInfoArtist = paramAnonymousArtist;
            Audio29953.this.trackInfoYear = paramAnonymousYear;
            // The stream section is blanked so onPrepareDialog hides it for ordinary tracks.
            Audio29953.this.trackInfoShoutcast = "";
            Audio29953.this.trackInfoDescription = localAudioItem.description;
            if (Audio29953.this.handler != null) {
              Audio29953.this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  // The progress dialog goes before the sheet appears, and the sheet starts
                  // scrolled to the top for the new track.
                  Audio29953.this.removeDialog(3);
                  Audio29953.this.trackInfoScrollY = 0;
                  Audio29953.this.showingTrackInfo = true;
                  Audio29953.this.showDialog(2);
                }
              });
            }
          }
        };
        if (localAudioItem.isAsset())
        {
          AssetInfoTask localAssetInfoTask = new AssetInfoTask(localListener);
          this.trackInfoTask = localAssetInfoTask;
          try
          {
            String url = localAudioItem.url;
            // Before the playlist has arrived (a dialog restored while it loads), its folder is
            // the one Playlist names after this list's id, the simple class name.
            String folder = this.playlist != null ? this.playlist.folder : getClass().getSimpleName();
            // With folder "Audio29953" and url "bell.mp3" the asset path is "Audio29953/bell.mp3";
            // a null or empty folder leaves just the url.
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
            // openFd throws an IOException when the asset cannot be opened, which leads to the
            // catch below.
            localAssetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException localIOException)
          {
            // On failure the sheet still opens, with the title and description that fillStreamInfo
            // sets for a null info and every other section hidden.
            localIOException.printStackTrace();
            this.trackInfoTask = null;
            this.trackInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio29953.this.removeDialog(3);
                  Audio29953.this.fillStreamInfo(localAudioItem, null);
                  Audio29953.this.trackInfoScrollY = 0;
                  Audio29953.this.showingTrackInfo = true;
                  Audio29953.this.showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Tracks that are neither live nor assets are queried by their URL.
        RemoteInfoTask localRemoteInfoTask = new RemoteInfoTask(localListener);
        this.trackInfoTask = localRemoteInfoTask;
        localRemoteInfoTask.execute(new String[] { localAudioItem.url });
        return;
      }
      // With no item there is nothing to fetch, so the progress dialog is removed on the next
      // handler turn.
      if (this.handler != null) {
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio29953.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  /**
   * Routes the transport and mode buttons by view id; a null view is ignored.
   */
  @Override
  public void onClick(View paramView)
  {
    if (paramView == null) {
      return;
    }
    int id = paramView.getId();
    // Play hands the service this playlist, clears its resume position and starts it at the
    // current index, or at 0 when there is no playlist. Without a bound service the tap does
    // nothing.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.resumePosition = 0;
        Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        localIntent.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        localIntent.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
        startService(localIntent);
      }
    }
    else if (id == R.id.pause)
    {
      // Pause and stop only send their action to the service and do nothing while it is not bound.
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else if (id == R.id.stop)
    {
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
    }
    else
    {
      if (id == R.id.prev)
      {
        // When the service holds this playlist the service moves to the previous track; otherwise
        // only the local cursor moves and the list redraws, and nothing starts playing. Next works
        // the same way with a MANUAL advance.
        if (isPlaylistPlaying())
        {
          Intent localIntent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlaylistPlaying())
        {
          Intent localIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          startService(localIntent);
        }
        else if (this.playlist != null)
        {
          this.playlist.advance(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Any mode other than SEQUENTIAL turns shuffle off; SEQUENTIAL turns it on.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each
        // time.
        switch (localRepeatMode)
        {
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
  }
  
  /**
   * Enum.valueOf never returns null and throws on an unknown stored name. The playlist and service
   * fallbacks below therefore run only when getModePreferences returns null.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    // A key that was never written yields SEQUENTIAL.
    SharedPreferences localSharedPreferences = getModePreferences();
    Playlist.ShuffleMode localShuffleMode = null;
    if (localSharedPreferences != null) {
      localShuffleMode = Playlist.ShuffleMode.valueOf(localSharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (localShuffleMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.shuffleMode;
      }
      if (this.audioService != null) {
        return this.audioService.getShuffleMode();
      }
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return localShuffleMode;
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    // Same lookup as getShuffleMode under the REPEAT_MODE key; a key never written yields OFF.
    SharedPreferences localSharedPreferences = getModePreferences();
    Playlist.RepeatMode localRepeatMode = null;
    if (localSharedPreferences != null) {
      localRepeatMode = Playlist.RepeatMode.valueOf(localSharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (localRepeatMode == null)
    {
      if (this.playlist != null) {
        return this.playlist.repeatMode;
      }
      if (this.audioService != null) {
        return this.audioService.getRepeatMode();
      }
      localRepeatMode = Playlist.RepeatMode.OFF;
    }
    return localRepeatMode;
  }
  
  /**
   * Hands the manager a playlist shell through its static setCurrentPlaylist, then asks its
   * service to fill it from the four track resource arrays and save it to the JSON file. The
   * answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which stops the
   * refresh indicator started here.
   */
  private void expandPlaylist()
  {
    // The intent is built on the application context; startService below still sends it from this
    // activity.
    Intent localIntent = new Intent("fr.norvivan.ringtones.Audio29953.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio29953_PlaylistManager.class);
    Playlist.PlaylistBuilder localPlaylistBuilder = new Playlist.PlaylistBuilder(this);
    localPlaylistBuilder.key = "Audio29953/playlist_275778_266178_29953";
    localPlaylistBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    localPlaylistBuilder.shuffleMode = getShuffleMode();
    localPlaylistBuilder.repeatMode = getRepeatMode();
    // The id is the fully qualified class name, the same id onCreate gives a list it builds
    // directly.
    localPlaylistBuilder.id = getClass().getName();
    Audio29953_PlaylistManager.setCurrentPlaylist(localPlaylistBuilder.build());
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio29953_track_files);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio29953_track_titles);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio29953_track_descriptions);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio29953_track_types);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29953_playlist.json");
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(localIntent);
    startRefreshAnimation();
  }
  
  /**
   * Asks the manager to read the saved JSON list, passing paramLong as its MAX_AGE_MILLISECS
   * extra. It answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver
   * expand the list from resources instead.
   */
  private void loadPlaylist(long paramLong)
  {
    Intent localIntent = new Intent("fr.norvivan.ringtones.Audio29953.PlaylistManager.action.LOAD", null, this, Audio29953_PlaylistManager.class);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29953_playlist.json");
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", paramLong);
    startService(localIntent);
  }
  
  /**
   * Binds the current playlist to the list, scrolls to the row saved at the last pause and, when
   * playlist and service both exist, may start playback. It returns at once while recyclerView is
   * null.
   */
  private void refreshList()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      // The activity is passed three times, as a Context and as the two adapter listener
      // interfaces it implements.
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio29953));
    }
    else
    {
      PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (localPlaylistAdapter != null) {
        localPlaylistAdapter.setPlaylist(this.playlist);
      }
    }
    SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      // listIndex is written by savePlaylistState; 0 when never saved.
      int listIndex = localSharedPreferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(listIndex);
      }
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // A pending auto-play index is used once. It plays when the service reports isLoaded, or
      // when the service is paused on a different playlist, and is reset to -1 either way. For
      // example, autoPlayTrack 3 with the service paused on this same playlist starts nothing.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isLoaded()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without auto-play or a refresh request nothing starts.
        if (!this.shouldRefresh) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isLoaded()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      // Reached only when playlist and service both exist, so the request is consumed only once
      // both are ready.
      this.shouldRefresh = false;
    }
  }
  
  /**
   * Moves the local cursor, then starts the service on the adapter's item at that index. Nothing
   * plays when the adapter, the item or the service is missing. After starting, it binds again if
   * the binding was lost, and otherwise refreshes the controls at once.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    // The item comes from the adapter, which holds the same playlist after refreshList.
    AudioItem localAudioItem = localPlaylistAdapter != null ? localPlaylistAdapter.getItem(index) : null;
    if ((localAudioItem != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.resumePosition = 0;
      this.audioService.setKeepPosition(false);
      Intent localIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      localIntent.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", index);
      startService(localIntent);
      // titleView is cleared so updateControls takes the title from the service for the new track.
      this.titleView = null;
      // When the service is not bound any more, binding again with the play intent lets
      // onServiceConnected refresh the controls instead.
      if (!this.serviceBound)
      {
        this.serviceBindRequested = true;
        bindService(localIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }
  
  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position < 0) {
      return;
    }
    playTrack(position);
  }
  
  /**
   * Named file holding PLAYLIST_MODE and REPEAT_MODE, apart from the activity's own getPreferences
   * file that holds list position and player state.
   */
  private SharedPreferences getModePreferences()
  {
    return getSharedPreferences("fr.norvivan.ringtones.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * Applies the mode to the local playlist, shuffling it when turned on, then to the service's
   * playlist, the icon and the stored preference, and finally toasts the message if one is given.
   * Menu selections pass null, so they change the mode without a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode paramShuffleMode, String paramString)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = paramShuffleMode;
      if (paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist localPlaylist = null;
    if (this.audioService != null) {
      localPlaylist = this.audioService.getPlaylist();
    }
    if (localPlaylist != null)
    {
      localPlaylist.shuffleMode = paramShuffleMode;
      // The service's playlist is shuffled only when there is no local playlist or its tracks
      // differ from the local one's; with the same tracks it keeps its current order.
      if ((paramShuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!localPlaylist.sameTracks(this.playlist)))) {
        localPlaylist.shuffle();
      }
    }
    updateShuffleIcon(paramShuffleMode);
    SharedPreferences localSharedPreferences = getModePreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("PLAYLIST_MODE", paramShuffleMode.name());
        // commit writes synchronously, so the next getShuffleMode already reads the new value.
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other value
   * reset the drawable and take the inactive tint. A missing button is ignored.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode paramShuffleMode)
  {
    ImageButton localImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton != null)
    {
      int tint;
      switch (paramShuffleMode)
      {
      case SEQUENTIAL: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        tint = this.inactiveColor;
        break;
      case SHUFFLE: 
        tint = this.activeColor;
        break;
      default: 
        localImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        localImageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Pushes the mode to the service first, then to the local playlist, the icon and the preference,
   * toasting only a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode paramRepeatMode, String paramString)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(paramRepeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = paramRepeatMode;
    }
    updateRepeatIcon(paramRepeatMode);
    SharedPreferences localSharedPreferences = getModePreferences();
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("REPEAT_MODE", paramRepeatMode.name());
        localEditor.commit();
      }
    }
    if ((paramString != null) && (paramString.length() > 0)) {
      showToast(paramString);
    }
  }
  
  /**
   * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK the repeat-one icon and
   * ALL_TRACKS the plain icon, both with the active tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode paramRepeatMode)
  {
    ImageView localImageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (localImageView != null)
    {
      int tint;
      switch (paramRepeatMode)
      {
      case OFF: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        tint = this.inactiveColor;
        break;
      case ONE_TRACK: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        tint = this.activeColor;
        break;
      case ALL_TRACKS: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
        tint = this.activeColor;
        break;
      default: 
        localImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        localImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      localImageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Redraws both indicators from the stored modes; called after the service connects and after a
   * list arrives.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * The list travels to the manager through its static setCurrentPlaylist, not inside the intent;
   * the SAVE request names the same JSON file loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent localIntent = new Intent("fr.norvivan.ringtones.Audio29953.PlaylistManager.action.SAVE", null, this, Audio29953_PlaylistManager.class);
    localIntent.putExtra("fr.norvivan.ringtones.PlaylistManager.extra.FILENAME", "Audio29953_playlist.json");
    Audio29953_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(localIntent);
  }
  
  /**
   * Stores the first fully visible row, or 0 when findFirstCompletelyVisibleItemPosition reports
   * -1 because no row is fully visible. Nothing is written before the layout manager exists.
   */
  private void savePlaylistState()
  {
    int listIndex;
    if (this.layoutManager != null)
    {
      listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences localSharedPreferences = getPreferences(MODE_PRIVATE);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putInt("listIndex", listIndex);
          if (this.playlist != null)
          {
            // The player state is stored by its enum name.
            localEditor.putString("playerState", this.playlist.playerState.name());
            localEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          localEditor.commit();
        }
      }
    }
  }
  
  /**
   * Builds the toolbar menu: share becomes an always-visible icon or is removed, and refresh is
   * kept only when needRefreshAction is set. A refresh indicator requested earlier starts here,
   * now that refreshItem exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    MenuInflater localMenuInflater = getMenuInflater();
    localMenuInflater.inflate(R.menu.audio_list_options_menu, paramMenu);
    MenuItem localMenuItem;
    if (this.shareInToolbar)
    {
      localMenuItem = paramMenu.findItem(R.id.share);
      if (localMenuItem != null) {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (localMenuItem != null)
      {
        localMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        localMenuItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else
    {
      paramMenu.removeItem(R.id.share);
    }
    if (this.needRefreshAction)
    {
      this.refreshItem = paramMenu.findItem(R.id.refresh);
      if (this.startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else
    {
      this.refreshItem = null;
      paramMenu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(localMenuInflater, paramMenu, false);
  }
  
  /**
   * Expands the refresh item's action view when the item exists; otherwise only records the
   * request in startProgressWhenReady for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    boolean startWhenReady;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      startWhenReady = false;
    }
    else
    {
      startWhenReady = true;
    }
    this.startProgressWhenReady = startWhenReady;
  }
  
  /**
   * Collapses the indicator if the item exists and drops any pending request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.startProgressWhenReady = false;
  }
  
  /**
   * Checks the submenu radio items that match the stored modes; a missing item or submenu is
   * skipped.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu paramMenu)
  {
    MenuItem localMenuItem1 = paramMenu.findItem(R.id.shuffle_mode);
    if (localMenuItem1 != null)
    {
      SubMenu localSubMenu = localMenuItem1.getSubMenu();
      if (localSubMenu != null)
      {
        MenuItem localMenuItem2 = localSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (localMenuItem2 != null) {
          localMenuItem2.setChecked(true);
        }
      }
    }
    MenuItem localMenuItem3 = paramMenu.findItem(R.id.repeat_mode);
    if (localMenuItem3 != null)
    {
      SubMenu localSubMenu = localMenuItem3.getSubMenu();
      if (localSubMenu != null)
      {
        Playlist.RepeatMode localRepeatMode = getRepeatMode();
        // OFF and any mode not listed below check repeat_mode_off.
        int checkedId = R.id.repeat_mode_off;
        switch (localRepeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem localMenuItem4 = localSubMenu.findItem(checkedId);
        if (localMenuItem4 != null) {
          localMenuItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(paramMenu);
  }
  
  /**
   * handled stays false for unknown items, for the repeat items when there is no playlist, and for
   * both shuffle items, so those also reach the superclass; the others return true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    Playlist.ShuffleMode localShuffleMode;
    Playlist.RepeatMode localRepeatMode;
    boolean handled;
    switch (paramMenuItem.getItemId())
    {
    // This action only shows the no_current_track message.
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // Refresh stores the list position, then rebuilds the list from resources through the
      // manager.
      savePlaylistState();
      expandPlaylist();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        localRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(localRepeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        localRepeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(localRepeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        localRepeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(localRepeatMode, null);
        handled = true;
      }
      else
      {
        handled = false;
      }
      break;
    case R.id.share: 
    {
      // When the service has a track, the text is listening_to with its title, followed by its
      // URL; a title that is empty or equals no_track is left out. Otherwise the local current
      // item is described by describeNowPlaying.
      String description = "";
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getTrackTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          description = getString(R.string.listening_to, new Object[] { title });
        }
        AudioItem localAudioItem = this.audioService.getCurrentItem();
        if ((localAudioItem != null) && (localAudioItem.hasUrl()))
        {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + localAudioItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        description = describeNowPlaying(this.playlist.getCurrentItem());
      }
      // An empty description falls back to listening_to with the app name.
      String shareText = description.length() == 0 ? getString(R.string.listening_to, new Object[] { ResourceUtils.getAppName(this, this.appNameId) }) : description;
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(localIntent);
      handled = true;
      break;
    }
    case R.id.shuffle_mode_off: 
      localShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(localShuffleMode, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      localShuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(localShuffleMode, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null)
      {
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(paramMenuItem)) {
        return true;
      }
      return false;
    }
    return true;
  }
  
  /**
   * Each menu item's id carries the track position and its group carries the action (6 info, 1
   * ringtone, 2 notification, 3 alarm, 4 share), and onContextItemSelected reads both back.
   * Nothing is added for an invalid position.
   */
  @Override
  public final void onTrackContextMenu(ContextMenu paramContextMenu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem localAudioItem = this.playlist.getItem(position);
      if (localAudioItem != null)
      {
        paramContextMenu.setHeaderTitle(localAudioItem.title);
        paramContextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        paramContextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry needs telephony as well as its menu flag.
      if ((this.ringtoneMenuEnabled) && (hasTelephony())) {
        paramContextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationMenuEnabled) {
        paramContextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmMenuEnabled) {
        paramContextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        paramContextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The item id is the track position and the group selects the action. An id of -1 and any
   * unknown group go to the superclass; every known group returns true, even when its checks let
   * nothing happen.
   */
  @Override
  public boolean onContextItemSelected(MenuItem paramMenuItem)
  {
    int trackIndex = paramMenuItem.getItemId();
    if (trackIndex == -1) {
      return super.onContextItemSelected(paramMenuItem);
    }
    switch (paramMenuItem.getGroupId())
    {
    // Groups 1 to 3 double as request codes: with write-settings access the save starts now;
    // without it the user is asked first and onActivityResult resumes the save.
    case 1: 
      if (this.ringtoneMenuEnabled) {
        if (canWriteSettings()) {
          startSaveRingtone(1, trackIndex);
        } else {
          requestWriteSettings(1, trackIndex);
        }
      }
      break;
    case 2: 
      if (this.notificationMenuEnabled) {
        if (canWriteSettings()) {
          startSaveRingtone(2, trackIndex);
        } else {
          requestWriteSettings(2, trackIndex);
        }
      }
      break;
    case 3: 
      if (this.alarmMenuEnabled) {
        if (canWriteSettings()) {
          startSaveRingtone(3, trackIndex);
        } else {
          requestWriteSettings(3, trackIndex);
        }
      }
      break;
    // Share builds the same text as describeNowPlaying for the chosen row, with the app-name
    // fallback when that is empty.
    case 4: 
      if (this.shareMenuEnabled)
      {
        Intent localIntent = null;
        if (this.playlist != null)
        {
          AudioItem localAudioItem = this.playlist.getItem(trackIndex);
          if (localAudioItem != null)
          {
            String shareText = describeNowPlaying(localAudioItem);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, new Object[] { ResourceUtils.getAppName(this, this.appNameId) });
            }
            localIntent = new Intent("android.intent.action.SEND");
            localIntent.setType("text/plain");
            localIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (localIntent != null) {
          startActivity(localIntent);
        }
      }
      break;
    // The item is remembered and dialog 3 shown; onPrepareDialog then starts the fetch for it.
    case 6: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(trackIndex);
        if (localAudioItem != null)
        {
          this.trackInfoItem = localAudioItem;
          showDialog(3);
        }
      }
      break;
    // Download, then play: a PLAY PendingIntent for the track, carrying a nested PendingIntent
    // that reloads the list from the JSON file, goes to the cache service, or with a DOWNLOAD
    // intent when none is bound. Live and non-cacheable items are skipped.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(trackIndex);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.stream.isLive()))
        {
          // PendingIntents match on request code and intent but not on extras, so a fresh code
          // from RequestCodes.next keeps an earlier PendingIntent with other extras from being
          // reused here.
          int requestCode = RequestCodes.next();
          Playlist localPlaylist = this.playlist;
          String title = localAudioItem.title;
          Intent localIntent1 = new Intent("fr.norvivan.ringtones.audio.action.PLAY", null, this, AudioService.class);
          localIntent1.putExtra("fr.norvivan.ringtones.extra.TRACK_INDEX", trackIndex);
          localIntent1.putExtra("fr.norvivan.ringtones.extra.PLAYER_TYPE", 0);
          if (localPlaylist != null) {
            localIntent1.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_ID", localPlaylist.id);
          }
          localIntent1.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_MANAGER_PREFIX", Audio29953_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            localIntent1.putExtra("fr.norvivan.ringtones.extra.TITLE", title);
          }
          Intent localIntent2 = Audio29953_PlaylistManager.createLoadIntent(this, "Audio29953_playlist.json");
          localIntent1.putExtra("fr.norvivan.ringtones.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), localIntent2, 0));
          PendingIntent localPendingIntent = PendingIntent.getService(this, requestCode, localIntent1, 0);
          if (localPendingIntent != null)
          {
            if (this.cacheService != null)
            {
              this.cacheService.download(localAudioItem.url, false, true, localPendingIntent);
            }
            else
            {
              Intent localIntent3 = new Intent("fr.norvivan.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              localIntent3.putExtra("fr.norvivan.ringtones.extra.FROM_URI", localAudioItem.url);
              localIntent3.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY", true);
              localIntent3.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY_INTENT", localPendingIntent);
              startService(localIntent3);
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download without autoplay, through the bound service or a DOWNLOAD intent with AUTOPLAY
    // false; live and non-cacheable items are skipped.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(trackIndex);
        if ((localAudioItem != null) && (localAudioItem.isCacheable()) && (!localAudioItem.stream.isLive())) {
          if (this.cacheService != null)
          {
            this.cacheService.downloadFile(localAudioItem.url);
          }
          else
          {
            Intent localIntent = new Intent("fr.norvivan.ringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", localAudioItem.url);
            localIntent.putExtra("fr.norvivan.ringtones.extra.AUTOPLAY", false);
            startService(localIntent);
          }
        }
      }
      break;
    // Cancelling needs the bound cache service; there is no intent route for it.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem localAudioItem = this.playlist.getItem(trackIndex);
        if (localAudioItem != null) {
          this.cacheService.cancelDownload(localAudioItem.url);
        }
      }
      break;
    // Groups 14 and 15 both start the track.
    case 14: 
    case 15: 
      playTrack(trackIndex);
      break;
    // Pause acts only when the service holds this playlist and the index is playable; the resume
    // position is cleared first.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(trackIndex)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        Intent localIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(trackIndex)))
      {
        this.audioService.resumePosition = 0;
        this.audioService.setKeepPosition(false);
        Intent localIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        startService(localIntent);
      }
      break;
    // Resets the saved position to 0: in the player too when it holds this playlist and the track
    // is playable, and in the cache record whenever the cache service is bound. The list redraws
    // only when one of those happened.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean positionReset = false;
        boolean playableInService = (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isPlayable(trackIndex));
        if (playableInService)
        {
          this.audioService.resumePosition = 0;
          this.audioService.setKeepPosition(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setValue(this.playlist.getUrl(trackIndex), 0);
          }
          positionReset = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setValue(this.playlist.getUrl(trackIndex), 0);
          positionReset = true;
        }
        if (positionReset)
        {
          RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
          if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the row's cached file, through the bound service or a DELETE intent.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem localAudioItem = this.playlist.getItem(trackIndex);
        if (localAudioItem != null) {
          if (this.cacheService != null)
          {
            this.cacheService.deleteCached(localAudioItem.url);
          }
          else
          {
            Intent localIntent = new Intent("fr.norvivan.ringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            localIntent.putExtra("fr.norvivan.ringtones.extra.FROM_URI", localAudioItem.url);
            startService(localIntent);
          }
        }
      }
      break;
    default: 
      return super.onContextItemSelected(paramMenuItem);
    }
    return true;
  }
  
  /**
   * Order matters: broadcastManager comes first because onStart registers with it, then views and
   * listeners, then the state bundle, and last the list, requested only once the restored flags
   * are known. While the manager is already loading or expanding, no new request is sent and its
   * broadcast brings the list.
   */
  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio29953_activity_title);
    ViewStub localViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (localViewStub != null)
    {
      localViewStub.setLayoutResource(R.layout.music_controls);
      // With View.NO_ID the inflated controls keep the id from the music_controls layout.
      // onToolbarSwatchReady later looks that id up as a LinearLayout.
      localViewStub.setInflatedId(View.NO_ID);
      // When the stub inflates nothing, it is hidden.
      if (localViewStub.inflate() == null) {
        localViewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton localImageButton1 = (ImageButton)findViewById(R.id.prev);
    if (localImageButton1 != null) {
      localImageButton1.setOnClickListener(this);
    }
    ImageButton localImageButton2 = (ImageButton)findViewById(R.id.next);
    if (localImageButton2 != null) {
      localImageButton2.setOnClickListener(this);
    }
    ImageButton localImageButton3 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (localImageButton3 != null) {
      localImageButton3.setOnClickListener(this);
    }
    ImageButton localImageButton4 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (localImageButton4 != null) {
      localImageButton4.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // Content changes do not resize the RecyclerView itself.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Looked up once; the share text uses it for the fallback app name.
    if (this.appNameId == -1) {
      this.appNameId = ResourceUtils.getAppNameId(this);
    }
    boolean trackInfoDialog;
    // Here trackInfoDialog becomes true when the restored state had the track-info dialog open
    // or a track-info fetch in flight.
    if (paramBundle != null)
    {
      trackInfoDialog = paramBundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoDialog;
      this.lastBadHtml = paramBundle.getString("LastBad7Html");
      this.trackInfoItem = ((AudioItem)paramBundle.getParcelable("GettingTrackInfo"));
      if (this.trackInfoItem != null) {
        trackInfoDialog = true;
      }
      this.trackInfoTitle = paramBundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = paramBundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = paramBundle.getString("TrackInfoArtist");
      this.trackInfoYear = paramBundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = paramBundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = paramBundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = paramBundle.getInt("TrackInfoScrollY", 0);
      this.statusText = paramBundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.startProgressWhenReady = paramBundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = paramBundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = paramBundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoDialog = false;
    }
    Intent localIntent = getIntent();
    if (localIntent != null)
    {
      // AutoPlayTrack is -1 when absent; refreshList or onServiceConnected consumes it, whichever
      // finds list and service first.
      this.autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
    }
    this.shouldRefresh = false;
    if (!Audio29953_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable lists go through the manager and offer the refresh action; other lists are
      // built right here.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29953_track_types, R.array.Audio29953_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // The load passes a maximum age of one day normally. It passes 0 when a track-info dialog
        // was showing or a track-info fetch was in progress at restore time.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoDialog) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else
      {
        // Builds the list synchronously from the four resource arrays with the stored modes and
        // shows it at once.
        Playlist.PlaylistBuilder localPlaylistBuilder1 = new Playlist.PlaylistBuilder(this);
        localPlaylistBuilder1.key = "Audio29953/playlist_275778_266178_29953";
        Playlist.PlaylistBuilder localPlaylistBuilder2 = localPlaylistBuilder1.addTracks(this, R.array.Audio29953_track_files, R.array.Audio29953_track_titles,
					R.array.Audio29953_track_descriptions, R.array.Audio29953_track_types);
        localPlaylistBuilder2.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        localPlaylistBuilder2.shuffleMode = getShuffleMode();
        localPlaylistBuilder2.repeatMode = getRepeatMode();
        localPlaylistBuilder2.id = getClass().getName();
        this.playlist = localPlaylistBuilder2.build();
        refreshList();
      }
    }
    else
    {
      // A fresh start computes the flags here; a restored one keeps the bundle values. An
      // expansion still in progress restarts the indicator.
      if (paramBundle == null) {
        this.needRefreshAction = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio29953_track_types, R.array.Audio29953_track_files));
      }
      if (Audio29953_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The hardware volume keys adjust media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attach(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // "window" is Context.WINDOW_SERVICE.
    Display localDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (localDisplay != null) {
      this.rotation = localDisplay.getRotation();
    }
    // -1 makes applyThemeColors take its colors from the toolbar theme.
    applyThemeColors(-1);
  }
  
  /**
   * A darkColor of -1 leaves the controls background unchanged; primaryColor goes to
   * applyThemeColors, where -1 again means the theme color.
   */
  @Override
  protected void onToolbarSwatchReady(int darkColor, int primaryColor)
  {
    if (darkColor != -1)
    {
      this.toolbarColor = darkColor;
      // The inflated controls keep the music_controls id, so they are found here under it.
      LinearLayout localLinearLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (localLinearLayout != null) {
        localLinearLayout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyThemeColors(primaryColor);
  }
  
  /**
   * -1 until onCreate looks it up.
   */
  int appNameId = -1;
  private static boolean firstRun = true;
  /**
   * Pending save: the menu group (1 ringtone, 2 notification, 3 alarm) and the track position, or
   * -1 each. They carry the request across the write-settings screen and the storage permission
   * prompt, and are reset once the save starts or is refused.
   */
  private int permissionRequestCode = -1;
  private int permissionTrackIndex = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Default until onStart reads the stored player type.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set from the binder in playerConnection; null before the first connection and after onDestroy.
   * onStop and onServiceDisconnected leave it set.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  /**
   * Set when cacheConnection connects; while it is null, cache actions fall back to intents sent
   * to AudioCacheService.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * One toast reused by showToast, so a new message replaces the one on screen instead of queueing
   * behind it.
   */
  private Toast toast = null;
  /**
   * Initial active tint, kept only when applyThemeColors gets -1 and the toolbar theme attribute
   * is absent; applyThemeColors always resets inactiveColor from the active one.
   */
  private int activeColor = -536870913;
  private int toolbarColor;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true from onServiceConnected until unbind or disconnect; serviceBindRequested
   * is true from bindService until onStop. Together they keep onStart from binding twice and
   * onStop from unbinding a connection never requested.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  /**
   * Enable the context menu entries; every flag is true here.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item.
   */
  private boolean shareInToolbar = true;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Content view of dialog 2; null until that dialog is built and again after hideTrackInfoView.
   */
  private View trackInfoView;
  /**
   * True while the track-info sheet should be on screen; saved so onCreate can bring it back.
   */
  boolean showingTrackInfo;
  private String statusText;
  /**
   * Vertical scroll of the sheet, saved in the bundle and reapplied by onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * Text for the sheet's sections; onPrepareDialog hides any section whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched; non-null means a fetch is pending, and it is saved as a
   * Parcelable so a recreated activity can fetch again.
   */
  AudioItem trackInfoItem;
  TrackInfoLoader trackInfoTask;
  /**
   * The URL isNewUrl compares against; volatile makes a write from another thread visible to the
   * main thread.
   */
  volatile String lastBadHtml;
  private TextView titleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Next visibility the blinker gives the current-time label.
   */
  private boolean titleBlinkVisible = false;
  /**
   * Created with the activity, so it posts to the thread that created the activity.
   */
  private final Handler handler = new Handler();
  /**
   * Track position to play once list and service are ready; -1 when there is none.
   */
  private int autoPlayTrack = -1;
  /**
   * On connect, adopts the service's list when it is the same playlist, or hands the service this
   * list when it holds none or an empty one; a different non-empty list is left alone. Then
   * pending auto-play or refresh runs and the mode icons are redrawn.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Audio29953.this.audioService = (AudioService)((LocalBinder)paramAnonymousIBinder).serviceRef.get();
      Audio29953.this.serviceBound = true;
      Audio29953.this.updateControls();
      // A paused track of this list makes the time label blink, as a Paused broadcast does in
      // AudioServiceReceiver.
      if ((Audio29953.this.audioService != null) && (Audio29953.this.isPlaylistPlaying()) && (Audio29953.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
        Audio29953.this.startBlinking();
      }
      if ((Audio29953.this.playlist != null) && (Audio29953.this.audioService != null))
      {
        Playlist localPlaylist = Audio29953.this.audioService.getPlaylist();
        if ((localPlaylist != null) && (localPlaylist.size() != 0))
        {
          if (Audio29953.this.playlist.isSamePlaylist(localPlaylist))
          {
            // Both sides now share one Playlist object, so mode and cursor changes made here reach
            // the service directly.
            Audio29953.this.playlist = localPlaylist;
            Audio29953.this.audioService.resumePosition = 0;
            Audio29953.this.audioService.setKeepPosition(false);
            PlaylistAdapter localPlaylistAdapter = (PlaylistAdapter)Audio29953.this.recyclerView.getAdapter();
            if (localPlaylistAdapter != null) {
              localPlaylistAdapter.setPlaylist(localPlaylist);
            }
          }
        }
        else
        {
          Audio29953.this.audioService.setPlaylist(Audio29953.this.playlist);
          Audio29953.this.audioService.resumePosition = 0;
          Audio29953.this.audioService.setKeepPosition(false);
        }
        // Auto-play wins over a refresh request, and each request is cleared once used.
        if (Audio29953.this.autoPlayTrack >= 0)
        {
          Audio29953.this.playTrack(Audio29953.this.autoPlayTrack);
          Audio29953.this.autoPlayTrack = -1;
          Audio29953.this.shouldRefresh = false;
        }
        else if (Audio29953.this.shouldRefresh)
        {
          Audio29953.this.playTrack(0);
          Audio29953.this.shouldRefresh = false;
        }
      }
      Audio29953.this.updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      // Only the flag is cleared; the service reference stays until onDestroy.
      Audio29953.this.serviceBound = false;
    }
  };
  /**
   * On connect it stores the service, calls selectFile with "audio_cache.dat" and then mergeFile
   * with "Audio29953_cache.dat", in that order.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName paramAnonymousComponentName, IBinder paramAnonymousIBinder)
    {
      Audio29953.this.cacheService = (AudioCacheService)((LocalBinder)paramAnonymousIBinder).serviceRef.get();
      Audio29953.this.cacheServiceBound = true;
      Audio29953.this.cacheService.selectFile("audio_cache.dat");
      Audio29953.this.cacheService.mergeFile("Audio29953_cache.dat");
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName paramAnonymousComponentName)
    {
      Audio29953.this.cacheServiceBound = false;
      // A disconnect clears cacheController as well as the bound flag.
      Audio29953.this.cacheController = null;
    }
  };
  /**
   * Driven by startBlinking and stopBlinking; a paused track of this list starts it.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // Toggles the current-time label between VISIBLE and INVISIBLE, so the layout keeps
      // its space while blinking.
      if (Audio29953.this.currentTimeView != null)
      {
        Audio29953.this.currentTimeView.setVisibility(Audio29953.this.titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        Audio29953.this.titleBlinkVisible = !Audio29953.this.titleBlinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and time label, then reposts itself every 1000 ms while the service is
   * playing; it stops once playback stops or the service or seek bar is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio29953.this.audioService == null) {
        return;
      }
      if (Audio29953.this.seekBar == null) {
        return;
      }
      int position = Audio29953.this.audioService.getPosition();
      // -1 means no position, and the label then shows 0:00.
      if (position != -1)
      {
        Audio29953.this.seekBar.setProgress(position);
        Audio29953.this.setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        Audio29953.this.seekBar.setProgress(position);
        Audio29953.this.setCurrentTime("0:00");
      }
      if (Audio29953.this.audioService.isPlaying()) {
        Audio29953.this.seekBar.postDelayed(this, 1000L);
      }
    }
  };
  
  /**
   * Builds "title (album, artist, year) url", leaving out empty parts. Album "A" and year "1999"
   * without artist give "Song (A, 1999) url". Artist and year alone give "Song (Art, 1999)". An
   * empty title yields just the URL, wrapped in the listening_to text. Without a title or a URL
   * it returns an empty string, so callers fall back to the app name.
   */
  private String describeNowPlaying(AudioItem paramAudioItem)
  {
    String nowPlaying = "";
    if (paramAudioItem != null)
    {
      String aTitle = paramAudioItem.title;
      if ((aTitle != null) && (aTitle.length() > 0))
      {
        String aAlbum = paramAudioItem.album;
        String aArtist = paramAudioItem.artist;
        String aYear = paramAudioItem.year;
        boolean hasAlbum = (aAlbum != null) && (aAlbum.length() > 0);
        boolean hasArtist = (aArtist != null) && (aArtist.length() > 0);
        boolean hasYear = (aYear != null) && (aYear.length() > 0);
        // Parentheses are added only when album, artist or year exists: "Song" alone with URL "u"
        // gives "Song u".
        if ((hasAlbum) || (hasArtist) || (hasYear))
        {
          String aDetails = aTitle + " (";
          if (hasAlbum)
          {
            aDetails = aDetails + aAlbum;
            if (hasArtist) {
              aDetails = aDetails + ", " + aArtist;
            }
            if (hasYear) {
              aDetails = aDetails + ", " + aYear;
            }
          }
          else if (!hasArtist)
          {
            if (hasYear) {
              aDetails = aDetails + aYear;
            }
          }
          else
          {
            aDetails = aDetails + aArtist;
            if (hasYear) {
              aDetails = aDetails + ", " + aYear;
            }
          }
          aTitle = aDetails + ")";
        }
        if (paramAudioItem.hasUrl()) {
          nowPlaying = (aTitle.length() > 0 ? aTitle + " " : aTitle) + paramAudioItem.url;
        } else {
          nowPlaying = aTitle;
        }
      }
      else if ((paramAudioItem.url != null) && (paramAudioItem.url.length() > 0))
      {
        nowPlaying = paramAudioItem.url;
      }
    }
    // Only a non-empty result is wrapped, so an empty one stays empty for the caller's check.
    return nowPlaying.length() > 0 ? getString(R.string.listening_to, new Object[] { nowPlaying }) : nowPlaying;
  }
  
  /**
   * Fills the sheet fields for a live stream. With real info the title gets the current song after
   * a blank line, and the stream section lists status, current and unique listeners, peak, maximum
   * and bitrate, one per line. Artist, album and year are blanked so their sections hide.
   */
  private void fillStreamInfo(AudioItem paramAudioItem, StreamInfo paramStreamInfo)
  {
    String streamDetails;
    // StreamInfo.empty() is compared by reference; like null, it means no info.
    if ((paramStreamInfo != null) && (paramStreamInfo != StreamInfo.empty()))
    {
      String property = System.getProperty("line.separator");
      // With line separator "\n", station "Radio" and song "Tune" the title is "Radio\n\nTune"; an
      // empty song title leaves just "Radio".
      this.trackInfoTitle = paramStreamInfo.getSongTitle().length() > 0 ? paramAudioItem.title + property + property + paramStreamInfo.getSongTitle() : paramAudioItem.title;
      // A status of 0 is shown as offline and any other value as online.
      streamDetails = new StringBuilder()
          .append(getString(paramStreamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(paramStreamInfo.currentListeners), Integer.valueOf(paramStreamInfo.uniqueListeners))).append(property)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(paramStreamInfo.peakListeners))).append(property)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(paramStreamInfo.maxListeners))).append(property)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(paramStreamInfo.bitrate)))
          .toString();
    }
    else
    {
      this.trackInfoTitle = paramAudioItem.title;
      streamDetails = "";
    }
    this.trackInfoShoutcast = streamDetails;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = paramAudioItem.description;
  }
  
  /**
   * Clears the fetch state at once, then on the handler replaces the progress dialog with the
   * sheet filled from this stream info.
   */
  void showStreamInfo(final AudioItem paramAudioItem, final StreamInfo paramStreamInfo)
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          Audio29953.this.removeDialog(3);
          Audio29953.this.fillStreamInfo(paramAudioItem, paramStreamInfo);
          Audio29953.this.trackInfoScrollY = 0;
          Audio29953.this.showingTrackInfo = true;
          Audio29953.this.showDialog(2);
        }
      });
    }
  }
  
  /**
   * Forgets the finished fetch and the old scroll offset before the track-info fields are refilled.
   */
  void resetTrackInfoState()
  {
    this.trackInfoTask = null;
    this.trackInfoItem = null;
    this.trackInfoScrollY = 0;
  }
  
  /**
   * Refills the open track-info dialog from the trackInfo* fields; onPrepareDialog does the work.
   */
  void refreshTrackInfoViews()
  {
    if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
      showDialog(2);
    }
  }
  
  /**
   * Removes the old track-info dialog, so the next showDialog(2) builds a fresh one.
   */
  void hideTrackInfoView()
  {
    removeDialog(2);
    this.trackInfoView = null;
  }
  
  /**
   * With lastBadHtml "u", isNewUrl("u") is false and isNewUrl("v") true; a null URL is always
   * false.
   */
  private boolean isNewUrl(String paramString)
  {
    return (paramString != null) && (!paramString.equals(this.lastBadHtml));
  }
  
  /**
   * True only with a bound cache service, a non-empty string and an existing file at the path
   * getLocalPath returns for it.
   */
  private boolean hasLocalFile(String paramString)
  {
    return (this.cacheService != null) && (paramString != null) && (paramString.length() > 0) && (new File(this.cacheService.getLocalPath(paramString)).exists());
  }
  
  /**
   * Hands the new list to the service while keeping its cursor on the track the service is on. A
   * service list that is a different playlist makes it return early and leaves the service
   * untouched; with no service list the new one is simply handed over.
   */
  private void syncServicePlaylist(Playlist paramPlaylist)
  {
    if ((this.audioService != null) && (paramPlaylist != null))
    {
      Playlist localPlaylist = this.audioService.getPlaylist();
      if (localPlaylist != null)
      {
        Playlist.checkConsistency();
        if (!localPlaylist.isEqualTo(this.playlist))
        {
          if (!localPlaylist.isSamePlaylist(paramPlaylist)) {
            return;
          }
          int index = localPlaylist.getCurrentIndex();
          // The service list's own index is kept when it is set and still names the service's
          // current item; otherwise that item is searched in the new list, first as an item and
          // then by URL. For example, index -1 with the current item at position 5 in the new list
          // gives 5.
          if ((index == -1) || (!AudioItem.isSameItem(localPlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem localAudioItem = this.audioService.getCurrentItem();
            if (localAudioItem != null)
            {
              index = paramPlaylist.indexOfItem(localAudioItem);
              if (index == -1) {
                index = paramPlaylist.indexOfUrl(localAudioItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1, or one out of range, leaves the new list's cursor as it was.
          if (paramPlaylist.isValidIndex(index)) {
            paramPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the player's current state.
        paramPlaylist.playerState = this.audioService.getPlayerState();
      }
      this.audioService.setPlaylist(paramPlaylist);
      this.audioService.resumePosition = 0;
    }
  }
  
  /**
   * From API 23 writing system settings needs the special access that Settings.System.canWrite
   * checks; on older releases true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * Stores the pending save, then asks for confirmation. OK opens the system write-settings screen
   * for this package with request code 50; Cancel, any other button or dismissing clears the
   * pending save.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
      {
        switch (paramAnonymousInt)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          localIntent.setData(Uri.parse("package:fr.norvivan.ringtones"));
          Audio29953.this.startActivityForResult(localIntent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          Audio29953.this.permissionRequestCode = -1;
          Audio29953.this.permissionTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface paramAnonymousDialogInterface)
      {
        Audio29953.this.permissionRequestCode = -1;
        Audio29953.this.permissionTrackIndex = -1;
      }
    });
  }
  
  /**
   * Accepts only the three RingtoneManager types. Any other value throws IllegalArgumentException.
   */
  private String getTypeName(int type)
  {
    int nameId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      nameId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(nameId);
  }
  
  /**
   * "phone" is Context.TELEPHONY_SERVICE.
   */
  private boolean hasTelephony()
  {
    TelephonyManager localTelephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE disables ringtone
    // setting.
    return (localTelephonyManager == null) || (localTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * Records the pending save, then needs storage permission. Without it, it either explains first,
   * when the system advises a rationale, or requests at once, and onRequestPermissionsResult
   * finishes the save. With it, the save starts now.
   */
  private void startSaveRingtone(int requestCode, int trackIndex)
  {
    this.permissionRequestCode = requestCode;
    this.permissionTrackIndex = trackIndex;
    // The permission request code is the menu group (1, 2
    // or 3), which onRequestPermissionsResult maps back to a sound type.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface paramAnonymousDialogInterface, int paramAnonymousInt)
          {
            // Any button other than the positive one clears the pending save.
            switch (paramAnonymousInt)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio29953.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio29953.this.permissionRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              Audio29953.this.permissionRequestCode = -1;
              Audio29953.this.permissionTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface paramAnonymousDialogInterface)
          {
            Audio29953.this.permissionRequestCode = -1;
            Audio29953.this.permissionTrackIndex = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else
    {
      // Menu group 3 (alarm) maps to RingtoneManager.TYPE_ALARM, matching getTypeName. The pending
      // codes are cleared once the save is started.
      switch (requestCode)
      {
      case 1: 
        saveTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2: 
        saveTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3: 
        saveTrack(trackIndex, RingtoneManager.TYPE_ALARM);
      }
      this.permissionRequestCode = -1;
      this.permissionTrackIndex = -1;
    }
  }
  
  /**
   * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
   * telephony for ringtones, each failure with its own toast. Otherwise SetRingtoneService gets
   * the item, the playlist folder and the RingtoneManager type.
   */
  private void saveTrack(int trackIndex, int type)
  {
    // "mounted" is Environment.MEDIA_MOUNTED.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (this.playlist != null)
      {
        AudioItem localAudioItem;
        if (this.playlist.isValidIndex(trackIndex)) {
          localAudioItem = this.playlist.getItem(trackIndex);
        } else {
          localAudioItem = null;
        }
        if (localAudioItem != null)
        {
          if (localAudioItem.stream.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
          }
          else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent localIntent = new Intent(this, SetRingtoneService.class);
            localIntent.putExtra("fr.norvivan.ringtones.SetRingtoneService.AUDIO_ITEM", localAudioItem);
            localIntent.putExtra("fr.norvivan.ringtones.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            localIntent.putExtra("fr.norvivan.ringtones.SetRingtoneService.RINGTONE_TYPE", type);
            startService(localIntent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  /**
   * Syncs the whole control bar with the service, looking the seek bar up on each call. When the
   * service holds this list, the bar is enabled, sized to the track duration and positioned, and a
   * seek listener is installed; otherwise everything shows the idle state and the list redraws.
   */
  private void updateControls()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null) {
      if ((this.audioService != null) && (isPlaylistPlaying()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the view has not been looked up, no text is set or the
          // text is no_track, so a message already shown stays.
          if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle(this.audioService.getTrackTitle());
          }
          // A position or duration of -1 shows as 0:00.
          int position = this.audioService.getPosition();
          String currentTime;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = this.audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (this.audioService.isPlaying()) {
            // While playing, progressUpdater takes over the once-a-second refresh.
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service holds this list; the time label follows
        // the thumb whenever a service exists.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int paramAnonymousInt, boolean paramAnonymousBoolean)
          {
            if (!paramAnonymousBoolean) {
              return;
            }
            if (Audio29953.this.audioService == null) {
              return;
            }
            if (Audio29953.this.isPlaylistPlaying()) {
              Audio29953.this.audioService.seekTo(paramAnonymousInt);
            }
            Audio29953.this.setCurrentTime(TimeFormatter.format(paramAnonymousInt));
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
      }
      else
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter localAdapter = this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
  }
  
  /**
   * Zeroes the bar and label, looking the bar up again if onStop dropped it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  private void startBlinking()
  {
    if (this.titleBlinker != null) {
      this.titleBlinker.start();
    }
  }
  
  /**
   * The label is made visible again because the blinker may have left it hidden; nothing happens
   * before the label has been looked up.
   */
  private void stopBlinking()
  {
    if ((this.titleBlinker != null) && (this.currentTimeView != null))
    {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Exactly one of the two buttons is visible: pause only when playing and the service holds this
   * list, play otherwise.
   */
  private void updatePlayPauseButtons(boolean paramBoolean)
  {
    boolean showPause = (paramBoolean) && (isPlaylistPlaying());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }
  
  /**
   * True whenever the service holds the same playlist as this activity, whether it is playing,
   * paused or stopped.
   */
  private boolean isPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * statusText keeps the text for onSaveInstanceState even when the view cannot be found.
   */
  private void setTrackTitle(String paramString)
  {
    this.statusText = paramString;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null) {
      this.titleView.setText(paramString);
    }
  }
  
  private void setCurrentTime(String paramString)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(paramString);
    }
  }
  
  private void setTotalTime(String paramString)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(paramString);
    }
  }
  
  /**
   * -1 takes the active color from the toolbar theme's control color, and an absent theme keeps
   * the current one. The inactive color is derived from it by the theme, or equals it. Transport
   * controls and time labels get the active color, the mode indicators the inactive one.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarStyle = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0)
      {
        color = ThemeUtils.getControlColor(ThemeUtils.obtainStyle(this, toolbarStyle));
        this.activeColor = color;
      }
    }
    else
    {
      this.activeColor = color;
    }
    this.inactiveColor = this.activeColor;
    int toolbarStyle = ThemeUtils.getStyleAttr(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainStyle(this, toolbarStyle), this.activeColor);
    }
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = (TextView)findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.activeColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.activeColor);
    }
    ImageView prevImage = (ImageView)findViewById(R.id.prev);
    if (prevImage != null) {
      prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextImage = (ImageView)findViewById(R.id.next);
    if (nextImage != null) {
      nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleImage != null) {
      shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatImage != null) {
      repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView localTextView;
    if ((localTextView = (TextView)findViewById(R.id.time_total)) != null) {
      localTextView.setTextColor(this.activeColor);
    }
  }
  
  /**
   * Null or empty messages are dropped.
   */
  private void showToast(String paramString)
  {
    if ((paramString == null) || (paramString.length() <= 0)) {
      return;
    }
    if (this.toast == null) {
      this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (this.toast != null)
    {
      this.toast.setText(paramString);
      this.toast.show();
    }
  }
  
  /**
   * The same click listener serves OK and Cancel, so it tells them apart by the button constant.
   */
  private void showConfirmDialog(String paramString, DialogInterface.OnClickListener paramOnClickListener, DialogInterface.OnCancelListener paramOnCancelListener)
  {
    new AlertDialog.Builder(this).setMessage(paramString).setPositiveButton(android.R.string.ok, paramOnClickListener).setNegativeButton(android.R.string.cancel, paramOnClickListener).setOnCancelListener(paramOnCancelListener).create().show();
  }
  
  /**
   * Request codes 1 to 3 are the menu groups passed to requestPermissions. Only the first result
   * is checked because a single permission is requested. The pending save is cleared afterwards in
   * every case, granted or not.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveTrack(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveTrack(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        saveTrack(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    this.permissionRequestCode = -1;
    this.permissionTrackIndex = -1;
  }
  
  /**
   * Every broadcast is ignored unless the service holds this list, so playback of another list
   * does not drive these controls.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!Audio29953.this.isPlaylistPlaying()) {
        return;
      }
      // Each state sets the buttons, time label and blinking, and the list redraws after any
      // state.
      if ("fr.norvivan.ringtones.broadcast.STATE_CHANGED".equals(action))
      {
        String localState = paramIntent.getStringExtra("fr.norvivan.ringtones.extra.STATE");
        switch (AudioService.PlayerState.valueOf(localState))
        {
        case Preparing: 
          if (Audio29953.this.audioService != null) {
            Audio29953.this.setTrackTitle(Audio29953.this.audioService.getTrackTitle());
          }
          Audio29953.this.updatePlayPauseButtons(true);
          Audio29953.this.stopBlinking();
          if (Audio29953.this.seekBar != null) {
            Audio29953.this.seekBar.setProgress(0);
          }
          Audio29953.this.setCurrentTime("0:00");
          break;
        case Stopped: 
          Audio29953.this.resetProgress();
          Audio29953.this.updatePlayPauseButtons(false);
          Audio29953.this.stopBlinking();
          // A stop clears the title unless it already shows no_track.
          if ((Audio29953.this.statusText != null) && (!Audio29953.this.statusText.equals(Audio29953.this.getString(R.string.no_track)))) {
            Audio29953.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio29953.this.updateControls();
          Audio29953.this.updatePlayPauseButtons(true);
          Audio29953.this.stopBlinking();
          break;
        case Paused: 
          Audio29953.this.updatePlayPauseButtons(false);
          Audio29953.this.startBlinking();
          break;
        default: 
          break;
        }
        RecyclerView.Adapter localAdapter = Audio29953.this.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
        return;
      }
      // A missing position extra counts as 0.
      if ("fr.norvivan.ringtones.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio29953.this.seekBar != null)
        {
          int position = paramIntent.getIntExtra("fr.norvivan.ringtones.extra.SEEK_POSITION", 0);
          Audio29953.this.seekBar.setProgress(position);
          Audio29953.this.setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      // Empty text shows no_track; while stopped, new text replaces a title other than no_track
      // with an empty line.
      if ("fr.norvivan.ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String localText = paramIntent.getStringExtra("fr.norvivan.ringtones.extra.NOW_PLAYING_TEXT");
        if ((localText == null) || (localText.length() == 0)) {
          localText = Audio29953.this.getString(R.string.no_track);
        } else if ((Audio29953.this.audioService != null) && (Audio29953.this.audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (Audio29953.this.statusText != null) && (!Audio29953.this.statusText.equals(Audio29953.this.getString(R.string.no_track)))) {
          localText = "";
        }
        Audio29953.this.setTrackTitle(localText);
        return;
      }
      // TRACK_CHANGED leaves everything as it is; ERROR shows its message, if any, as the title.
      if ((!"fr.norvivan.ringtones.broadcast.TRACK_CHANGED".equals(action)) && ("fr.norvivan.ringtones.broadcast.ERROR".equals(action)))
      {
        String localMessage = paramIntent.getStringExtra("fr.norvivan.ringtones.extra.ERROR_MESSAGE");
        if (localMessage != null) {
          Audio29953.this.setTrackTitle(localMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles cache records with files on disk and with the player, off the main thread. activity
   * must be set before execute, and the returned flag tells onPostExecute whether to redraw.
   */
  final class CacheSyncTask
    extends AsyncTask<Object, Void, Boolean>
  {
    Audio29953 activity;
    
    @Override
    protected final Boolean doInBackground(Object... paramVarArgs)
    {
      Playlist localPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((localPlaylist != null) && (this.activity.cacheService != null))
      {
        boolean storageAvailable = CacheSettings.isStorageAvailable();
        boolean downloadAllowed = CacheSettings.canDownload();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int j = 0; (j < count) && (!isCancelled()); j++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(j);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              boolean isCurrent = localAudioItem.isSameAs(currentItem);
              // Only entries the cache service reports as downloaded are checked: a cached flag
              // without a readable local file is cleared, and a DOWNLOADED state gets the flag
              // back when its file exists or returns to NONE when not.
              if (this.activity.cacheService.isDownloaded(url))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(url);
                if (localCacheItem.cached)
                {
                  if (!((storageAvailable) && (this.activity.hasLocalFile(localCacheItem.localPath))))
                  {
                    this.activity.cacheService.setCacheFlag(url, false);
                    changed = true;
                  }
                }
                else if (localCacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((storageAvailable) && (this.activity.hasLocalFile(localCacheItem.localPath))) {
                    this.activity.cacheService.setCacheFlag(url, true);
                  } else {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState localState = localCacheItem.state;
                // A queued download restarts when downloading is allowed and the item may be
                // cached; a PLAYING or STREAMING record that is not the service's current track
                // becomes STOPPED.
                if ((downloadAllowed) && (localState == CacheItem.CacheState.QUEUED))
                {
                  if ((localAudioItem.isCacheable()) && (!localAudioItem.stream.isLive())) {
                    this.activity.cacheService.downloadFile(localAudioItem.url);
                  }
                }
                else if (((localState == CacheItem.CacheState.PLAYING) || (localState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's record mirrors the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged in any other state.
              if ((samePlaylist) && (isCurrent))
              {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file check runs; a cached entry whose file exists counts as
          // unchanged.
          int count = this.activity.playlist.size();
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem localAudioItem = this.activity.playlist.getItem(i);
            if (localAudioItem != null)
            {
              String url = localAudioItem.url;
              if (this.activity.cacheService.isDownloaded(url))
              {
                CacheItem localCacheItem = this.activity.cacheService.getCacheItem(url);
                if (localCacheItem.cached)
                {
                  if ((storageAvailable) && (this.activity.hasLocalFile(localCacheItem.localPath))) {
                    continue;
                  }
                  this.activity.cacheService.setCacheFlag(url, false);
                }
                else
                {
                  if (localCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.hasLocalFile(localCacheItem.localPath))) {
                    this.activity.cacheService.setCacheFlag(url, true);
                  } else {
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return new Boolean(changed);
    }
    
    @Override
    protected final void onPostExecute(Boolean paramBoolean)
    {
      // A cancelled task or an unchanged cache leaves the list alone.
      if ((!isCancelled()) && (paramBoolean) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter localAdapter = this.activity.recyclerView.getAdapter();
        if (localAdapter != null) {
          localAdapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {}
  }
  
  /**
   * LOADED and EXPANDED both adopt the manager's list with the stored modes, sync the service and
   * redraw; LOADED also saves it again, and EXPANDED stops the refresh indicator. NOT_LOADED
   * starts an expansion, and of the errors only ERROR_EXPANDING has an effect.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      boolean playlistLoaded = "fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean serviceTakesPlaylist = true;
      if (playlistLoaded)
      {
        // Judged against the list shown before this one: the service takes the new list when it
        // holds none or held the old one. With no service it is false, so no service call is made
        // below.
        if ((Audio29953.this.audioService == null) || ((Audio29953.this.audioService.getPlaylist() != null) && (!Audio29953.this.audioService.getPlaylist().isSamePlaylist(Audio29953.this.playlist)))) {
          serviceTakesPlaylist = false;
        }
        Playlist.RepeatMode localRepeatMode = Audio29953.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio29953.this.getShuffleMode();
        // The list comes through the manager's static field, not the intent.
        Playlist localPlaylist = Audio29953_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio29953.this.playlist = localPlaylist;
          Audio29953.this.playlist.repeatMode = localRepeatMode;
          Audio29953.this.playlist.shuffleMode = localShuffleMode;
          Audio29953.this.syncServicePlaylist(Audio29953.this.playlist);
          Audio29953.this.refreshList();
          Audio29953.this.updateModeIcons();
          Audio29953.this.savePlaylist();
          if (serviceTakesPlaylist)
          {
            Audio29953.this.audioService.setPlaylist(Audio29953.this.playlist);
            Audio29953.this.audioService.resumePosition = 0;
          }
          Audio29953.this.updateControls();
          if ((Audio29953.this.audioService != null) && (Audio29953.this.isPlaylistPlaying()) && (Audio29953.this.audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
            Audio29953.this.startBlinking();
          }
        }
        return;
      }
      if ("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio29953.this.expandPlaylist();
        return;
      }
      if ("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio29953.this.audioService == null) || ((Audio29953.this.audioService.getPlaylist() != null) && (!Audio29953.this.audioService.getPlaylist().isSamePlaylist(Audio29953.this.playlist)))) {
          serviceTakesPlaylist = false;
        }
        Playlist.RepeatMode localRepeatMode = Audio29953.this.getRepeatMode();
        Playlist.ShuffleMode localShuffleMode = Audio29953.this.getShuffleMode();
        Playlist localPlaylist = Audio29953_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null)
        {
          Audio29953.this.playlist = localPlaylist;
          Audio29953.this.playlist.repeatMode = localRepeatMode;
          Audio29953.this.playlist.shuffleMode = localShuffleMode;
          Audio29953.this.syncServicePlaylist(Audio29953.this.playlist);
          Audio29953.this.refreshList();
          Audio29953.this.updateModeIcons();
          if (serviceTakesPlaylist)
          {
            Audio29953.this.audioService.setPlaylist(Audio29953.this.playlist);
            Audio29953.this.audioService.resumePosition = 0;
          }
        }
        Audio29953.this.stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs nothing; for ERROR the STATUS extra names the failure, and an
      // expansion failure stops the indicator.
      if ((!"fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("fr.norvivan.ringtones.Audio29953.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String localStatus = paramIntent.getStringExtra("fr.norvivan.ringtones.PlaylistManager.extra.STATUS");
        if (localStatus != null)
        {
          switch (PlaylistStatus.valueOf(localStatus))
          {
          case ERROR_SAVING: 
          case ERROR_LOADING: 
            break;
          case ERROR_EXPANDING: 
            Audio29953.this.stopRefreshAnimation();
            return;
          default: 
            return;
          }
        }
      }
    }
  }
  
  /**
   * The empty onReceive ignores any broadcast sent to it.
   */
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {}
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent)
    {
      String action = paramIntent.getAction();
      if (!"fr.norvivan.ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "fr.norvivan.ringtones.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
