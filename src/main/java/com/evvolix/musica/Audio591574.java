/*
 * Shows one playlist of audio tracks in a list. It controls playback through a bound audio service
 * that it drives with start-service intents, and reflects that service's state in a seek bar, time
 * labels, play and pause buttons and shuffle and repeat indicators. The playlist is either built
 * synchronously from four resource arrays or loaded, expanded and saved by a playlist manager
 * service. That service answers through local broadcasts, and playlists are handed to and from it
 * through its static current-playlist slot. onStart binds the audio and cache services and
 * registers three receivers, and onStop saves, unbinds and unregisters them. Per-track context
 * menus lead to a write-settings then storage-permission chain for setting sounds, to sharing, to
 * cache downloads and to a track info dialog filled by background tasks.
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
 * Render a list of audio items and allow the user to play them.
 */
public class Audio591574 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Context menu groups; the ringtone, notification and alarm groups are also the permission request codes
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids are read back with getGroupId in onContextItemSelected. The item id of every entry
     * carries the track index instead, so each group value here must differ from every other group
     * value.
     */
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND_MENU = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_PLAY_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_SKIP_TO = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They live in a
     * separate id space from the menu groups, so sharing the value 2 with the notification group
     * does not clash.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen. It is matched in onActivityResult, unlike
     * codes 1 to 3, which come back through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum saved-playlist age passed to
     * loadPlaylist on a normal start and from onRestart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Preference file read and written by getPrefs for shuffle and repeat modes only. The list
     * position, play state and current track keys are stored through getPreferences(MODE_PRIVATE),
     * which is a different, activity-private file.
     */
    private static final String PREFERENCES_NAME = "com.evvolix.musica.AudioActivity";
    private static final String SHUFFLE_PREFERENCE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_PREFERENCE_KEY = "REPEAT_MODE";
    private static final String PREFERENCE_LIST_INDEX = "listIndex";
    private static final String PREFERENCE_PLAY_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    /**
     * The same file name goes into the LOAD, SAVE and EXPAND intents and into createLoadIntent, so
     * every manager operation works on one saved playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio591574_playlist.json";
    /**
     * Assigned to expander.playlistPath in both build paths, so both paths use the same key.
     */
    private static final String PLAYLIST_KEY = "Audio591574/playlist_1030927_794668_591574";

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance. isParentReachable queries it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * A non-null receiver means it is registered. onStart creates and registers each one only
     * while it is null, and onStop unregisters each one and sets it back to null, so registrations
     * never stack.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on each cache service connection and cancelled in onStop, so a background pass does
     * not outlive the started period.
     */
    private CacheSyncTask cacheSyncTask;


    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate resolves it once through AppInfo, and the share actions
     * use it as the fallback text.
     */
    int appNameResId = -1;

    /**
     * True when the resource track list needs expanding. It decides whether onStop saves the
     * playlist and whether onRestart reloads or re-expands it, and it survives recreation through
     * the saved instance state.
     */
    private boolean playlistExpandable;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Non-null only while the options menu was built with refreshNeeded set. Otherwise the refresh
     * item is removed and this field is cleared.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation should run but the menu item did not exist yet.
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean refreshPending;
    private boolean refreshNeeded; // show the refresh action on the menu
    /**
     * Set only on a fresh launch that did not come from the notification. It is consumed the first
     * time both a playlist and a connected service exist, whichever of refreshPlaylistView or
     * onServiceConnected gets there first.
     */
    private boolean autoPlayPending;

    private View trackInfoView;   // track info dialog View
    boolean showingTrackInfo;
    String trackInfoShoutcast;   // shoutcast info
    String trackInfoDescription; // description we got from the audio item
    String trackInfoTitle; // Title we got from the item
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Written from the dialog's scroll view in onSaveInstanceState and reapplied by a posted
     * scrollTo in onPrepareDialog. showTrackInfo resets it to 0 so a fresh dialog starts at the
     * top.
     */
    int trackInfoScrollY;       // scroll position of the track info dialog
    /**
     * Non-null while a metadata or status fetch runs. Cancelling the progress dialog or destroying
     * the activity cancels it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set before the progress dialog is shown, because onPrepareDialog reads it to decide what to
     * fetch. It is also saved as "GettingTrackInfo", so a recreated activity can start the fetch
     * again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the url whose status fetch failed with a not-a-status-page or I/O error. isNewHtml
     * compares against it, so that live stream is shown without fetching again. It is volatile
     * because a callback writes it while other code reads it.
     */
    volatile String lastBadHtml;

    /**
     * Compared against the no_track string in several places to decide whether the title may be
     * replaced. It is saved as "StatusText" and reapplied in onCreate.
     */
    private String statusText; // text shown in the track title display location
    /**
     * These views live inside the inflated music controls and are looked up lazily. onStop clears
     * trackTitleView and seekBar so they are found again after the activity returns.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioCacheApi cacheApi;


    /// Toast used for quick messages.
    private Toast toast=null;

    /// Default Highlight color
    private int highlightColor = -536870913;
    /**
     * applyThemeColors replaces both colors. The dim color is derived from the highlight color
     * through the toolbar theme's secondary text color, or equals the highlight color when the
     * theme has no toolbar_theme attribute.
     */
    private int dimColor = -536870913;  // dimmed color
    /**
     * Both values are reset to -1 on every completion, denial or cancel path. onActivityResult
     * resumes the chain only when both differ from -1.
     */
    private int permissionRequestCode=-1; // permission task pending
    private int pendingTrackIndex=-1; // track index for permission task

    /**
     * bindRequested turns true as soon as bindService is called, and serviceBound turns true only
     * when onServiceConnected runs. Together they stop onStart and playTrack from binding twice,
     * and they let onStop unbind a binding whose connection has not arrived yet.
     */
    private boolean serviceBound  = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the creation of its context menu entry and the handling of that entry
     * in onContextItemSelected. The ringtone entry also requires hasTelephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuShown = true;  // show Share Item in app bar;
    /**
     * Toggled by the blinkHelper runnable on each tick, so the current time label alternates
     * between visible and invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private AudioService audioService;
    /**
     * cacheBound comes from bindService's return value in onStart, so it can be true while
     * cacheService is still null. Code that uses the cache checks cacheService itself.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Constructed with the activity on the main thread, so runnables posted to it run on the main
     * looper. showTrackInfo and the asset-failure path use it to swap dialogs.
     */
    private final Handler mainHandler = new Handler();

    // Set while the instance is retained across a configuration change
    private boolean retainingInstance;

    // Last known screen rotation.
    private int displayRotation = -1;

    /**
     * Read from the "AutoPlayTrack" launch extra, where -1 means none. It takes precedence over
     * autoPlayPending and is reset to -1 once it has been considered, whether or not it was
     * played.
     */
    private int autoPlayTrackIndex=-1;

    /**
     * Stores the request code and track index first, because the rationale dialog and
     * onRequestPermissionsResult read them later rather than from the arguments. With permission
     * missing, it either shows a rationale dialog whose OK button requests the permission or
     * requests it directly, then returns. With permission granted, it sets the sound at once. For
     * example, code 2 with index 5 calls setTrackAsSound(5, TYPE_NOTIFICATION), and the pending
     * values are then cleared.
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Save away info
        permissionRequestCode = requestCode;
        pendingTrackIndex     = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Ask user for permission
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The saved field is used as the request code, so
                                // onRequestPermissionsResult can pick the sound type from it.
                                ActivityCompat.requestPermissions(Audio591574.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel operation
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel operation
                        permissionRequestCode = -1;
                        pendingTrackIndex     = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // The sound is not set on this path. onRequestPermissionsResult finishes the job using
            // pendingTrackIndex once the user answers.
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            // Only the three sound groups map to a ringtone type. Any other code falls through
            // without action, but the pending pair is still cleared below.
            case CONTEXT_MENU_GROUP_RINGTONE:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND_MENU:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;

        }// switch: request type
        // Reset permission info
        permissionRequestCode = -1;
        // Clearing here marks the chain as finished, so onActivityResult will not restart it.
        pendingTrackIndex     = -1;
    }

    /**
     * The first step of setting a sound on systems that restrict writing system settings. It
     * stores the pair and asks for confirmation; OK opens the system write-settings screen, and
     * onActivityResult later rechecks canWriteSettings and continues with
     * requestStoragePermissionAndSet using the stored pair. Cancelling clears the pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex     = trackIndex;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user grant the write settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package data URI selects which app's write-settings page the system
                        // shows.
                        intent.setData(Uri.parse("package:com.evvolix.musica"));
                        // The result returns to onActivityResult under
                        // REQUEST_WRITE_SETTINGS_PERMISSION. That handler checks canWriteSettings
                        // again rather than relying on the result code.
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel operation
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel operation
                permissionRequestCode = -1;
                pendingTrackIndex     = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }


    /**
     * Asks the playlist manager to read the saved playlist file. The answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver, and the not-loaded case
     * leads to expandPlaylist. Callers pass either 0 or ONE_DAY_MILLISECS as the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evvolix.musica.Audio591574.PlaylistManager.action.LOAD", null,
                this, Audio591574_PlaylistManager.class);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Maximum age of the saved playlist file
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // A started service, so the load continues even if the activity stops before the broadcast
        // comes back.
        startService(intent);
    }

    /**
     * Fills the track info fields from the item, an optional fetch result and the file's optional
     * tags, then replaces the progress dialog with the info dialog. Task and pending item are
     * cleared first, so a later onSaveInstanceState does not store a finished fetch to be
     * restarted.
     */
    private void showTrackInfo(final AudioItem item, final ActionResult trackResult, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        // Posting runs the dialog swap on the main looper after the current callback returns,
        // whichever caller reached here.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleanup and initialize before showing dialog
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);

                    // Set member variables
                    String newline = System.getProperty("line.separator");
                    // The ActionResult.none() sentinel is compared by reference. The non-live
                    // paths pass it, so they get no listener summary. When a real result is
                    // present, the shoutcast text joins five lines (online or offline by
                    // streamStatus, current and unique listeners, peak, max, bitrate) with the
                    // system line separator.
                    boolean haveTrackResult = trackResult != null && trackResult != ActionResult.none();
                    if (haveTrackResult) {
                        String resultDescription = trackResult.getDescription();

                        // For example, title "Jazz FM" with description "Smooth" becomes "Jazz
                        // FM", two line separators, then "Smooth". An empty description leaves the
                        // title alone.
                        if (resultDescription.length() > 0) {
                            trackInfoTitle = item.title + newline + newline + resultDescription;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Set variables related to shoutcast
                        trackInfoShoutcast = "" +
                                getString(trackResult.streamStatus != 0 ? R.string.metadata_status_online  : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) +
                                newline +
                                getString(R.string.metadata_peak_listeners, trackResult.peakListeners) +
                                newline +
                                getString(R.string.metadata_max_listeners, trackResult.maxListeners) +
                                newline +
                                getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the file's tags. Without tags they are blank,
                    // so onPrepareDialog hides those sections.
                    trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                    trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                    trackInfoYear = trackInfo != null ? trackInfo.year : "";

                    trackInfoDescription = item.description;
                    // Only state restored in onCreate carries a nonzero scroll position. A freshly
                    // fetched dialog starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Set up the dialog
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        } // if: handler is valid
    }

    /**
     * A missing view, as when the controls stub was not inflated, is skipped. SHUFFLE only
     * re-tints the current drawable with the highlight color, while every other mode resets the
     * icon and dims it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Normal playback
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                // No drawable is set for SHUFFLE, so the icon from the previous SEQUENTIAL call or
                // from the layout stays.
                case SHUFFLE:
                    // Shuffling on
                    imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a mode in a fixed order: the activity's playlist first (reshuffled when turning
     * shuffle on), then the service's playlist, the indicator, the preference and finally the
     * optional toast. getShuffleMode reads the preference, so later reads of the mode agree with
     * what was stored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;

        // Update playlist in memory
        if (playlist != null) {
            // Setting the mode and shuffling are separate steps. Turning shuffle off only changes
            // the flag, and restoring the order is left to Playlist.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service playlist (if we have one)
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle unless the service playlist has the same tracks as ours
                if (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true) {
                    // The second shuffle is skipped when the service list has the same tracks as
                    // the activity's. That includes the case where both fields refer to one object
                    // after onServiceConnected adopted the service copy. With no activity
                    // playlist, the service list is always shuffled.
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update icons
        updateShuffleIndicator(mode);

        // Update saved value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name and parsed back with valueOf, so renaming a
                // constant makes reading an old stored value throw IllegalArgumentException.
                editor.putString(SHUFFLE_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * highlighted. OFF and any other value get the plain icon dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    // Normal playback
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Repeating one song
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Repeating all songs
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            } // switch: mode
        } // if: image view is valid
    }

    /**
     * Pushes the mode to the service first, then to the in-memory playlist, the indicator and the
     * preference. When the activity has adopted the service's playlist, the first two steps may
     * touch the same object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update playlist in memory
        if (playlist != null) {
            // With no playlist yet, the mode still reaches the preference, so a playlist built
            // later picks it up through getRepeatMode.
            playlist.repeatMode = mode;
        }

        // Update icons
        updateRepeatIndicator(mode);

        // Update saved value
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_PREFERENCE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Both buttons share one click listener that tells them apart by the which argument.
     * Dismissing with back or outside the dialog reaches onCancel, so every way out of the dialog
     * calls one of the two listeners.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and holds this activity's
        // playlist. A service playing another list leaves the play button visible here.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            // check if the playButton should now be set
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else  {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            // check if the pauseButton should now be set
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Whether the given string differs from the last HTML response that failed
    private boolean isNewHtml(String url) {
        // A null url counts as not new, so a live item without a uri goes straight to the empty
        // info dialog without a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the name through the cache service's file path. It answers false when the service
     * is not connected or the name is empty, which CacheSyncTask treats as a missing cache file.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * One Toast object is reused, so a quick series of messages replaces the text on screen
     * instead of queueing separate toasts.
     */
    private void showToast(String message) {
        if (message!=null &&
                message.length()>0) {

            // The toast is created lazily with empty text, and setText below supplies the real
            // message.
            if (toast==null) {
                toast=Toast.makeText(this,"", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }

        }
    }
    /**
     * The view is looked up lazily because it lives in the inflated music controls, which may be
     * absent.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        } // if we have a location to show the total time
    }

    /**
     * Apply colors to this activity View elements
     * @param swatchColor Default highlight color, or -1 to use the theme's color
     */
    private void applyThemeColors(int swatchColor) {
        // With -1 and no toolbar_theme attribute, highlightColor keeps its previous value,
        // starting with the field default.
        if (swatchColor == -1) { // use style defaults
            int themeAttr=ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
            if (themeAttr != 0) {
                highlightColor=ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this,themeAttr));
            }
        } else {
            highlightColor=swatchColor;
        }
        // The dim color starts as the highlight color and is replaced by the theme's secondary
        // text color, computed from the highlight color, whenever a toolbar theme attribute
        // exists.
        dimColor=highlightColor;
        int themeAttr=ThemeUtils.getAttrResourceId(this,R.attr.toolbar_theme);
        if (themeAttr != 0) {
            dimColor=ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this,themeAttr),highlightColor);
        }

        // Set play and pause button colors
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // set the highlight color for the Current Track Title and play time
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
             textView.setTextColor(highlightColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(highlightColor);
        }

        // set the highlight color for prev and next
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Set shuffle and repeat indicator colors
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        // Set total time play time
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(highlightColor); }

    }
    /**
     * Validates everything before any work is handed off: external storage must be mounted, a
     * playlist and a valid index must exist, the item must not be a live stream, and a ringtone
     * needs telephony. The item, the playlist folder and the type then go to SetRingtoneService.
     * ringtoneType must be one of the three RingtoneManager types, because getSoundTypeName throws
     * for any other.
     */
    private void setTrackAsSound(int selectedItem, int ringtoneType) {
        // External storage is checked first, so the mounted-state message appears even before
        // playlist problems are reported.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        } // if: external is not ready

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(selectedItem) ? playlist.getItem(selectedItem) : null;
            if (item != null) {
                // Live streams have no finite file to copy, so they are rejected with a message
                // that names the sound type.
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // Send the work off to our service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder is sent with the item, so the service can resolve relative asset
                    // paths the same way onPrepareDialog does.
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(Audio591574.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } // if: selected item is valid
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } // if: playlist is valid
    }


    /**
     * Set the current track play time
     * @param text Text to show for current track time
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        } // if we have a location to show the current time
    }

    /**
     * Set the text shown in the track title location
     * @param text Text to show
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Makes the index current in the activity's playlist, then plays only if the adapter yields an
     * item and the service is connected. The activity's playlist replaces whatever the service
     * held, and a PLAY intent carries the index. When the binding was lost, it binds again and
     * returns, leaving the UI refresh to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even when playback cannot start, so the row selection still
            // moves.
            playlist.setCurrentIndex(index);
        }
        // playlistView is assigned in onCreate, so this relies on onCreate having run.
        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = listAdapter != null ? listAdapter.getItem(index) : null;
        // With no connected service, the click only changes the current index and nothing plays.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // The play intent was already sent. Binding here only restores the connection that
            // drives the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Lower-casing "Audio" and appending the suffix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so pausing or
     * stopping ends the loop. refreshPlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means none is known, so the label shows 0:00.
                    if(position!=-1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The loop is posted on the seek bar rather than mainHandler, and it checks
                    // isPlaying on each tick to decide whether to continue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Builds "Title (Artist, Album, Year)", leaving out missing parts and the parentheses when all
     * three are missing, then appends the uri for remote items. Without a title it uses the uri
     * alone. The result is always wrapped in the listening_to string. For example, title "Song",
     * album "Blue", year "1999", no artist, local item gives "Song (Blue, 1999)" before wrapping.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Commas appear only between parts that are present. Artist plus year gives
                // "(Artist, Year)", and year alone gives "(Year)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlayingText += album;
                            if (hasYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlayingText += year;
                        }
                    }
                    nowPlayingText += ")";
                }
                // has url?
                if (item.isRemote()) {
                    // The separating space is added only when some text already precedes the uri.
                    if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
                    nowPlayingText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                // An untitled item falls back to its uri, and only with neither does the wrapped
                // text stay empty inside listening_to.
                nowPlayingText = item.uri;
            } // if: we have title?
        } // if: we have audio item
        nowPlayingText = getString(R.string.listening_to,nowPlayingText);
        return nowPlayingText;
    }
    /**
     * Maps the three RingtoneManager types to their display names, for use in messages.
     */
    private String getSoundTypeName(int ringtoneType) {
        int strId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound; break;
            // Any other type throws, so callers must pass only the three types handled above.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(strId);
    }
    /**
     * Builds a playlist shell with automatic expansion, the stored shuffle and repeat modes and
     * this activity's class name, and places it in the manager's static slot. It then starts
     * EXPAND with the four resource array ids and asks for a save afterwards. The refresh
     * animation starts here and stops on PLAYLIST_EXPANDED or on an ERROR carrying
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evvolix.musica.Audio591574.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio591574_PlaylistManager.class);

        // The same PLAYLIST_KEY path as in onCreate's direct build, so both routes produce a
        // playlist under one key.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistPath = PLAYLIST_KEY;
        // set properties shared with audio service
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        // Hand the playlist to the manager, which works on it directly.
        Audio591574_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        // These four arrays must line up index by index, because the manager reads file, title,
        // description and type for each track from them.
        final int playlistFilesResId = R.array.Audio591574_track_files;
        final int playlistTitlesResId = R.array.Audio591574_track_titles;
        final int playlistDescriptionsResId = R.array.Audio591574_track_descriptions;
        final int playlistTypesResId = R.array.Audio591574_track_types;
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID", playlistFilesResId);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID", playlistTitlesResId);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", playlistDescriptionsResId);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", playlistTypesResId);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Saving after expansion writes the expanded list to PLAYLIST_FILENAME, so the next
        // loadPlaylist can skip expanding.
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);


        // The static playlist slot is filled before this intent is sent, so the manager already
        // has the playlist when the intent arrives.
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Shows the current playlist, restores the scroll position, then considers auto-play. An
     * explicit autoPlayTrackIndex wins over autoPlayPending, and both are cleared after being
     * considered. Either starts playback only when the service is stopped, or paused on a
     * different playlist. For example, index 3 while the service is playing another list plays
     * nothing and resets the index to -1.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        // The adapter is created once and reused afterwards, with only its playlist replaced, so
        // scroll and view recycling survive playlist reloads.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter listAdapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio591574);
            playlistView.setAdapter(listAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        } // if: adapter is not set yet

        // Scroll to the last known location
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState defaults to the top when nothing is stored.
            int listIndex = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both a playlist and a connected service, the auto-play flags stay set for
        // onServiceConnected to handle.
        if (playlist != null && audioService != null) {

            if (autoPlayTrackIndex >= 0) {
                boolean servicePlaylistIsCurrentPlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a
                // different playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)) {
                    // playTrack hands this activity's playlist to the service, so a paused foreign
                    // list is replaced.
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                // Returning here leaves autoPlayPending untouched when it is already false. The
                // assignment below only matters when it was true.
                if (!autoPlayPending) {
                    return;
                }
                boolean servicePlaylistIsCurrentPlaylist =
                        playlist.hasSameId(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistIsCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared even when the service was busy and nothing played, so auto-play is tried
            // once per launch.
            autoPlayPending = false;

        }
    }
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    }
    /**
     * Prefers the stored preference, defaulting to OFF. valueOf either returns a mode or throws,
     * so the fallback chain through the playlist and the service runs only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Try to get the repeat mode from preferences
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString(REPEAT_PREFERENCE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        // Default to playlist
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
    // Return the mode we use when we create a new playlist
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default and the final
        // fallback.
        Playlist.ShuffleMode shuffleMode=null;

        // try to get shuffle mode from shared preferences.
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences!=null) {
            // A stored name that no longer matches a constant makes valueOf throw here.
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(SHUFFLE_PREFERENCE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Fall back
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
     * Stores the first fully visible row, the playlist's playback state name and its current index
     * in the activity-private preferences. refreshPlaylistView reads the row back; nothing is
     * saved before the layout manager exists.
     */
    private void savePlaybackState() {
        // save current list item and play status

        // only if we have a layout manager
        if (layoutManager != null) {
            // Save current list position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // Should not happen, reset to TOP of list
            if (listIndex == RecyclerView.NO_POSITION) {
                // NO_POSITION appears when no row is fully visible, for example when the list is
                // empty, and the top row is stored instead.
                listIndex = 0;
            }

            // Save index if we have preferences
            SharedPreferences sharedPreferences=getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, listIndex);
                    if(playlist!=null) {
                        // Stored by enum name, alongside the current index, which may be -1.
                        editor.putString(PREFERENCE_PLAY_STATE, playlist.playbackState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            } // if: have shared preferences
        } // if: layout manager is valid
    }
    /**
     * True only means the service holds a playlist with the same id. It says nothing about whether
     * audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // are we playing current track list?
        return (audioService!=null &&
                playlist !=null  &&
                playlist.hasSameId(audioService.getPlaylist()));

    }
    /**
     * Before API 23 (M) apps may write settings without asking, so only newer systems query
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean writeOkay = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeOkay = Settings.System.canWrite(this);
        }
        return writeOkay;
    }
    /**
     * Decides whether the ringtone entry is offered and accepted. A missing TelephonyManager
     * counts as having telephony, and only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony;
        // check if we have the means to make a phone call.
        TelephonyManager tm=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)  {
            hasTelephony = true; // be forgiving
        } else {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // telephony is not supported.
                hasTelephony = false;
            } else {
                hasTelephony = true;
            }
        }
        return hasTelephony;
    }
    /**
     * This method does not check "refreshNeeded". If the refresh item is not available yet,
     * the animation is started once the options menu is created.
     */
    private void startRefreshAnimation() {
        // Assumes the item is missing until proven otherwise, so refreshPending records the
        // request for onCreateOptionsMenu.
        boolean pending=true;

        if (refreshItem!=null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending=false;
        }

        // Cleared whenever the item was available, so onCreateOptionsMenu does not start the
        // animation a second time.
        refreshPending=pending;
    }
    /**
     * This method does not check "refreshNeeded".
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation started by expandActionView in
        // startRefreshAnimation.
        if (refreshItem!=null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending=false;
    }
    /**
     * Rebuilds the playback controls from the service's state. For this activity's playlist it
     * enables the seek bar and, once prepared, sets the duration, position, times and title,
     * starts the progress loop and installs the seek listener. Otherwise it disables the seek bar,
     * zeroes the times, shows no_track, stops the blink and redraws the rows. It does nothing when
     * the controls are absent.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call rather than cached, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // if playing (ready or playing)
            boolean isPlaying = (audioService != null &&
                                 isPlayingCurrentPlaylist());
            // isPlaying here means the service holds this playlist, whatever state the playback is
            // in.
            if (isPlaying) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    // The duration becomes the seek bar maximum, so progress values are in the
                    // same units as getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was never found, nothing has been
                    // shown yet, or it shows no_track, so a title already on screen, such as an
                    // error message from the service, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Initialize seek bar
                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    // Keep updating the display while playing
                    if (audioService.isPlaying()) {
                        // This starts the one-second loop in progressUpdater, which stops itself
                        // once playback pauses or stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }// if: has track

                // The listener is installed again on every refresh while this playlist is active,
                // replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the loop and the receiver also fire
                        // this callback, but with fromUser false, so only real drags seek.
                        if (fromUser) {
                            if (audioService != null) {
                                // A drag moves the time label even when the service holds another
                                // list, but it seeks only within this playlist.
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                // update the play and pause buttons based on what is playing
                updatePlayPauseButtons(audioService.isPlaying());

            } else { // not started (not playing)
                // Disabled so the user cannot drag while nothing from this playlist is loaded.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // setTrackTitle records no_track in statusText, which later checks compare
                // against.
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // Rows are redrawn so any now-playing marking from the adapter is refreshed.
                RecyclerView.Adapter adapter=playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }// if: playing/not playing

        } // if: seek bar is valid

    }
    /**
     * The manager reads the static slot, so the playlist is placed there before the SAVE intent.
     * The PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evvolix.musica.Audio591574.PlaylistManager.action.SAVE", null,
                this, Audio591574_PlaylistManager.class);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio591574_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stops the blink and forces the time label visible, because the blink may have left it
     * invisible mid-cycle. It is skipped until the label has been looked up.
     */
    private void resetBlink() {
        if (blinkHelper==null) {return;}
        if (currentTimeView!=null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Carry the service's current track and playback state over to the given playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a connected service or a new list there is nothing to carry over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list equals the old activity list, the current index is not
                // remapped. Only the playback state is copied and the new list handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist, so it keeps its own list and
                    // nothing is handed over.
                    if (!servicePlaylist.hasSameId(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept when it still points at the item the
                    // service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Otherwise the new list is searched by item first, then by uri. For example,
                    // index -1 with current item A, and A at position 6 in the new list, gives 6.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // first try to find the exact item, then match by url
                            index = newPlaylist.indexOf(currentItem);
                            // Matching by uri finds the track when the item objects differ, such
                            // as after a reload from file.
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the new list report the same playing or paused state as
                // the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service then works on the new object from here on, starting from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes the service from the binder's reference, refreshes the UI and starts the blink when
     * paused on this list. It then reconciles playlists: it adopts the service copy when the ids
     * match and the list is not empty, or hands over this list when the service has an empty one.
     * Pending auto-play is handled here, because refreshPlaylistView could not play without a
     * service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /** Audio Service connected callback */
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // get service
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            // set as bound
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it judges the state against the
            // playlist the activity held when binding.
            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a non-empty list with another id keeps it. This activity's
                // list reaches it only through a later play action.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's object means later index and mode changes by either
                    // side land on the same Playlist.
                    if (playlist.hasSameId(servicePlaylist)) {
                        // Use the service's copy of this list
                        playlist = servicePlaylist;
                        // A start index of 0 and auto-play off stop the service from starting
                        // playback on its own after the handover.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (listAdapter!=null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced with this one, so play and
                    // next actions have something to work on.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // The explicit track index is handled first, and both flags are cleared so
                // refreshPlaylistView will not play again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending=false;
                } else if (autoPlayPending) {
                    // Plain auto-play starts from the first track and, unlike refreshPlaylistView,
                    // does not check the service state.
                    playTrack(0);
                    autoPlayPending=false;
                }

            }// if: have a playlist

            // Indicators are read from the preferences, so they reflect the stored modes rather
            // than the service's.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared, and audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Opens this activity's cache record file through the bound service, then starts a
     * CacheSyncTask that reconciles the records with the playlist and the playback state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /** Audio Cache Service connected callback */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
            // get service
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            // The file is selected before load is called, and the sync task starts only after
            // both, so it sees this activity's records.
            cacheService.selectFile("audio_cache.dat");
            cacheService.load("Audio591574_cache.dat");

            // Bring the cache records in line with the playlist and the playback
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the playlist and services through this reference rather than
            // through parameters.
            cacheSyncTask.activity = Audio591574.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cacheService reference itself is kept, and code that uses the cache checks it
            // directly.
            cacheBound = false;
            cacheApi=null;
        }
    };
    /**
     * Each tick flips the time label between visible and invisible. The tick rate comes from
     * BlinkController, and resetBlink stops it and leaves the label visible.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView!=null) {
                currentTimeView.setVisibility(
                        blinkVisible?View.VISIBLE:View.INVISIBLE);
                // The flag flips after being applied, so consecutive ticks alternate.
                blinkVisible=!blinkVisible;
            }
        }
    });
    @Override
    public final void onItemClick(int index) {
        // Negative indices come from rows with no position and are ignored.
        if (index < 0) { return; }

        // play selected track.
        playTrack(index);

        // analytics event name and label
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the per-track menu. Every entry uses its group id as the action and its item id as
     * the track index, and onContextItemSelected reads both back. Playback entries depend on the
     * service: Skip to for another row of the active list, Play for the current row when paused or
     * stopped or when the service holds another list, Pause and Stop only for the current row. For
     * example, with row 2 playing, long-pressing row 2 offers Track info, the sound entries,
     * Share, Pause, Stop and Reset position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Invalid indices produce an empty menu, which the framework does not show.
        if (playlist!=null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item !=null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item. A null item still gets the sound and
                // share entries under a generic header.
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the check in
            // setTrackAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND_MENU, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache and playback groups, each only where onContextItemSelected acts on this row
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                // Play and download and plain download share one condition, which
                // onContextItemSelected checks again before acting.
                menu.add(CONTEXT_MENU_GROUP_CACHE_PLAY_DOWNLOAD, index, Menu.NONE,
                        R.string.audio_context_menu_play_and_download);
                menu.add(CONTEXT_MENU_GROUP_CACHE_DOWNLOAD, index, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (item != null && cacheService != null) {
                CacheItem.CacheStatus cacheStatus = cacheService.getCacheItem(item.uri).status;
                // Cancel is offered only while the item is queued or downloading.
                if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(CONTEXT_MENU_GROUP_CACHE_CANCEL, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
                }
            }
            // True only for the row at this list's current index while the service holds this
            // list.
            boolean isInService = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
            if (isPlayingCurrentPlaylist()) {
                if (!isInService) {
                    menu.add(CONTEXT_MENU_GROUP_SKIP_TO, index, Menu.NONE, R.string.audio_context_menu_skip_to);
                } else if (audioService.isPaused() || audioService.isStopped()) {
                    menu.add(CONTEXT_MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
                }
            } else if (audioService != null) {
                // With the service holding another list or none, every row offers Play, and
                // playTrack then hands this list to the service.
                menu.add(CONTEXT_MENU_GROUP_PLAY, index, Menu.NONE, R.string.audio_context_menu_play);
            }
            // isInService is checked first, so audioService is known to be non-null here.
            if (isInService && audioService.isPlaying()) {
                menu.add(CONTEXT_MENU_GROUP_PAUSE, index, Menu.NONE, R.string.audio_context_menu_pause);
            }
            // Stop is offered while playing or paused, but not once stopped.
            if (isInService && (audioService.isPlaying() || audioService.isPaused())) {
                menu.add(CONTEXT_MENU_GROUP_STOP, index, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Reset is offered for the current row, or for any row when both services are
            // connected, because it then only zeroes the cached progress.
            if (isInService || (audioService != null && cacheService != null)) {
                menu.add(CONTEXT_MENU_GROUP_RESET_POSITION, index, Menu.NONE, R.string.audio_context_menu_reset_position);
            }
            // Delete appears only for items whose download is recorded as cached.
            if (item != null && cacheService != null && cacheService.isCached(item.uri)) {
                menu.add(CONTEXT_MENU_GROUP_CACHE_DELETE, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }

        }
    }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio591574_activity_title);
    }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Uses the static checker shared by every instance.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
    /**
     * Handle Activity Results.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings screen result is handled here, and every other request code goes
        // straight to the superclass.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    // The settings screen is the first step, so a grant continues to the
                    // storage-permission step with the stored code and index, which may show
                    // another prompt.
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermissionAndSet(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Without write access the chain ends and the pending pair is cleared.
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        // The superclass is called for every request code, including the one handled above.
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Handles the control panel buttons. Play hands this activity's playlist to the service and
     * plays its current track. Prev and next move the service when it holds this list, and
     * otherwise only move the list's own current index. Shuffle toggles between its two modes, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override public void onClick(View v) {
        if (v != null) { switch (v.getId()) {

            case R.id.play:

                if (audioService != null) {
                    // The activity's list replaces whatever the service held, so Play always plays
                    // from this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Without a playlist, index 0 is sent.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // analytics event name and label
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service holds another list, prev and next only change the highlighted
                // row and start no playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this list: just move the current track
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    // Not playing this list: just move the current track
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // The toggle reads the stored mode, so any mode other than SEQUENTIAL is turned
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes not listed leave the repeat mode unchanged.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                } // switch: which repeat mode
                break;
        }} // if: have view

}
    @Override public boolean onContextItemSelected(MenuItem item) {
        // onCreateItemContextMenu stores the track index as the item id, so it is recovered here
        // without extra state.
        int index = item.getItemId(); // the item id is the track index
        // Items with id -1 are not from the track menu and go straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    // Fetch the track info and show it

                    if (playlist != null) {
                        // The item is stored before showDialog, because onPrepareDialog for the
                        // progress dialog reads pendingTrackInfoItem to choose and start the
                        // fetch.
                        final AudioItem thisItem = playlist.getItem(index);
                        if(thisItem!=null) {
                            thisItem.source.isLiveStream();
                            pendingTrackInfoItem = thisItem;
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        // On systems that restrict settings, the write-settings screen comes
                        // first, then the storage permission, and only then is the sound set.
                        // Notification and alarm follow the same chain.
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_RINGTONE, index);
                        } else {
                            // request permission
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                        } else {
                            // request permission
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index);
                        }
                    }
                    return true;
                }// case: notification sound

                case CONTEXT_MENU_GROUP_ALARM_SOUND_MENU: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(CONTEXT_MENU_GROUP_ALARM_SOUND_MENU, index);
                        } else { // need to request write settings permissions
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND_MENU, index);
                        }
                    }
                    return true;
                }
                case CONTEXT_MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {

                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText;
                                nowPlayingText = getNowPlayingText(audioItem);
                                if(nowPlayingText.length()==0){nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this,appNameResId));
                                }
                                // The share intent goes straight to startActivity with plain text
                                // and no chooser.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                            } else {
                                Toast.makeText(Audio591574.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } // if: selected item is valid
                        } else {
                            Toast.makeText(Audio591574.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        } // if: playlist is valid
                        if (intent != null) {
                            startActivity(intent);
                        }

                    } // if: menu enabled


                    return true;
                }
                case CONTEXT_MENU_GROUP_CACHE_DELETE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes through the bound service when it is connected.
                            // Otherwise it falls back to a DELETE intent that starts the cache
                            // service with the uri.
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.evvolix.musica.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evvolix.musica.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } // if: service is connected
                        } // if: item is valid
                    } // if: playlist is valid
                    return true;
                }

                case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The same downloadable and not-live test used when building the menu
                            // is checked again here.
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.evvolix.musica.extra.FROM_URI", audioItem.uri);
                                    // AUTOPLAY false means the item is only downloaded, unlike the
                                    // play-and-download entry.
                                    intent.putExtra("com.evvolix.musica.extra.AUTOPLAY", false);
                                    startService(intent);
                                } // if: service is connected
                            } // if: item is playable but not live
                        } // if: item is valid
                    } // if: playlist is valid
                    return true;
                }

                case CONTEXT_MENU_GROUP_CACHE_CANCEL: {
                    // Cancelling needs a connected service, because there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_GROUP_CACHE_PLAY_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                // This PendingIntent and the load one each get their own
                                // RequestCodes code. With flags 0, getService returns an existing
                                // PendingIntent whose intent matches by action and component with
                                // the same request code, and extras are not compared. A reused
                                // code could therefore replay another track's index.
                                int requestCode = RequestCodes.next();
                                // The play intent carries the track index, player type, playlist
                                // id, manager prefix and title, so the service can identify the
                                // track without this activity.
                                Playlist playList = playlist;
                                String title=audioItem.title;

                                // Intent to play the track once it is downloaded
                                Intent intent = new Intent("com.evvolix.musica.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
                                intent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                                if (playList != null) {
                                    intent.putExtra("com.evvolix.musica.extra.PLAYLIST_ID", playList.id);
                                }


                                intent.putExtra("com.evvolix.musica.extra.PLAYLIST_MANAGER_PREFIX", Audio591574_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent.putExtra("com.evvolix.musica.extra.TITLE", title);
                                }
                                // The load PendingIntent points at the saved playlist file, so the
                                // service can ask the manager to load it by itself.
                                Intent loadIntent = Audio591574_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                intent.putExtra("com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);


                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                // A null PendingIntent means nothing can start playback later, so
                                // the download is not started either.
                                if (pendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (cacheService != null) {
                                    // The third argument is true here and the intent fallback sets
                                    // AUTOPLAY true, so both paths start the track once it is
                                    // downloaded.
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                } // if: service is connected
                                // The break falls through to the code after the switch, so this
                                // path returns true there.
                                break;
                            } // if: item is playable but not live
                        } // if: item is valid
                    } // if: playlist is valid
                    return true;
                }

                case CONTEXT_MENU_GROUP_RESET_POSITION: {
                    boolean updated = false;
                    if (audioService != null && playlist != null) {

                        // The current row of the active list is rewound in the player, and its
                        // cached progress is zeroed too when the cache is connected.
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // this is the item we are playing.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.updateProgress(playlist.getItemUri(index), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            // Any other row only has its stored progress reset to 0, which
                            // requires the cache service.
                            cacheService.updateProgress(playlist.getItemUri(index), 0);
                            updated = true;
                        }
                        // Rows are redrawn only when something changed, so the position display
                        // updates.
                        if (updated) {
                            RecyclerView.Adapter adapter=playlistView.getAdapter();
                            if (adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_GROUP_PAUSE: {
                    if (audioService != null && playlist != null) {
                        // Pause acts only on the row the service is playing from this list. Other
                        // rows fall through and nothing happens.
                        boolean isInService = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isInService) {
                            // this is the item we are playing.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && playlist != null) {
                        boolean isInService = playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isInService) {
                            // this is the item we are playing.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }

                // Skip to and Play both go through playTrack, which makes the row current and
                // plays it.
                case CONTEXT_MENU_GROUP_SKIP_TO:
                case CONTEXT_MENU_GROUP_PLAY: {
                    playTrack(index);
                    break;
                }

                // Unknown groups are left to the superclass, so menus from other sources still
                // work.
                default: {
                    return super.onContextItemSelected(item);
                }
            } // switch: id

            // analytics event name and label
            getEventName();
            getActivityTitleForAnalytics();
            // Every case that did not already return reaches here and is reported as handled.
            return true;
        } // if: item is valid
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the control stub before looking up buttons, because the buttons live in it, then
     * wires the buttons and list and restores the saved dialog and title state. The playlist then
     * comes from one of three routes: nothing new while the manager is busy, loadPlaylist when the
     * resources need expanding, or a synchronous build from resources otherwise. Volume routing,
     * the banner, rotation and theme colors are set last.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize member variables
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Activity Title in the Navigation Bar
        setToolbarTitle(R.string.Audio591574_activity_title);

        // Set up and show control panel
        ViewStub stub	= (ViewStub) findViewById(R.id.music_controls);
        // Without the stub there are no controls, and every later lookup of control views returns
        // null and is skipped.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout instead of
            // taking the stub's.
            stub.setInflatedId(View.NO_ID);
            // With View.NO_ID, the inflated root keeps the music_controls id from its layout,
            // which onToolbarSwatchReady looks up to color the panel.
            View control	= stub.inflate();
            if (control == null) {
                stub.setVisibility(View.GONE);
            }
        } // if: music layout control on screen

        // Set the onClick listener for all audio control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play); // check if it should now be set
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause); // check if it should now be set
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) { button.setOnClickListener(this); }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) { button.setOnClickListener(this); }
        // Track List Setup
        playlistView=(RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not change the view's own size, so
        // it can skip a relayout.
        playlistView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolved only once, because the field is only -1 before its first assignment.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when an unfinished track info fetch was saved. Together with showingTrackInfo, it
        // selects a maximum age of 0 for the playlist load.
        boolean haveTrackInfo		= false;

        // Restore Saved Instance
        if (savedInstanceState != null) {

            showingTrackInfo		= savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match those written in onSaveInstanceState character for
            // character.
            lastBadHtml			= savedInstanceState.getString("LastBad7Html");
            // A non-null item means the progress dialog was up. The restored dialog's
            // onPrepareDialog starts the fetch again.
            pendingTrackInfoItem			= (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                haveTrackInfo			= true;
            }

            trackInfoTitle			= savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum		= savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist		= savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear			= savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast		= savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription	= savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY		= savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Reapplying the title restores the text shown before recreation, including error
            // messages.
            statusText=savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // If the refresh action was animating, it is restarted when the menu is created
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restored before the menu is built, so onCreateOptionsMenu keeps or removes the
            // refresh item correctly.
            refreshNeeded=savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =savedInstanceState.getBoolean("PlaylistIsExpandable");

        } // if: have saved instance state

        Intent intent = getIntent(); // get the Intent passed to us when this activity was started.
        boolean fromNotification = false;
        if (intent != null) {
            // -1 when the extra is missing, which means no explicit auto-play track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a first launch from the launcher sets this true, while a rotation or a
        // launch from the notification leaves it false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already working, no new request is sent, and the result arrives
        // through PlaylistManagerReceiver.
        if (Audio591574_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // These are computed only on a fresh start, because a restored state already
                // carries both flags.
                refreshNeeded = Playlist.needsExpanding(this, R.array.Audio591574_track_types, R.array.Audio591574_track_files);
                playlistExpandable = refreshNeeded;
            }
            // Only an expansion in progress shows the refresh animation, and a load alone does
            // not.
            if (Audio591574_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Decided from the track type and file arrays, and it also controls saving in onStop
            // and reloading in onRestart.
            playlistExpandable = Playlist.needsExpanding(this, R.array.Audio591574_track_types, R.array.Audio591574_track_files);
            if (playlistExpandable) {
                // Unexpanded items in list: load the saved list, which is expanded if needed.
                refreshNeeded = true;
                boolean fromSavedInstance = showingTrackInfo || haveTrackInfo;
                // For example, a recreation with the info dialog open passes 0, while a normal
                // start passes 86,400,000 ms.
                long maxAge = fromSavedInstance ? 0L : ONE_DAY_MILLISECS;
                loadPlaylist(maxAge);
            } else {
                // No manager round trip: the playlist is built from the four arrays right away and
                // shown at once.
                Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
                expander.playlistPath=PLAYLIST_KEY;
                // The expander is replaced by withResources's return value, and the fields below
                // are set on that returned object.
                expander=expander.withResources(this, R.array.Audio591574_track_files, R.array.Audio591574_track_titles,
                        R.array.Audio591574_track_descriptions, R.array.Audio591574_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                // The build uses the stored shuffle and repeat modes, so a new launch starts in
                // the last chosen modes.
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        // Let the hardware volume control change media volume from the first keystroke
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Build banner ad
        LinearLayout adLayout   = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner is requested into the content layout, and onDelayedAdLoad repeats this for
        // the same layout.
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply Theme colors
        applyThemeColors(-1);

    } // onCreate(Bundle)

    /**
     * The track info dialog inflates its view once and keeps it in trackInfoView, so
     * onPrepareDialog can fill it each time it is shown. The progress dialog's cancel stops the
     * fetch.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent, because the dialog attaches it as its
                // content.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // saving the scroll position and a recreation does not reopen the
                                // dialog.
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
                break;
            }

            case DIALOG_GET_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Back or outside touches cancel the fetch. When no task is running, the cancel
                // only dismisses.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        // cancel task and clear member variables
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // removeDialog discards the dialog rather than only hiding it, so the
                            // next request builds a new one.
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    } // onCancel(DialogInterface)
                });// onCancelListener
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }
    /**
     * The share item is pinned to the action bar with its icon when shareMenuShown is set, and
     * removed otherwise. The refresh item is kept only while refreshNeeded, and a pending
     * animation starts now that the item exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu rootMenu) {

        // Get the menu from the XML resource
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, rootMenu);

        if (shareMenuShown) { // Share item shown on Action Bar
            MenuItem shareItem = rootMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                } // if: share item exists
            } // if: menu has share item
        } else {
            rootMenu.removeItem(R.id.share);
        }

        // Refresh action
        if (refreshNeeded) {
            refreshItem = rootMenu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts here, and startRefreshAnimation
            // then clears refreshPending.
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            // Clearing the reference makes startRefreshAnimation record a pending request instead
            // of touching a removed item.
            refreshItem = null;
            rootMenu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument variant is called with the already-inflated menu.
        return super.onCreateOptionsMenu(inflater, rootMenu, false);

    } // onCreateOptionsMenu
    /**
     * After the superclass step, the banner is requested again into the same content layout.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout  = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);
    }
    /**
     * Cancels any running fetch and drops the pending item, so no dialog is restored or shown for
     * a destroyed activity. The service binding was already released in onStop.
     */
    @Override protected void onDestroy(){
        // Stop any asynchronous tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        // Dropping the reference prevents later callbacks from calling a service that is no longer
        // bound to this activity.
        audioService = null;
        super.onDestroy();
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // Scrolling to the current track needs the service to hold this list and not be
            // stopped, and a toast is shown otherwise.
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled=true;
                break;
            }
            case R.id.refresh:{
                // The scroll position is saved first, so refreshPlaylistView can restore it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                // analytics event name and label
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:{
                String nowPlayingText = "";
                // A prepared service supplies its own now-playing text, with the uri appended for
                // remote items. Without one, the current item of this playlist is described
                // instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to,title);
                    }
                    AudioItem anItem = audioService.getCurrentItem();
                    if (anItem != null && anItem.isRemote()) {
                        if (nowPlayingText.length() > 0) { nowPlayingText += " "; }
                        nowPlayingText += anItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem anItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(anItem);
                }
                // With nothing to describe, the text falls back to the app name inside
                // listening_to.
                if(nowPlayingText.length()==0){
                    nowPlayingText = getString(R.string.listening_to,
                            AppInfo.getAppName(this,appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }


            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            // Repeat changes count as handled only with a playlist, and otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

        } // switch: menu item tapped

        // handle the internal links
        if (!handled) {
            // Unhandled items go to the superclass, and its answer is returned.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }
    @Override protected void onPause() {
        super.onPause();

        // Saving on every pause keeps the stored row and track current for the next
        // refreshPlaylistView.
        savePlaybackState();

        retainingInstance = false;
    }
    /**
     * For the info dialog, it fills each section from the track info fields and hides heading,
     * line and text together when a field is empty. For the progress dialog, it starts the fetch:
     * a status query for live streams whose url has not failed before, tag reading from an asset
     * descriptor for asset items, and a metadata task for other remote items. Each result arrives
     * at showTrackInfo.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_SHOW_TRACK_INFO: {

                // Filling happens only while the dialog is meant to be up, so a stale prepare
                // after it closed leaves the view alone.
                if (showingTrackInfo && trackInfoView != null) {
                    // Populate Title Element
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView!=null) {
                        String noInfoText = getString(R.string.track_has_no_title);
                        // An empty or missing title shows the track_has_no_title text, so this
                        // section is never hidden.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : noInfoText);
                    }
                    // Populate Artist Element
                    View heading    = trackInfoView.findViewById(R.id.artist_heading);
                    View line       = trackInfoView.findViewById(R.id.artist_line);
                    textView        = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year come only from file tags, so live streams leave these
                    // sections hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Populate Album Element
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line    = trackInfoView.findViewById(R.id.album_line);
                    textView= (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }
                    // Populate Year Element
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line    = trackInfoView.findViewById(R.id.year_line);
                    textView= (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }
                    // Populate Shoutcast Element
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line    = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView= (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                    // Populate Description Element
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line    = trackInfoView.findViewById(R.id.description_line);
                    textView= (TextView)trackInfoView.findViewById(R.id.description_text);
                    // The description comes from the audio item itself, so it can appear even when
                    // no tags were read.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }

                    }

                } // if: actually showing track info.
                break;
            }

            case DIALOG_GET_TRACK_INFO_PROGRESS: { // Start the task that gets the track info
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {

                    // Live items query a status page and get no tags, while other items read tags
                    // and get no listener summary.
                    boolean isLive = item.source.isLiveStream();
                    String url = item.uri;
                    if (isLive) {
                        // Only query a url that did not fail last time
                        if (isNewHtml(url)) {
                            pendingTrackInfoItem = item;

                            // Callback to receive result
                            final ActionListener.ActionCallback trackCallback = new ActionListener.ActionCallback() {
                                // A status result replaces the progress dialog with the info
                                // dialog, passing no tag info.
                                @Override public void onResult(ActionResult trackResult) {
                                    showTrackInfo(item, trackResult, null);
                                }
                                // Other error codes leave lastBadHtml unchanged, so the same url
                                // may be queried next time.
                                @Override public void onError(String url, int code) {
                                    // Codes -1 and -3 keep the url in lastBadHtml, so it is not
                                    // fetched again.
                                    switch (code) {
                                        case ActionListener.ERROR_NOT_STATUS_PAGE:
                                        case ActionListener.ERROR_IO:
                                            lastBadHtml = url;
                                            break;
                                    }
                                }
                            };

                            // Start the Async task
                            ActionListener streamInfoTask = new ActionListener(trackCallback);
                            // Stored so a cancel of the progress dialog or onDestroy can stop it.
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{url});
                        } else {
                            // Show the dialog now without results.
                            showTrackInfo(item, ActionResult.none(), null);
                        }
                    } else { // Not live
                        // Save pending item
                        pendingTrackInfoItem = item;

                        // Callback to receive metadata
                        final TrackInfoCallback trackCallback = new TrackInfoCallback() {
                            // Tag results go to showTrackInfo with the none() sentinel, so the
                            // shoutcast section stays hidden.
                            @Override public void onTrackInfo(TrackInfo trackInfo) {
                                showTrackInfo(item, ActionResult.none(), trackInfo);
                            }
                        };

                        // Asset items are read through a file descriptor from the app's assets,
                        // and other items are fetched from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetMetadataTask = new AssetInfoTask(trackCallback);
                            trackInfoTask = assetMetadataTask;

                            try {
                                String assetPath = url;
                                String assetFolder = playlist.folder;

                                // For example, folder "sounds" and uri "a.mp3" open
                                // "sounds/a.mp3", while an empty folder opens "a.mp3" as it
                                // stands.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog is still shown, with
                                // only the item's title and description.
                                e.printStackTrace();
                                trackInfoTask       = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() { @Override public void run() {
                                        showTrackInfo(item, ActionResult.none(), null);
                                    } });
                                }
                            }
                        } else { // from the internet
                            ShoutcastInfoTask metadataTask = new ShoutcastInfoTask(trackCallback);
                            trackInfoTask = metadataTask;

                            // Get our metadata
                            metadataTask.execute(new String[]{item.uri});
                        }
                    } // if: live
                }  else {  // if: pending item is valid
                    // no pending item, remove the progress dialog
                    if (mainHandler != null) {
                        // With nothing to fetch, the progress dialog is removed on the next
                        // main-loop pass.
                        mainHandler.post(new Runnable() { @Override public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        } });
                    }
                } // if: pending item is valid
            } // case: DIALOG_GET_TRACK_INFO_PROGRESS
        } // switch: dialog id
    }
    /**
     * The radio items are checked from the stored modes every time the menu opens, so they follow
     * changes made through the indicator buttons.
     */
    @Override public boolean onPrepareOptionsMenu(Menu rootMenu) {
        // Update menu item checked states

        MenuItem shuffleModeMenuItem = rootMenu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu radioButtons = shuffleModeMenuItem.getSubMenu();
            if (radioButtons != null) {
                MenuItem menuItem;
                // Any shuffle mode other than SEQUENTIAL checks the on item.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = radioButtons.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = radioButtons.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = rootMenu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu radioButtons = repeatModeMenuItem.getSubMenu();
            if (radioButtons != null) {
                int id;

                // Modes not listed check the off item.
                switch (getRepeatMode()) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                } // switch: repeat mode

                MenuItem menuItem = radioButtons.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Always call the base class so the options menu is actually shown
        return super.onPrepareOptionsMenu(rootMenu);

    }
    /**
     * Request codes equal the sound menu groups, so the code selects the sound type. An empty
     * result array, which a cancelled request produces, counts as denied. The stored
     * pendingTrackIndex chooses the track, and the pending pair is cleared afterwards for every
     * code, including codes passed to the superclass.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                // A denial ends the chain silently, and only the pending pair is cleared.
                if (granted) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND_MENU: {
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } // switch: type of sound being set.
        // Reset vars
        permissionRequestCode = -1;
        // Clearing makes onActivityResult ignore any later settings result for this request.
        pendingTrackIndex     = -1;
    }
    @Override protected void onRestart() {
        super.onRestart();
        // Lists built directly from resources need nothing here. Only expandable lists check the
        // manager's status.
        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus playlistStatus = Audio591574_PlaylistManager.getStatus(this);
            // An expanded but unsaved status triggers a new expansion and returns before any load.
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // A saved status reloads the file with the one-day age limit, and any other status
            // does nothing.
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override protected void onResume() {
        super.onResume();
    }
    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The keys mirror the reads in onCreate. The scroll position is read live from the dialog only
     * while it is showing, and the pending item is written only when a fetch was under way.
     */
    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the track info state
        if (pendingTrackInfoItem != null) {
            // Saving the pending item lets a recreated progress dialog start the fetch again in
            // onPrepareDialog.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Saved so a recreated activity still skips a status page that already failed.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured here because the dialog's view is rebuilt on recreation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Other State
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // refreshPending and refreshNeeded together let onCreateOptionsMenu resume the refresh
        // animation after recreation.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

    }
    /**
     * Reads the player type, binds the audio service unless a binding exists or is pending, binds
     * the cache service, and registers the audio, ringtone and playlist receivers with the local
     * broadcast manager. It then refreshes the controls from whatever the service state is.
     */
    @Override protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind this activity to the audio service
        if (!serviceBound && !bindRequested) {
            // Set before bindService, so a second onStart or playTrack does not bind again before
            // the connection arrives.
            bindRequested = true;
            // The START action and player type 0 travel with the bind intent.
            Intent intent = new Intent("com.evvolix.musica.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // bind this activity to the audio cache service while it is started
        if (!cacheBound) {
            // cacheBound holds bindService's result, so a refused bind is retried on the next
            // onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Create and register audio service receiver if needed
        if (audioServiceReceiver==null) {
            // These five actions are the ones AudioServiceReceiver handles. TRACK_CHANGED is
            // received but causes no change.
            IntentFilter filter = new IntentFilter("com.evvolix.musica.broadcast.STATE_CHANGED");
            filter.addAction("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evvolix.musica.broadcast.POSITION_CHANGED");
            filter.addAction("com.evvolix.musica.broadcast.TRACK_CHANGED");
            filter.addAction("com.evvolix.musica.broadcast.ERROR");
            // Intents without categories still match. The DEFAULT category matters only for
            // senders that add categories.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // LocalBroadcastManager delivers only broadcasts sent inside this app's process.
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            } // if: we have receiver, then register it
        } // if: no receiver is currently active


        // Create and register ringtone receiver if needed
        if (ringtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.evvolix.musica.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evvolix.musica.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            } // if: we have receiver, then register it
        } // if: no receiver is currently active


        // Create and register play list receiver if needed
        if (playlistReceiver==null) {

            // Response to broadcasts by PlaylistManager
            IntentFilter filter = new IntentFilter("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // The action names carry this activity's prefix, so broadcasts from another activity's
            // playlist manager do not match.
            filter.addAction("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            } // if: we have receiver, then register it
        }
        // Runs before the service connects, when the controls show the idle state.
        // onServiceConnected refreshes them again.
        refreshPlaybackUi();

     } // onStart()
    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * releases both bindings, unregisters all three receivers and drops the cached views.
     * Everything started in onStart is undone here, so a later onStart starts over cleanly.
     */
    @Override protected void onStop() {
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable) {
            // Checking isSaving avoids queuing a second save of the same file.
            if (!Audio591574_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindRequested) {
            // Unbinding runs even when only a request was made, and both flags are cleared so
            // onStart binds again.
            unbindService(playerConnection);
            // service is no longer bound
            serviceBound = false;
            bindRequested = false;
        }

        // Unbind from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Disconnect audio receiver if one exists
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Disconnect Ringtone receiver if one exists
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Disconnect playlist receiver if one exists
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshPending, so a recreated menu does not resume the animation
        // unless a new refresh starts it.
        stopRefreshAnimation();

    }

    /**
     * The primary color, unless it is -1, becomes the control panel background. The secondary
     * color becomes the highlight through applyThemeColors, where -1 selects the theme default.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {

        if (primaryColor != -1) {
            // Use the primary color as the control panel background
            toolbarColor=primaryColor;

            // Found by the id the inflated layout kept, because onCreate set the stub's inflated
            // id to NO_ID.
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout!=null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        // Use the secondary color as highlight color.
        applyThemeColors(secondaryColor);
    }

    @Override protected void onUserLeaveHint () {}
    @Override protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    /**
     * Works in the background through every playlist item and reconciles cache records with disk
     * and settings. A saved entry whose file is gone is unsaved, a downloaded entry is promoted or
     * reset, queued items are enqueued, and stale playing marks are stopped. With a connected
     * audio service, it also marks the current track as streaming, playing or paused. It returns
     * whether anything changed, so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services through it.
         */
        Audio591574 activity;

        /**
         * The loop checks isCancelled on every item, so onStop's cancel ends it early.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            boolean isPlayingPlaylist = false;
            AudioItem currentlyPlayingItem = null;
            boolean cacheEnabled = true;
            boolean isDownloadAllowed = true;

            // Without a playlist or a connected cache service, nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                // Update cache status
                cacheEnabled = CacheSettings.isCacheEnabled();
                // Both settings are read once per pass, so every item in the pass is judged
                // against the same values.
                isDownloadAllowed = CacheSettings.isDownloadAllowed();

                // The playing-state updates need the audio service, and without it only the disk
                // reconciliation in the else branch runs.
                if (activity.audioService != null) {
                    isPlayingPlaylist = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                    // When the service holds another list, the items are compared against
                    // AudioItem.empty(), so no row counts as current.
                    currentlyPlayingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Both conditions stop the loop, so a cancelled pass returns whatever it
                    // changed so far.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentlyPlayingItem = item.isSameTrack(currentlyPlayingItem);

                            // Untracked urls are skipped by the record checks but can still get a
                            // playing status below.
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // A saved entry stays saved only while the cache is enabled and
                                // its cache file still exists on disk. Otherwise it is marked
                                // unsaved.
                                if (cacheItem.saved) {
                                    // Saved
                                    boolean cacheValid = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheValid) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Unsaved but downloaded
                                    boolean shouldSaveCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    // For example, a downloaded unsaved item whose file exists,
                                    // with the cache enabled, becomes saved. A missing file resets
                                    // it to NONE. Either way the rows need redrawing.
                                    if (shouldSaveCache) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items are enqueued only when downloads are allowed and
                                // the item is downloadable and not live.
                                if (isDownloadAllowed && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Start downloading if download is allowed
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // Mark as stopped unless it is the item currently playing from this playlist
                                    if (!isPlayingPlaylist || !isCurrentlyPlayingItem) {
                                        // A PLAYING or STREAMING mark left from an earlier session
                                        // becomes STOPPED, unless it belongs to this list's
                                        // current item.
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status follows the service: playing gives
                            // STREAMING or PLAYING by isStreaming, and paused gives PAUSED.
                            if (isPlayingPlaylist && isCurrentlyPlayingItem) {
                                // Update status of current track
                                CacheItem.CacheStatus cacheStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        cacheStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused, for example stopped or
                                    // preparing, leaves the status alone, and continue skips the
                                    // change flag.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.cacheService.setStatus(url, cacheStatus);
                                changed = true;
                            }
                        }
                    } // for: each item in playlist
                } else {
                    // Without the audio service, only the saved and downloaded records are
                    // reconciled, and no playing status is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.saved) {
                                    // Saved
                                    boolean cacheValid = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheValid) {
                                        activity.cacheService.setSaved(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Unsaved but downloaded
                                    boolean shouldSaveCache = cacheEnabled && activity.cacheFileExists(cacheItem.fileName);
                                    if (shouldSaveCache) {
                                        activity.cacheService.setSaved(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    } // for: each item in playlist
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            } // if: playlist and cache service is valid

            // The Boolean result carries the change flag to onPostExecute.
            return new Boolean(changed);
        }// doInBackground(Object[])
        @Override protected final void onCancelled() {
            // Do Nothing.
        }
        /**
         * A cancelled task skips the redraw. Otherwise rows are redrawn only when a record
         * changed.
         */
        @Override protected final void onPostExecute(Object booleanChanged) {
            if (!isCancelled()) {
                boolean changed = ((Boolean)booleanChanged).booleanValue();
                // playlistView is checked because the task may finish after the activity's views
                // are gone.
                if (changed && activity.playlistView != null) {
                   RecyclerView.Adapter adapter=activity.playlistView.getAdapter();
                   if (adapter!=null) {
                       adapter.notifyDataSetChanged();
                   }
                }
            }
        }// onPostExecute(Object)

    }// class : CacheSyncTask


    // Receives the results of SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.evvolix.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.evvolix.musica.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives the broadcasts sent by the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager results. A load or expansion takes the manager's playlist,
         * keeps the current modes, syncs it with the service and shows it. A missing saved list
         * starts an expansion. An expansion error stops the refresh animation.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            if ("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name)) {
                // Does the service play (or may it play) the current playlist?
                boolean serviceSharedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));

                // Copy over the repeat/shuffle mode we were using before loading
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are captured before the field is replaced, so the fallbacks in these
                // getters still see the old playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list arrives through the manager's static slot, not through the
                // intent.
                Playlist  activityPlaylist = Audio591574_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    // serviceSharedPlaylist was computed against the old list before this
                    // assignment, which is why it comes first.
                    playlist = activityPlaylist;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first carries the service's current track into the new list before
                    // it is shown.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back, so the file reflects the modes applied
                    // above.
                    savePlaylist();
                    // True when the service had no playlist or the same id as the old one, so the
                    // service follows the reload.
                    if (serviceSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // A paused service gets the blink restored here, because the views were
                    // rebuilt against the new list.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name)) {
                // No saved list, expand it
                expandPlaylist();

            } else if ("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(name)) {
                // The playlist was saved (no action needed)

            } else if ("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name)) {
                // Same handover as after a load, but without saving, because the expand request
                // itself asked the manager to save.
                boolean serviceSharedPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().hasSameId(playlist));

                // Save current repeat/shuffle mode to copy to new version
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist activityPlaylist = Audio591574_PlaylistManager.getCurrentPlaylist();
                if (activityPlaylist != null) {
                    playlist = activityPlaylist;
                    playlist.repeatMode  = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceSharedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops after a successful expansion even when the slot was empty.
                stopRefreshAnimation();

            } else if ("com.evvolix.musica.Audio591574.PlaylistManager.broadcast.ERROR".equals(name)) {
                // The status travels as an enum name. valueOf throws for names PlaylistStatus does
                // not define.
                String statusName = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.STATUS");
                if (statusName != null ) {
                    PlaylistStatus error = PlaylistStatus.valueOf(statusName);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only an expansion error has visible state to undo. Load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            } // if: which broadcast
        } // method: onReceive(Context, Intent)
    }// class : PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives the broadcasts sent by the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from audio service broadcasts. Every broadcast is ignored unless
         * the service holds this activity's playlist, so a service playing another list never
         * changes this screen.
         */
        @Override public void onReceive(Context context, Intent intent) {
            String name = intent.getAction();
            // This guard also guarantees a non-null audioService for the handlers below.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.evvolix.musica.broadcast.STATE_CHANGED".equals(name)) {
                // The state arrives as a PlaybackState name and is parsed with valueOf.
                String state = intent.getStringExtra("com.evvolix.musica.extra.STATE");
                intent.getIntExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and blinks the time label.
                    case Paused:

                        // Update our play and pause buttons
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkHelper!=null) {
                            blinkHelper.start();
                        }

                        break;
                    // Stopped zeroes the seek bar and time, shows play and stops the blink.
                    case Stopped:
                        // Reset the seek bar and time
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Clear the title unless it shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Preparing shows the new track's text and resets the position before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows pause, because updatePlayPauseButtons also requires
                        // this list, which the guard above ensures.
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");


                        break;
                    // Playing rebuilds the controls through refreshPlaybackUi, which sets the
                    // duration and restarts the progress loop.
                    case Playing:
                        // Play started
                        refreshPlaybackUi();

                        // Update them
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        resetBlink();

                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so per-row status stays in step.
                RecyclerView.Adapter adapter=playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.evvolix.musica.broadcast.POSITION_CHANGED".equals(name)) {
                // Update Seek bar and time
                if (seekBar != null) {
                    // The position moves the bar and label even between ticks of the progress
                    // loop.
                    int position = intent.getIntExtra("com.evvolix.musica.extra.SEEK_POSITION",0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }	// if: have seek bar control
            } else if ("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name)) {
                String nowPlayingText = intent.getStringExtra("com.evvolix.musica.extra.NOW_PLAYING_TEXT");
                // For example, an empty text shows no_track, while a non-empty text that arrives
                // after a stop with a real title on screen blanks the title instead.
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText=getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evvolix.musica.broadcast.TRACK_CHANGED".equals(name)) {


            } else if ("com.evvolix.musica.broadcast.ERROR".equals(name)) {
                // Error messages replace the title, and refreshPlaybackUi leaves them until
                // no_track or a new track replaces them.
                String message = intent.getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            } // if: decode message
        } // method: onReceive(Context,Intent)
    } // class: AudioServiceReceiver
}// class
