/*
 * Runs a music player screen. It builds or loads a playlist, shows it in a list, and drives a
 * bound playback service and a bound cache service, both by intents and by direct calls. onStart
 * binds both services and registers three local broadcast receivers. onStop saves the playlist,
 * cancels the cache sync, unbinds and unregisters. Playback broadcasts from the service update the
 * seek bar, the title, the play and pause buttons and the blink of the current time. Shuffle and
 * repeat modes are kept in shared preferences and copied onto both the screen's playlist and the
 * service's playlist.
 */
package com.evvolix.musica;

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
 * Acts as the click listener for the control bar and as the adapter's row click and row context
 * menu listener. A row's position therefore reaches either playTrack or the context menu groups
 * below.
 */
public class Audio591582 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Bundle keys for the track info dialog fields. onSaveInstanceState writes them and onCreate
     * reads them back, so an open dialog keeps its text across a configuration change.
     */
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Keys for the lastBadHtml URI, the item whose info is being fetched, and whether the info
     * dialog is open. A saved pending item makes onCreate treat the launch as a restart and fetch
     * the info again.
     */
    private static final String EXTRA_LAST_BAD_HTML = "LastBad7Html";
    private static final String EXTRA_PENDING_TRACK_INFO_ITEM = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Launch intent extra naming a row to play once the playback service is bound. onCreate reads
     * it with a default of -1, meaning no row was requested.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Ids of the managed dialogs. onCreateDialog builds each one once and onPrepareDialog fills it
     * every time it is shown.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Context menu group ids. Each menu item also carries the row position as its item id, so
     * onContextItemSelected learns both the action and the row. The three sound groups also serve
     * as runtime permission request codes in setSoundWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_NOW = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_SELECT_TRACK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_MARK_UNPLAYED = 18;
    private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes the parked sound
     * action only when this code comes back.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Name of the preferences file that holds the shuffle and repeat modes. The list scroll index,
     * player state and track index go instead to the activity's own preferences through
     * getPreferences.
     */
    private static final String PREFS_FILE = "com.evvolix.musica.AudioActivity";
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_TRACK_INDEX = "currentTrack";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * One day in milliseconds: 60 * 60 * 24 * 1000 = 86,400,000. It is passed to the playlist
     * manager as the maximum age of a saved playlist on a normal start and on restart.
     */
    private static final long PLAYLIST_VALID_MILLISECS = 60 * 60 * 24 * 1000;

    /**
     * Bundle keys for whether a refresh animation is waiting for its menu item and whether the
     * refresh action is shown at all.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * File the playlist manager loads from and saves to. loadPlaylist, expandPlaylist,
     * savePlaylist and the load intent built for play-and-download all share it.
     */
    private static final String PLAYLIST_FILENAME = "Audio591582_playlist.json";

    /**
     * Static field that is never read or written anywhere else in this class.
     */
    private static boolean sEnabled = true;

    /**
     * True when the track arrays need expanding through the playlist manager. It selects the
     * manager path instead of the in-place resource build, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;

    private AudioCacheApi cacheApi;
    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * State of the track info dialog. showTrackInfo fills these strings, onPrepareDialog shows
     * them, and the saved state bundle carries them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Root of the inflated track info layout. It is created in onCreateDialog and stays null until
     * that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. onSaveInstanceState captures it, and
     * onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Menu group and row waiting on a permission grant or on the write-settings screen. Both are
     * -1 when nothing is pending, and every path sets or resets them together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refresh action item. It is null before the menu is built and when the refresh action has
     * been removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before refreshItem exists. onCreateOptionsMenu
     * then starts the animation once the item is there.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh action. It follows playlistExpandable on a fresh
     * launch and is restored from the bundle on recreation.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first row plays once both the service and the playlist are ready. onCreate
     * sets it false, and both consumers clear it after use.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. onStart skips binding while either is true, and onStop unbinds if either
     * is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Launch-requested row. Whichever of onServiceConnected or refreshPlaylistAdapter first finds
     * both the playlist and the service ready consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * The playlist this screen shows. It is replaced by the service's instance when the ids match,
     * and by the manager's cached list after a load or an expand.
     */
    private Playlist playlist;
    private AudioService audioService;

    /**
     * Set from bindService's return value in onStart and again on connection. Cleared on
     * disconnect and on unbind.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * These flags gate the context menu entries and the share action. Nothing in this class
     * changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;

    private boolean notificationMenuEnabled = true;

    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    private SeekBar seekBar;

    private TextView currentTimeView;

    /**
     * Visibility the next blink tick applies to the current time view. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler created with the activity. It posts dialog removal and dialog display
     * from callbacks that may run elsewhere.
     */
    private final Handler handler = new Handler();

    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, also saved in the bundle. Several checks compare it with
     * the no-track string to decide whether a new title may overwrite it.
     */
    private String statusText;

    /**
     * The running track info lookup. It is kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info the progress dialog should fetch. It is set before showDialog and cleared
     * when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Compared by isNewTrackInfo with a stream URI: a match skips the network lookup. Declared
     * volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Colours for the control icons and texts. applyToolbarTheme overwrites both in onCreate
     * before any icon is tinted.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;

    private int toolbarColor;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cache sync pass started when the cache service connects. onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * One toast is reused, so quick mode changes replace its text instead of queueing a new toast
     * each time.
     */
    private Toast toast = null;
    /**
     * Display rotation read in onCreate. It stays -1 if the window manager returns no display.
     */
    private int lastRotation = -1;

    /**
     * Resolved once in onCreate and used for the fallback share text built from the app name.
     */
    int appNameResId = -1;

    /**
     * Connection to the playback service. On connect it adopts the service's playlist when the ids
     * match, or hands this screen's playlist to a service that has none. It then starts any
     * pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the service to return a ServiceBinder. A null service reference is
            // allowed for by the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Redraws the controls now that isPlayingThisPlaylist can consult the service.
            refreshPlaybackUi();

            // A track left paused before the screen was recreated gets its blinking time display
            // back.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist with the same id wins, so the screen shows the
                // service's current index and state. A null or empty one is replaced by this
                // screen's list. A non-empty list with another id is left playing as it is.
                if (p != null && p.size() != 0) {
                    if (playlist.hasSameId(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A launch-requested row takes precedence over the generic auto-play. Both flags
                // are cleared, so the play happens only once per launch.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // The indicators read the saved preferences, so they are correct whichever playlist
            // instance was kept above.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it selects and loads the cache files, then
     * starts a CacheSyncTask that checks each playlist row against its cache record.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.load("Audio591582_cache.dat");

            // Bring the cache records in line with the playlist and the playback
            cacheTask = new CacheSyncTask();
            // The task reaches the playlist and both services through this field, so the field
            // must be set before execute.
            cacheTask.activity = Audio591582.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            cacheApi = null;
        }

    };

    /**
     * Drives the paused-state blink. startBlinking and stopBlinking call start and stop, and each
     * tick runs the Runnable below.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Toggles the current time view on each tick while paused
        @Override
        public void run() {
            // Ticks do nothing until setCurrentTimeText has looked up and stored the view.
            if (!(currentTimeView == null)) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, moving the seek bar and the current time. It
     * reposts itself only while isPlaying is true, so a pause or stop ends the loop;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // When the position is -1 the time text falls back to 0:00. The seek bar is
                    // handed -1, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio591582.this.progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Applies playback broadcasts to the control bar. Every broadcast is dropped unless the
     * service is playing this screen's playlist, so playback started elsewhere leaves these
     * controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evvolix.musica.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.evvolix.musica.extra.STATE");
                intent.getIntExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);

                // The sender must put a valid PlaybackState name in the extra; valueOf throws on null
                // or an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // The sender must have filled the extra, because a null name makes valueOf throw
                // before this switch runs.
                switch (state) {
                    // Stopped resets the seek bar and buttons and clears any title other than the
                    // no-track text. A null title or the no-track title is left as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new track's text at once and resets the position to zero
                    // before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing reruns the full refresh. That sets the duration, restores the title
                    // and restarts the one-second progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the list reflects the new state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
            else if ("com.evvolix.musica.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.evvolix.musica.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evvolix.musica.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while
                // stopped is blanked when the title shows something other than no-track, which
                // matches what the Stopped case does.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evvolix.musica.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.evvolix.musica.broadcast.ERROR".equals(action)) {
                // A broadcast without message text leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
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
            if ("com.evvolix.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.evvolix.musica.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the playlist manager's results. A loaded or expanded list replaces this screen's
     * playlist, keeps the saved modes and takes over the service's position. A failed load falls
     * back to expanding the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. The service counts as holding this list
                // when it has no playlist at all, or one with the old list's id.
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                // The modes are read before the swap so the new list gets the user's current
                // choice rather than whatever the manager stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio591582_PlaylistManager.getCachedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current index and playback state onto the new list
                    // before it is shown.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // Only the loaded path saves here. An expanded list is saved by the manager,
                    // because expandPlaylist sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // In case paused state got lost
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved list, so the arrays are expanded afresh. expandPlaylist
                // also starts the refresh animation, which PLAYLIST_EXPANDED or an expand error
                // later stops.
                expandPlaylist();
            }
            else if ("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio591582_PlaylistManager.getCachedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops even when no cached list came back.
                stopRefreshAnimation();
            }
            else if ("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expand error ends the refresh animation. Save and load errors
                        // change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Dispatches context menu picks by group id. The item id is the row position set in
     * onCreateItemContextMenu, and -1 marks an item not built there, which goes to the base class.
     * A branch whose guard fails breaks out and still returns true, so the pick is consumed either
     * way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            // Setting a sound needs write-settings access first. Without it, the group and row are
            // parked, the user is offered the system settings page, and onActivityResult resumes
            // the action.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String listeningTo = getListeningToText(item);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        }
                        else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog. onPrepareDialog for that dialog
            // starts the lookup, reading pendingItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        item.source.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS_ID);
                    }
                }
                break;

            // Play-and-download builds a play intent for this row, wraps it in a PendingIntent and
            // passes it with the download request as the auto-play intent. Live streams and items
            // that cannot be downloaded skip this and just break out.
            case MENU_GROUP_PLAY_NOW:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        // The system treats PendingIntents that differ only in extras as one, so
                        // each gets its own request code to keep this row's track index and title.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;

                        Intent playIntent = new Intent("com.evvolix.musica.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_ID", p.id);
                        }
                        // Adds the manager prefix, and a PendingIntent that loads
                        // PLAYLIST_FILENAME, next to the track index and playlist id.
                        playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_MANAGER_PREFIX", Audio591582_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.evvolix.musica.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio591582_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request is sent as an intent, which starts the
                            // cache service if needed.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, autoplayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            // Queues a download without playing. As above, live streams and items that cannot be
            // downloaded fall through.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(item.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service. There is no intent fallback for this
            // action.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Both groups play the row through playTrack, which also makes it the playlist's
            // current index.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_SELECT_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only on the row that is current in the service's copy of this
            // playlist, so a menu built for another row does nothing.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean currentTrack = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (currentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets the row's saved position to zero. For the service's current row it also seeks
            // the player to 0. Any other row needs the cache service, and without it nothing
            // changes and the list is not redrawn.
            case MENU_GROUP_MARK_UNPLAYED:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    boolean plays = playlist.hasSameId(audioService.getPlaylist());
                    boolean current = plays && playlist.isCurrentIndex(position);
                    if (current) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(position), 0);
                        }
                        updated = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getItemUri(position), 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case MENU_GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.evvolix.musica.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Loads the ad into the content layout when the base class asks for a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the control bar and the list, and restores the dialog, title and refresh state. It
     * then either asks the playlist manager for a saved or expanded list or builds the playlist
     * from resources at once. Binding the services is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio591582_activity_title);

        // The controls are inflated from a ViewStub. NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The two buttons are kept in fields because updatePlayPauseButtons toggles their
        // visibility on every state change.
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
        button = (ImageButton) findViewById(R.id.stop);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Fixed size means changes to the adapter's contents do not change the list's own size,
        // which spares a relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when the info dialog was open or a lookup was pending. For such a launch
        // loadPlaylist gets a maximum age of 0.
        boolean restarting = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            restarting = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(EXTRA_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(EXTRA_PENDING_TRACK_INFO_ITEM);
            if (pendingItem != null) {
                restarting = true;    // get the info again
            }
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            // Restores the last title, so a recreated screen keeps an error or track text until
            // the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // While the manager is already loading, its coming broadcast will deliver the playlist, so
        // no second request is made.
        if (!Audio591582_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpanding(this, R.array.Audio591582_track_types, R.array.Audio591582_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, a cold start passes 86,400,000 ms, while a restore with the info
                // dialog open or a lookup pending passes 0.
                long maxAge = showingTrackInfo || restarting ? 0 : PLAYLIST_VALID_MILLISECS;
                loadPlaylist(maxAge);
            }
            else {
                // The playlistPath and activityClassName must match those in expandPlaylist. isPlayingThisPlaylist and
                // the receivers recognise the service's playlist as this screen's through
                // hasSameId on this id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio591582/playlist_1030927_794668_591582";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio591582_track_files, R.array.Audio591582_track_titles,
                        R.array.Audio591582_track_descriptions,
                        R.array.Audio591582_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();

                // A list built from resources is ready at once. onServiceConnected hands it to the
                // service if the service holds no playlist.
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // Only a fresh launch computes expandability again here; a recreated screen already
            // restored it from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpanding(this, R.array.Audio591582_track_types, R.array.Audio591582_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the refresh animation for an expansion still running from before
            // recreation.
            if (Audio591582_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // -1 means no toolbar tint is known yet, so applyToolbarTheme derives the colours from the
        // theme.
        applyToolbarTheme(-1);
    }

    /**
     * Return from the system write-settings screen. If access was granted and an action is parked,
     * it continues through setSoundWithPermission, which may still ask for storage permission. If
     * access was refused, the parked state is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continue processing
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Give up
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. A null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            // Play needs the connected service. It hands over this screen's playlist and plays its
            // current index; with no playlist it plays index 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop send the action even when the service is playing another screen's
            // playlist.
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only this list's current row moves, the rows are redrawn, and nothing starts
            // playing.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
                else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast that names the new state.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    /**
     * Fills the managed dialogs each time they are shown. The info dialog copies the stored fields
     * into its views and hides the heading, divider and text of each empty field. The progress
     * dialog starts the lookup that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_ID) {
            // Nothing is filled unless showTrackInfo marked the dialog as shown and its view
            // exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title falls back to the no-title string instead of being hidden like
                // the other fields.
                String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                tv.setText(text);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each optional field hides its heading, divider and text together when it is null or
            // empty. The four fields below follow the same pattern.
            if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);

                    // The scroll offset is restored only when a description is shown. The call is
                    // posted so it runs after layout has measured the text.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {

                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS_ID) {
            // Without a pending item there is nothing to fetch. The removal is posted because the
            // dialog is still being prepared.
            AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    });
                }
                return;
            }
            // Live streams go through the action lookup unless the URI matches lastBadHtml. A
            // match shows the item with the empty result, which gives just its title and
            // description.
            if (item.source.isLiveStream()) {
                String url = item.uri;
                if (isNewTrackInfo(url)) {
                    pendingItem = item;
                    Audio591582_TrackInfoActionCallback callback = new Audio591582_TrackInfoActionCallback(Audio591582.this, item);
                    ActionListener listener = new ActionListener(callback);
                    trackInfoTask = listener;
                    listener.execute(new String[]{url});
                }
                else {
                    showTrackInfo(item, ActionResult.none());
                }
            }
            else {
                // Other items read their tags: assets from an opened file descriptor, everything
                // else from the URI.
                pendingItem = item;
                Audio591582_TrackInfoShoutcastCallback callback = new Audio591582_TrackInfoShoutcastCallback(Audio591582.this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path joins the playlist folder and the item URI. For example,
                        // folder music and URI a.mp3 give music/a.mp3, while an empty or null
                        // folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        assetTask.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e) {
                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio591582_TrackInfoAssetErrorTask(Audio591582.this, item));
                        }
                    }
                }
                else {
                    ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * A row tap plays that row. Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Every entry uses the row position as its item id, which
     * onContextItemSelected reads back. Which playback entries appear depends on whether the
     * service plays this playlist and whether this row is its current one.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when hasTelephony reports a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }

        // Cache and playback groups, each only where onContextItemSelected acts on this row
        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
            menu.add(MENU_GROUP_PLAY_NOW, position, Menu.NONE, R.string.audio_context_menu_play_and_download);
            menu.add(MENU_GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        // Cancel appears only while the row's cache status is QUEUED or DOWNLOADING.
        if (item != null && cacheService != null) {
            CacheItem.CacheStatus cacheStatus = cacheService.getCacheItem(item.uri).status;
            if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
        }
        // Other rows of the playing list get skip-to. The current row gets play when the service
        // is paused or stopped. When another list or none is playing, any row gets play once the
        // service is connected.
        boolean isInService = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
        if (isPlayingThisPlaylist()) {
            if (!isInService) {
                menu.add(MENU_GROUP_PLAY_TRACK, position, Menu.NONE, R.string.audio_context_menu_skip_to);
            }
            else if (audioService.isPaused() || audioService.isStopped()) {
                menu.add(MENU_GROUP_SELECT_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
            }
        }
        else if (audioService != null) {
            menu.add(MENU_GROUP_SELECT_TRACK, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (isInService && audioService.isPlaying()) {
            menu.add(MENU_GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        if (isInService && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(MENU_GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        // Reset position is shown for the current row, or for any row when both services are
        // connected. These are the cases in which the handler can act.
        if (isInService || (audioService != null && cacheService != null)) {
            menu.add(MENU_GROUP_MARK_UNPLAYED, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
        if (item != null && cacheService != null && cacheService.isCached(item.uri)) {
            menu.add(MENU_GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Inflates the options menu, pins the share action and keeps the refresh item only when
     * needRefreshAction is set. A refresh animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate menu from XML resource
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Creates each managed dialog once; onPrepareDialog fills it on every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can find the text
                // views and the scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated screen
                                // does not fill or reopen the dialog.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();
                break;

            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the lookup and removes the dialog, so the
                        // next request builds a fresh one. With no task running the dialog only
                        // closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }

                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Cancels any running lookup and drops the references. Unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items not marked handled go to the base class, and its answer
     * decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // Saves the scroll row and current index before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";

                // While the service is prepared, the text comes from its now-playing text plus the
                // URL of a remote item. Otherwise it comes from this playlist's current item. For
                // example, now-playing text Song over a remote file gives the listening-to
                // sentence for Song, a space, then the URL.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            String url = item.uri;

                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += url;
                        }
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        listeningTo = getListeningToText(item);
                    }
                }
                // With nothing known, the app name fills the sentence.
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the current row only while this playlist is in the service and not
                // stopped. Otherwise a toast explains there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else {
                    android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // The shuffle items set the mode without a toast and are not marked handled, so the
            // base class also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the scroll position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Checks the submenu items that match the saved shuffle and repeat modes. Any repeat mode
     * other than the two named ones checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(repeatId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the menu groups passed in setSoundWithPermission. A grant sets the
     * sound for the parked row, and any result clears the parked state.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist, reads the manager's status. EXPANDED triggers
     * expandPlaylist, SAVED triggers loadPlaylist with the one-day maximum age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio591582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_VALID_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog fields, the pending lookup item, the refresh flags and the title for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(EXTRA_PENDING_TRACK_INFO_ITEM, pendingItem);
        }

        outState.putString(EXTRA_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing and its view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers. Each step is
     * guarded, so a repeated start neither binds nor registers twice, and onStop undoes all of it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService, so another onStart during the bind does not bind again.
            serviceBinding = true;
            Intent intent = new Intent("com.evvolix.musica.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bound to the audio cache service while started
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound. cacheBound then stays
            // false and the next start tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers are registered with the local broadcast manager, so they receive only
        // broadcasts sent through it within this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.evvolix.musica.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.evvolix.musica.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.evvolix.musica.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.evvolix.musica.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.evvolix.musica.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction("com.evvolix.musica.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.evvolix.musica.Audio591582.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        // Draws the controls from whatever is known before the service connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache sync,
     * unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio591582_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is unbound too, because bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Uses the toolbar colour as the control bar background unless it is -1, then retints the
     * controls with the given tint.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int tint) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(tint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591582_activity_title);
    }

    /**
     * Takes the active tint from the argument, or from the toolbar theme's primary text colour
     * when the argument is -1. The inactive tint is the theme's secondary colour for it. Play,
     * pause, previous, next and the texts use the active tint, while the shuffle and repeat icons
     * start inactive until updateModeIndicators recolours them.
     */
    private void applyToolbarTheme(int titleTint) {
        if (titleTint == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeTint = titleTint;
        }
        // With no toolbar theme attribute, both tints stay equal.
        inactiveTint = activeTint;
        // Get contrasting color for inactive tint
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeTint);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(activeTint);
        }
    }

    /**
     * Builds "title (artist, album, year)" from only the parts present, then appends the URI when
     * the item is remote. For example, title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)" followed by the URI. With no title, the URI alone is used. With no item, the
     * inserted text is empty. The result always goes through R.string.listening_to.
     */
    private String getListeningToText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // For example, only album and year give Song (Album, 1999), and only a year gives
                // Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    trackText = track + " (";
                    if (hasArtist) {
                        trackText += trackArtist;
                        if (hasAlbum) {
                            trackText += ", ";
                            trackText += trackAlbum;
                        }
                    }
                    else {
                        if (hasAlbum) {
                            trackText += trackAlbum;
                        }
                    }
                    if (hasYear) {
                        if (hasArtist || hasAlbum) {
                            trackText += ", ";
                        }
                        trackText += trackYear;
                    }
                    trackText += ")";
                }
                else {
                    trackText = track;
                }

                if (item.isRemote()) {
                    String url = item.uri;
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += url;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackText);
    }

    /**
     * Parks the group and row, then checks for write external storage permission. Without it, a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult finishes the
     * job. With it, the sound is set at once and the parked state is cleared.
     */
    private void setSoundWithPermission(int menuGroup, int position) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still holds the menu group here, so
                                        // it serves as the request code.
                                        ActivityCompat.requestPermissions(Audio591582.this,
                                                new String[]{permission},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            }
            else {
                // The menu group doubles as the permission request code
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        menuGroup);
            }
        }
        else {
            // Groups other than the three sound groups do nothing here, but still clear the parked
            // state.
            switch (menuGroup) {
                case MENU_GROUP_SET_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Makes the row current in this playlist, hands the playlist to the service and sends a play
     * action for that row. Nothing is sent when the adapter has no item at the position or the
     * service is not connected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is looked up through the adapter, so the list must already have an adapter with
        // that row.
        AudioItem item = a != null ? a.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", position);

                startService(intent);
                // setTrackTitle will look the title view up again.
                trackTitleView = null;
                // If the connection has dropped, binding again triggers onServiceConnected, which
                // redraws. Otherwise the redraw happens now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME with the given maximum age. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.evvolix.musica.Audio591582.PlaylistManager.action.LOAD", null, this, Audio591582_PlaylistManager.class);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Seeds the manager's cached playlist with a list that has this screen's id, playlistPath and
     * modes but no track resources. It then asks the manager to expand the track arrays and save the
     * result. PLAYLIST_EXPANDED reads the expanded list back through getCachedPlaylist.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvolix.musica.Audio591582.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio591582_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistPath = "Audio591582/playlist_1030927_794668_591582";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        Audio591582_PlaylistManager.setCachedPlaylist(builder.build());

        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591582_track_files);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591582_track_titles);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591582_track_descriptions);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591582_track_types);

        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Collapses the refresh action view and clears any waiting request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Expands the refresh action view if the item exists. Otherwise it records the request, so
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            // Save that the refresh icon needs to be animated
            refreshPending = true;
        }
    }

    /**
     * Creates or updates the adapter for the current playlist and restores the saved scroll row.
     * It then plays a requested row, or the first row when autoPlayOnStart is set, if the service
     * is stopped or is paused on another playlist.
     */
    void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591582));
        }
        else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The scroll index is the one savePlaybackState stored in the activity's own
            // preferences, or 0 when absent.
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrackIndex >= 0) {
            // If the playlists differ or nothing is currently playing, change the track
            boolean same = playlist.hasSameId(audioService.getPlaylist());

            // A playing service, or one paused on this same playlist, is left alone. For example,
            // a service paused on another list is switched to this one, but a playing one is not.
            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(autoPlayTrackIndex);
            }

            autoPlayTrackIndex = -1;
        }
        else {
            if (!autoPlayOnStart) {
                return;
            }
            // If the playlists differ or nothing is currently playing, change the track
            boolean same = playlist.hasSameId(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        }

        // Cleared on both branches, so auto-play fires at most once per launch.
        autoPlayOnStart = false;
    }

    /**
     * Reads the repeat mode name from the preferences file, defaulting to OFF. valueOf throws on a
     * stored name that is not a constant. The playlist and service fallbacks apply only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and as the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, updates the
     * icon, saves the mode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when switching to shuffle and its tracks
            // differ from this list's, or this list is null. Switching to sequential reorders
            // neither list here.
            if (shuffle ? (playlist != null ? !p.hasSameTracks(playlist) : true) : false) {
                p.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the stored mode is on disk before the next read.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to this playlist, updates the icon, saves the name
     * and shows an optional toast. Unlike shuffle, the mode reaches the service even when it plays
     * another playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat-one has its own icon. Repeat-all and off share an icon and differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int themeColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    img.setColorFilter(themeColor);
                    img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Ends a lookup and shows its result. The task and pending item are cleared at once. Then, on
     * the main thread, the progress dialog is removed, the title and statistics are built, the
     * fields are filled and the info dialog is shown. A null result or the empty result gives only
     * the item title.
     */
    void showTrackInfo(final AudioItem item, final ActionResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_ID);

                            String streamName;
                            String streamDescription;

                            if ((result != null) && (result != ActionResult.none())) {
                                String newline = System.getProperty("line.separator");
                                // When the result has a description, the title becomes the item
                                // title, a blank line, then the description.
                                streamName = result.getDescription().length() > 0
                                        ? item.title + newline + newline + result.getDescription() : item.title;

                                String statistics = "";

                                // A non-zero stream status reads as online. The statistics lines
                                // are joined with the platform line separator.
                                String statusDesc = result.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                                statistics += statusDesc;
                                statistics += newline;
                                statistics += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                                statistics += newline;
                                statistics += getString(R.string.metadata_peak_listeners, result.peakListeners);
                                statistics += newline;
                                statistics += getString(R.string.metadata_max_listeners, result.maxListeners);
                                statistics += newline;
                                statistics += getString(R.string.metadata_bitrate, result.bitrate);
                                streamDescription = statistics;
                            }
                            else {
                                streamName = item.title;

                                streamDescription = "";
                            }

                            trackInfoTitle = streamName;
                            trackInfoShoutcast = streamDescription;
                            // Artist, album and year are blanked, so onPrepareDialog hides those
                            // rows.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO_ID);

                            isNewTrackInfo(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * Shuffle recolours the current icon with the active tint. Sequential and any other mode reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    img.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes from the preferences and updates both icons.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Moves the service's position onto a new list before it replaces the old one. If the
     * service's list differs from the screen's and has a different id from the new list, the
     * method returns and changes nothing. Otherwise the new list takes the service's index where
     * one is found and the service's playback state, and is handed to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.prepare();
                if (!p.isEqualTo(playlist)) {
                    if (!p.hasSameId(newPlaylist)) {
                        return;
                    }
                    int index = p.getCurrentIndex();
                    // The service's own index is kept only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // as the same item and then by URI. The result is -1 when nothing matches, and
                    // isValidIndex then leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.isSameItem(p.getItem(index), audioService.getCurrentItem())) {
                        // find the index of the current track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service holds a list, even when no
                // index was carried over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, the playlist's playback state and its current index in
     * the activity's own preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the scroll restore goes to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the connected service holds a list with this screen's id. It is false before the
     * connection arrives or when there is no playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null) {
            return false;
        }
        return playlist != null && playlist.hasSameId(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the resolved path
     * exists on disk.
     */
    private boolean hasCachedFile(String file) {
        return cacheService != null && file != null && file.length() > 0 && new File(cacheService.getFilePath(file)).exists();
    }

    /**
     * Needs mounted external storage, a playlist and a valid row. A live stream is refused, and so
     * is a ringtone on a device without a phone radio. Otherwise the item, folder and type go to
     * SetRingtoneService; each refusal shows a toast.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // Can't set stream as sound
                        android.widget.Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Checked after the live-stream test, so a stream on such a device gets the
                    // stream message.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else {
            android.widget.Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Parks the group and row and asks the user. OK opens the system write-settings page for this
     * package with REQUEST_MANAGE_WRITE_SETTINGS. The negative button or a dismissal clears the
     * parked state.
     */
    private void requestWriteSettingsPermission(final int menuGroup, final int position) {
        pendingRequestCode = menuGroup;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evvolix.musica"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Before API 23 there is no runtime check for this access, so the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resourceId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns false only when a telephony manager exists and reports no phone type. A missing
     * manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Shows pause while this screen's playlist is playing and play otherwise, so exactly one of
     * the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the saved state and later
     * comparisons see it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws the controls from the service. When it plays this list, the seek bar is enabled,
     * sized, positioned and given a listener, an empty title is filled, and the one-second loop
     * starts if it is playing. Otherwise everything resets to 0:00 with the no-track title.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = false;
            if (audioService != null) {
                playingThis = isPlayingThisPlaylist();
                if (playingThis) {
                    seekBar.setEnabled(true);
                    boolean prepared = audioService.isPrepared();
                    if (prepared) {
                        seekBar.setMax(audioService.getDuration());
                        // An existing title other than the no-track text is kept, so an error
                        // message is not overwritten.
                        if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        int position = audioService.getCurrentPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            String time = TimeFormat.format(position);
                            setCurrentTimeText(time);
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            String time = TimeFormat.format(duration);
                            setTotalTimeText(time);
                        }
                        else {
                            setTotalTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Starts the one-second loop in progressRunnable, which stops itself
                            // once playback stops.
                            seekBar.postDelayed(progressRunnable, 1000);
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }

                    // A user drag seeks the service only while it plays this list, but the time
                    // text follows the thumb either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String time = TimeFormat.format(progress);
                                setCurrentTimeText(time);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                    });
                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
            if (!playingThis) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Also forces the time view visible, because a tick may have hidden it. Nothing happens before
     * the view has been looked up.
     */
    void stopBlinking() {
        if (!(blinkController == null) && !(currentTimeView == null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the current list to the manager through its static cache, then asks it to save to
     * PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvolix.musica.Audio591582.PlaylistManager.action.SAVE", null, this, Audio591582_PlaylistManager.class);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio591582_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reconciles each playlist row with its cache record off the main thread after the cache
     * service connects. Saved records whose file is gone are unsaved, downloaded records become
     * saved or none depending on whether the file exists, and queued rows are queued again when
     * downloads are allowed. Stale playing marks become stopped, and the service's current row is
     * marked playing, streaming or paused. If anything changed, onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio591582 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectsArray) {
            boolean changed = false;

            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }
            else {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared with an empty
                    // item.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // Checked on each row, so onStop's cancel ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);

                                if (ci.saved) {
                                    // With caching disabled, a saved record is unsaved even if its
                                    // file exists.
                                    if (!(cacheEnabled && activity.hasCachedFile(ci.fileName))) {
                                        // If was saved but the file does not exist, then the cache is to be cleared
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // A downloaded but unsaved record becomes saved if its file is
                                    // present, otherwise it is reset to none; either way the list
                                    // is marked for redraw.
                                    if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cacheEnabled && activity.hasCachedFile(ci.fileName)) {
                                            activity.cacheService.setSaved(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                // Reads the status from the record fetched above, before any of
                                // the updates just made.
                                CacheItem.CacheStatus status = ci.status;

                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A playing or streaming mark survives only on the row the
                                    // service is playing now.
                                    if (!isServicePlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            if (isServicePlaylist && isCurrentTrack) {
                                // Reflect whether the current track is playing or paused
                                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

                                boolean updated = false;

                                // A stopped service leaves the current row's status untouched.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheStatus.PLAYING;
                                    }
                                    updated = true;
                                }
                                else {
                                    if (activity.audioService.isPaused()) {
                                        status = CacheItem.CacheStatus.PAUSED;
                                        updated = true;
                                    }
                                }

                                if (updated) {
                                    activity.cacheService.setStatus(uri, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the saved and downloaded checks run; queue
                    // and playback marks are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem ci = activity.cacheService.getCacheItem(uri);
                                if (ci.saved) {
                                    if (!(cacheEnabled && activity.hasCachedFile(ci.fileName))) {
                                        // If was saved but the file does not exist, then the cache is to be cleared
                                        activity.cacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (ci.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cacheEnabled && activity.hasCachedFile(ci.fileName)) {
                                            activity.cacheService.setSaved(uri, true);
                                        }
                                        else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass leaves the list untouched.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

}
