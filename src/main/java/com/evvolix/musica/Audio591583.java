/*
 * Runs an audio screen for one playlist. The track list is either built from resource arrays or
 * loaded, expanded and saved by a playlist manager service, then shown in a RecyclerView. Play,
 * pause, stop, seek, shuffle and repeat go to a bound AudioService. Replies arrive through three
 * local-broadcast receivers that exist between onStart and onStop. A second bound service keeps
 * download-cache records, and CacheSyncTask checks them against disk and the current playback
 * whenever that service connects. Row context menus offer track info, ringtone assignment behind
 * two permission steps, sharing, and cache actions.
 */
package com.evvolix.musica;

import android.Manifest;
import android.annotation.TargetApi;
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
 * Activity that shows one fixed playlist, binds to AudioService for playback and mirrors the
 * service's state through local broadcasts. The controls drive the service only while
 * isPlaylistPlaying() holds, meaning the service holds a playlist with the same id as this one (hasSameId()).
 * Otherwise prev and next move only the local selection, and service broadcasts are ignored.
 */
public class Audio591583
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener

{

    /**
     * Shows the playlist rows. Its adapter is a PlaylistAdapter created on first use by
     * refreshPlaylistAdapter. Several methods cast the adapter to PlaylistAdapter or use this view
     * without a null check, so it must be assigned in onCreate before any of them run.
     */
    protected RecyclerView playlistView;
    /**
     * Used to scroll to a saved row: savePlaylistState stores the first fully visible row under
     * "listIndex" and refreshPlaylistAdapter restores it. goto_current_track also scrolls with it.
     */
    protected LinearLayoutManager layoutManager;
        /**
         * Set only when onToolbarSwatchReady receives a color other than -1. It becomes the
         * background of the music_controls layout.
         */
        private int toolbarColor;
        /**
         * -1 means "not resolved yet". onCreate fills it once from AppInfo.getAppNameResId.
         */
        int appNameResId = -1;


        /**
         * Set to true in onRetainCustomNonConfigurationInstance and reset to false in every
         * onPause.
         */
        private boolean retainingInstance;

        /**
         * Holds the text setTrackTitle last wrote, even when the title view could not be found.
         * The no_track comparisons read it, and it is saved under "StatusText" so a recreated
         * screen shows the same title before the service reconnects.
         */
        private String statusText;
        private boolean refreshPending;
        /**
         * Decides whether the refresh item stays in the options menu. It follows
         * Playlist.needsExpanding and is saved as "NeedRefreshAction" so a recreated activity
         * keeps the menu without recomputing it.
         */
        private boolean refreshAvailable;
        /**
         * Null until onCreateOptionsMenu runs, and also null when refresh is unavailable.
         * startRefreshAnimation and stopRefreshAnimation only act on its action view when it is
         * set.
         */
        private MenuItem refreshItem;
        /**
         * True when the playlist comes from the manager service rather than from resources alone.
         * It gates saving in onStop and reloading or re-expanding in onRestart. It is saved as
         * "PlaylistIsExpandable".
         */
        private boolean playlistExpandable;

        /**
         * Named preferences that hold "REPEAT_MODE" and "PLAYLIST_MODE". They are separate from
         * getPreferences(MODE_PRIVATE), the activity's own file that holds "listIndex",
         * "playerState" and "currentTrack".
         */
        private SharedPreferences getPrefs() {
            return getSharedPreferences("com.evvolix.musica.AudioActivity", MODE_PRIVATE);
        }

    /**
     * The activity's playlist. onServiceConnected replaces it with the service's own instance when
     * the ids match. From then on both references point to one object, so a change made here, such
     * as shuffling or moving the selection, is also seen by the service.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Taken from the binder's reference in onServiceConnected and set to null in onDestroy. While
     * it is null, isPlaylistPlaying returns false, so the controls fall back to acting on the
     * local playlist only.
     */
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Obtained once in onCreate. onStart registers the receivers on it and onStop unregisters
     * them, so local broadcasts reach this screen only while it is started.
     */
    private LocalBroadcastManager broadcastManager;

        /**
         * Both colors start from the same fixed ARGB value until applyThemeColors replaces them
         * with theme or swatch colors.
         */
        private int activeColor = -536870913;
        private int inactiveColor = -536870913;


        /**
         * Shows exactly one of the play and pause buttons. Pause appears only when isPlaying is
         * true and the service holds this playlist. For example, a service playing a different
         * playlist with isPlaying true still gets the play button here. Both buttons are looked up
         * once and cached, and either one is skipped if the layout lacks it.
         */
        private void updatePlayPauseButtons(boolean isPlaying) {
            boolean showPause = (isPlaying && isPlaylistPlaying());
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                if (showPause) {
                    playButton.setVisibility(View.GONE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                if (showPause) {
                    pauseButton.setVisibility(View.VISIBLE);
                } else {
                    pauseButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL and any
         * other mode reload the shuffle icon and tint it with inactiveColor. Without the indicator
         * view in the layout nothing happens.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
            ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (view != null) {
                switch (mode) {
                    case SEQUENTIAL:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Maps each repeat mode to an icon and a tint. OFF gets the plain repeat icon in
         * inactiveColor, ONE_TRACK the repeat-one icon in activeColor, and ALL_TRACKS the plain
         * icon in activeColor. So OFF and ALL_TRACKS differ only in tint.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode mode) {
            ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
            if (view != null) {
                switch (mode) {
                    case OFF:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        int accentColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                        view.setColorFilter(accentColor);
                        view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                        break;
                    default:
                        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Works out activeColor and inactiveColor, then paints the player controls. A color of -1
         * means none was supplied: activeColor then comes from the primary text color of the
         * toolbar theme, and stays as it was if that theme attribute is 0. Play, pause, prev,
         * next, title and both time labels take activeColor; the shuffle and repeat indicators
         * take inactiveColor.
         */
        private void applyThemeColors(int color) {
            if (color == -1) {
                int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
                if (toolbarTheme != 0) {
                    activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                }
            } else {
                activeColor = color;
            }
            // inactiveColor starts equal to activeColor. If the toolbar theme exists, it is
            // replaced by that theme's secondary text color derived from activeColor. Without the
            // theme, the indicators look the same as the active controls.
            inactiveColor = activeColor;
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                inactiveColor = ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
            }
            ImageView playView = (ImageView) findViewById(R.id.play);
            if (playView != null) {
                playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseView = (ImageView) findViewById(R.id.pause);
            if (pauseView != null) {
                pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            TextView titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) {
                titleView.setTextColor(activeColor);
            }
            TextView timeView = (TextView) findViewById(R.id.time_current);
            if (timeView != null) {
                timeView.setTextColor(activeColor);
            }
            ImageView prevView = (ImageView) findViewById(R.id.prev);
            if (prevView != null) {
                prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView nextView = (ImageView) findViewById(R.id.next);
            if (nextView != null) {
                nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            if (indicatorShuffle != null) {
                indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (indicatorRepeat != null) {
                indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
            TextView totalView = (TextView) findViewById(R.id.time_total);
            if (totalView != null) {
                totalView.setTextColor(activeColor);
            }
        }


        /**
         * Rebuilds the player strip from the service. When the service holds this playlist, the
         * seek bar is enabled and gets the duration as its maximum, the position and times are
         * copied, and the progress loop starts if audio is playing. Otherwise the strip resets to
         * no_track and 0:00, blinking stops, and the list redraws. Without a seek bar in the
         * layout nothing is done.
         */
        private void refreshPlaybackUi() {
            // Looked up again on each call because onStop sets seekBar to null.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService != null && isPlaylistPlaying()) {

                    seekBar.setEnabled(true);
                    if (audioService.isPrepared()) {
                        seekBar.setMax(audioService.getDuration());
                        // The service's now-playing text replaces the title only when the title
                        // view was cleared (playTrack and onStop clear it), when no title was ever
                        // set, or when the placeholder no_track is shown. A blank left by Stopped
                        // or an error message therefore survives a refresh while the view is still
                        // cached.
                        if (trackTitleView == null || statusText == null
                                || statusText.equals(getString(R.string.no_track))) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        int pos = audioService.getCurrentPosition();
                        // The service reports -1 when it has no position, which is shown as 0:00
                        // with the bar at 0.
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormat.format(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTime(TimeFormat.format(duration));
                        } else {
                            setTotalTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            // Starts the one-second progress loop. progressUpdater posts itself
                            // again only while the service keeps playing.
                            seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_MILLISECONDS);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // The listener is installed again on each refresh. Only drags by the user act.
                    // They seek the service when this playlist is active and always update the
                    // time label. So if the service switches to another playlist, a drag moves the
                    // label without seeking.
                    seekBar.setOnSeekBarChangeListener(
                            new SeekBar.OnSeekBarChangeListener(){
                                @Override
                                public void onProgressChanged(SeekBar seekBar,
                                                              int progress,
                                                              boolean fromUser) {
                                    if (fromUser && audioService != null) {
                                        if (isPlaylistPlaying()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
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

                } else {

                    // The service is missing or holds another playlist, so every control shows an
                    // idle state.
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTime("0:00");
                    setTotalTime("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    stopBlinking();

                    // Redraws the rows so that none of them still appears current after the
                    // service stops holding this playlist.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        private ImageButton playButton;
        private ImageButton pauseButton;
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;

        /**
         * Cleared by playTrack and onStop so the next refreshPlaybackUi treats the title as unset
         * and loads the service's now-playing text again.
         */
        private TextView trackTitleView;

        /**
         * Looks up the label once and then reuses it. It silently does nothing if the layout has
         * no current-time view. stopBlinking depends on this lookup having happened.
         */
        private void setCurrentTime(String time) {
            if (currentTimeView == null) {
                currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
                currentTimeView.setText(time);
            }
        }

        private void setTotalTime(String time) {
            if (totalTimeView == null) {
                totalTimeView = (TextView)findViewById(R.id.time_total);
            }
            if (totalTimeView != null) {
                totalTimeView.setText(time);
            }
        }

        /**
         * statusText is updated before the view lookup, so the saved title and the no_track checks
         * stay correct even without a title view.
         */
        private void setTrackTitle(String title) {
            statusText = title;
            if (trackTitleView == null) {
                trackTitleView = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleView != null) {
                trackTitleView.setText(title);
            }
        }


        /**
         * When the service holds this playlist, the service's previous action is sent as a start
         * command; the service moves the track and reports back by broadcast. Otherwise only the
         * local selection moves back and the list redraws, and nothing starts playing.
         */
        private void previous() {
            if (isPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }

        /**
         * Mirrors previous(). Locally the playlist advances with reason MANUAL, so it is the
         * playlist that decides how a manual skip interacts with the shuffle and repeat modes.
         */
        private void next() {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }


    /**
     * Checks the request, then hands the work to SetRingtoneService. It needs mounted external
     * storage, a valid row, an item that is not a live stream, and, for TYPE_RINGTONE, phone
     * support. The item, the playlist folder and the sound type travel as extras, and the outcome
     * comes back as a RINGTONE_SET or ERROR broadcast. Each failed check shows a toast and stops.
     */
    private void setRingtone(int position, int type) {
            String extStorageState = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            if (playlist != null) {
                // An out-of-range position becomes null here instead of reaching getItem, so it
                // ends in the could-not-get-item toast.
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need telephony. Notification and alarm sounds are still
                    // allowed on devices for which hasPhone is false.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Phone not supported
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evvolix.musica.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }



        /**
         * Set from the return value of bindService in onStart and set again in onServiceConnected.
         * It is cleared on disconnect and by onStop after unbinding, which keeps onStart from
         * binding twice.
         */
        private boolean cacheBound;


        /**
         * Gives the localized name used in the failure toasts. Any value other than the three
         * RingtoneManager types throws IllegalArgumentException, so callers must pass one of them.
         */
        private String getRingtoneTypeName(int type) {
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
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    // Request codes are the context menu group of the chosen sound type.
    private int pendingRequestCode = -1;
    /**
     * Holds the chosen row while the flow passes through the settings screen or the permission
     * dialog, since those callbacks do not carry it. A value of -1 in either pending field means
     * no sound request is waiting.
     */
    private int pendingTrackIndex = -1;

    /**
     * First permission step, used on API 23 and above when this app may not write system settings.
     * It stores the sound group and row, then asks whether to open the system write-settings
     * screen. OK opens it with request code SET_WRITE_SETTINGS and onActivityResult picks up from
     * there. Cancel, back or a tap outside clear the pending pair, so a later return from settings
     * does nothing.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes this same listener to both buttons, so which is
                        // the only way to tell OK from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen for this app,
                                // "com.evvolix.musica", directly.
                                intent.setData(Uri.parse("package:com.evvolix.musica"));
                                startActivityForResult(intent, SET_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Callback with the request from calling requestPermissions(...)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the sound group that setRingtoneWithPermission passed to
        // requestPermissions, so each group maps back to one ringtone type. For example,
        // NOTIFICATION_GROUP (2) with a grant calls setRingtone(pendingTrackIndex,
        // TYPE_NOTIFICATION). A denial, or the empty result arrays delivered when the request is
        // interrupted, sets nothing. Other codes go to the superclass.
        switch (requestCode) {
            case RINGTONE_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_GROUP:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including results for codes the
        // superclass handled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Activity request code for the write-settings screen. It is checked only in onActivityResult,
     * separately from the context-menu group numbers that serve as permission request codes.
     */
    private static final int SET_WRITE_SETTINGS = 50;

    /**
     * Settings.System.canWrite exists from API 23 (M). Below that there is no runtime check, and
     * the method answers true, so the context menu goes straight to the storage-permission step.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. Without the permission, it either
     * explains first (when the platform says a rationale should be shown) and requests on OK, or
     * requests at once. The group number is the request code, so onRequestPermissionsResult can
     * map it back. With the permission, the matching setRingtone call runs at once. A requestCode
     * outside the three sound groups reaches no setRingtone call.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio591583.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set right away and the pending pair
            // is cleared, since no callback will come.
            switch (requestCode) {
                case RINGTONE_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_GROUP:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Static helper shared by all instances. isParentReachable asks it about this activity with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private static boolean enabledByDefault = true;


    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested stops onStart from
     * issuing a second bindService between the bind and the connect. onStop unbinds and clears both
     * once a bind was requested.
     */
    private boolean serviceBound = false;
        private boolean bindRequested = false;
    /**
     * Reconciles playlists when the audio service connects. A service with no playlist, or an
     * empty one, receives this playlist. A service whose playlist has the same id lends its
     * instance to the activity, and the adapter is repointed to it. A playlist with another id is
     * left alone, so isPlaylistPlaying stays false until the user plays something here.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // serviceBinder.serviceReference.get() may yield null, which is why audioService is re-checked
            // below.
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            audioService = (AudioService)serviceBinder.serviceReference.get();
            // Set before anything below can call playTrack. playTrack then takes its refresh
            // branch instead of issuing a second bindService.
            serviceBound = true;


            // Refreshes with whatever the service holds at this moment, before the playlist
            // hand-off below.
            refreshPlaybackUi();

            // A service that is already paused on this playlist starts the blinking time at once,
            // instead of waiting for the next Paused broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Resets the service's start index and turns off its auto-play flag, as
                    // playTrack also does before sending its own play action.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.hasSameId(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // The AutoPlayTrack row from the launch intent wins over playFirstOnConnect. Both
                // are cleared once used, so a later reconnect in the same instance does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators show the modes stored in preferences. The getters fall back to the
            // playlist or the service only if getPrefs returns null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called by the platform when the service's process goes away, not on unbindService.
        // onStop clears serviceBound and bindRequested itself when it unbinds.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at its record file, loads this screen's records, and
     * starts a new CacheSyncTask. The task runs once per connection, and onStop cancels it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder)iBinder;
            // This reference is used right away without a null check, so the binder's reference
            // must still be live when this callback runs.
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.load("Audio591583_cache.dat");

            // Brings the cache records in line with the playlist and the playback.
            cacheSyncTask = new CacheSyncTask(Audio591583.this);
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheApi = null;
        }
    };


    /**
     * True while INFO_DIALOG is meant to be showing. Its OK button and cancel clear it. It is
     * saved across recreation, and in onCreate it makes the playlist load pass a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Set each time onCreateDialog builds INFO_DIALOG. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
        /**
         * Texts shown by INFO_DIALOG. A null or empty value hides that section's heading, divider
         * and text. All of them are saved and restored, so a recreated dialog shows the same
         * content without fetching again.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Vertical scroll of the info dialog's ScrollView. It is captured on save and applied by a
         * posted scrollTo once the dialog is laid out. A fresh fetch resets it to 0.
         */
        int trackInfoScrollY;

        /**
         * Item whose info is being fetched. Clearing it makes a late TrackInfo callback return
         * without showing anything.
         */
        AudioItem pendingItem;
        /**
         * The running info fetch, or null. It holds an ActionListener, AssetInfoTask or
         * ShoutcastInfoTask and is used only through cancel. The progress dialog's cancel and
         * onDestroy cancel it, and each completion path sets it back to null.
         */
        TrackInfoTask trackInfoTask;
        /**
         * URL of the last live stream whose status fetch gave no result. isNewHtml refuses that
         * URL, so another info request for the same stream shows the plain item without fetching.
         * It is saved under "LastBad7Html".
         */
        volatile String lastBadHtml;




    /**
     * One Toast is reused, so toggling modes quickly replaces the shown text instead of queueing a
     * toast for each tap.
     */
    private Toast toast = null;

    /**
     * Null or empty text shows nothing. The Toast is created on first use with empty text and then
     * given msg.
     */
    private void showToast(String msg) {
            if (msg != null && msg.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }


        /**
         * The name stored under "REPEAT_MODE" wins, with OFF as the default when nothing is
         * stored. valueOf throws IllegalArgumentException for a stored name that matches no
         * constant. The playlist and service fallbacks run only if getPrefs returns null.
         */
        private Playlist.RepeatMode getRepeatMode() {
            Playlist.RepeatMode repeatMode = null;
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
                repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
            }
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
         * Same rule as getRepeatMode, with the key "PLAYLIST_MODE" and SEQUENTIAL as the default.
         * A stored name that no ShuffleMode constant matches makes valueOf throw.
         */
        private Playlist.ShuffleMode getShuffleMode() {
            Playlist.ShuffleMode shuffleMode = null;
            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                String shuffleModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
                shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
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
         * Sets the mode on the activity's playlist and then on the service's playlist, shuffling
         * where needed. It then updates the indicator, stores "PLAYLIST_MODE" with a synchronous
         * commit, and shows the message when it is non-empty. Switching to SEQUENTIAL only changes
         * the mode field; no reordering happens here.
         */
        private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
            if (playlist != null) {
                playlist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            Playlist servicePlaylist = null;
            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
            }
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    // The service's list is shuffled only when hasSameTracks says it differs from
                    // the activity's list, or when the activity has no playlist. A list reported
                    // as having the same tracks keeps the order set above.
                    boolean different = (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true);
                    if (different) {
                        servicePlaylist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(mode);


            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putString("PLAYLIST_MODE", mode.name());
                    ed.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Pushes the mode to the service through its setter and to the local playlist by assigning
         * its field, updates the indicator, and stores "REPEAT_MODE". Unlike shuffle, nothing is
         * reordered, and the service is updated even when it holds another playlist.
         */
        private void setRepeatMode(Playlist.RepeatMode mode, String message) {
            if (audioService != null) {
                audioService.setRepeatMode(mode);
            }
            if (playlist != null) {
                playlist.repeatMode = mode;
            }

            updateRepeatIndicator(mode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putString("REPEAT_MODE", mode.name());
                    ed.commit();
                }
            }

            if (message != null && message.length() > 0) {
                showToast(message);
            }
        }

        /**
         * Both buttons share clickListener, which tells them apart through which (BUTTON_POSITIVE
         * or BUTTON_NEGATIVE). cancelListener covers back and taps outside the dialog, which reach
         * neither button. Every caller needs both listeners to clear its pending state.
         */
        private void showConfirmDialog(
                String message,
                DialogInterface.OnClickListener clickListener,
                DialogInterface.OnCancelListener cancelListener) {
            new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
        }


        /**
         * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog. They belong to a
         * different namespace from the menu groups below, so INFO_DIALOG and NOTIFICATION_GROUP
         * both being 2 do not clash.
         */
        static final int INFO_DIALOG = 2;
        static final int PROGRESS_DIALOG = 3;
        /**
         * Context-menu group ids. onContextItemSelected switches on the group and reads the row
         * position from the item id. The three sound groups are also passed as permission request
         * codes and stored in pendingRequestCode.
         */
        private static final int RINGTONE_GROUP = 1;
        private static final int NOTIFICATION_GROUP = 2;
        private static final int ALARM_GROUP = 3;
        private static final int SHARE_GROUP = 4;
        private static final int TRACK_INFO_GROUP = 6;
        private static final int CACHE_TRACK_GROUP = 11;
        private static final int DOWNLOAD_TRACK_GROUP = 12;
        private static final int CANCEL_DOWNLOAD_GROUP = 13;
        private static final int PLAY_FROM_START_GROUP = 14;
        private static final int PLAY_CACHE_FROM_START_GROUP = 15;
        private static final int PAUSE_CACHE_GROUP = 16;
        private static final int STOP_CACHE_GROUP = 17;
        private static final int RESET_CACHED_TRACK_GROUP = 18;
        private static final int DELETE_CACHE_GROUP = 19;

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }


        /**
         * Nothing in this class changes these flags after they start as true. Each one gates both
         * adding its context-menu entry and acting on it.
         */
        private boolean alarmOptionEnabled = true;
        private boolean notificationOptionEnabled = true;
        private boolean ringtoneOptionEnabled = true;

        private boolean shareOptionEnabled = true;
        /**
         * Keeps the share item in the options menu, shown as an action with the share icon. When
         * false, the item is removed.
         */
        private boolean shareMenuEnabled = true;
        /**
         * Toggles the current-time text, not the title, on each tick while paused. blinkVisible
         * starts false, so the first tick hides the text.
         */
        private BlinkController blinkController = new BlinkController(
                new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimeView != null) {
                            int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                            currentTimeView.setVisibility(visibility);
                            blinkVisible = !blinkVisible;
                        }
                    }
                });
        /**
         * Flipped on each blink tick. stopBlinking makes the view visible but does not reset this
         * flag, so the value carries over into the next blinking run.
         */
        private boolean blinkVisible = false;

        /**
         * Created while the activity is constructed on the main thread, so runnables posted to it
         * from fetch callbacks run on the UI thread, where dialogs may be shown and removed.
         */
        private final Handler handler = new Handler();


        /**
         * Row to start once both the service and the playlist exist, read from the launch intent's
         * "AutoPlayTrack" extra. A value of -1 means none. Whichever of onServiceConnected and
         * refreshPlaylistAdapter sees both first uses it and resets it to -1.
         */
        private int autoPlayTrack = -1;
        private boolean playFirstOnConnect;

        /**
         * Name of the file the playlist manager saves to and loads from, sent with every LOAD and
         * SAVE intent.
         */
        private static final String FILENAME = "Audio591583_playlist.json";


        /**
         * Asks the playlist manager service to expand the playlist from the four track resource
         * arrays and then save it. A seed playlist with the stored shuffle and repeat modes is
         * placed in the manager's static slot before the service starts. The reply arrives as
         * PLAYLIST_EXPANDED or as an ERROR carrying ERROR_EXPANDING, and both stop the refresh
         * animation started here.
         */
        private void expandPlaylist() {
            Intent intent = new Intent("com.evvolix.musica.Audio591583.PlaylistManager.action.EXPAND",
                    null, getApplicationContext(), Audio591583_PlaylistManager.class);
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.playlistPath = "Audio591583/playlist_1030927_794668_591583";
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.activityClassName = getClass().getName();
            Audio591583_PlaylistManager.setLoadedPlaylist(builder.build());
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID", R.array.Audio591583_track_files);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio591583_track_titles);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio591583_track_descriptions);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio591583_track_types);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", FILENAME);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startRefreshAnimation();
        }

        /**
         * Places the current playlist in the manager's static slot and asks the service to write
         * it to FILENAME. Completion comes back as PLAYLIST_SAVED, which this screen does not act
         * on.
         */
        private void savePlaylist() {
            Intent intent = new Intent("com.evvolix.musica.Audio591583.PlaylistManager.action.SAVE",
                    null, this, Audio591583_PlaylistManager.class);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", FILENAME);
            Audio591583_PlaylistManager.setLoadedPlaylist(playlist);
            startService(intent);
        }

        /**
         * Asks the manager to load FILENAME. The answer is PLAYLIST_LOADED, or
         * PLAYLIST_NOT_LOADED, which makes the receiver start expandPlaylist. Callers pass
         * DateUtils.DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when track info is being shown
         * or fetched.
         */
        private void loadPlaylist(long maxAgeMillis) {
            Intent intent = new Intent("com.evvolix.musica.Audio591583.PlaylistManager.action.LOAD",
                    null, this, Audio591583_PlaylistManager.class);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", FILENAME);
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            startService(intent);
        }


        /**
         * The seek bar and time label move once per second, both in the progressUpdater chain and
         * when refreshPlaybackUi starts it.
         */
        private static final int PROGRESS_UPDATE_MILLISECONDS = 1000;

    /**
     * Copies the service's position to the seek bar and time label, then posts itself again one
     * second later while the service is playing. When playback stops, or onStop sets seekBar to
     * null, the chain ends until refreshPlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, PROGRESS_UPDATE_MILLISECONDS);
                    }
                }
            }
        }
    };


        /**
         * The refresh menu item may not exist yet, because onCreate runs before
         * onCreateOptionsMenu. In that case refreshPending records the request, and
         * onCreateOptionsMenu starts the animation later. The flag is also saved as
         * "StartProgressWhenActionReady".
         */
        void startRefreshAnimation() {
            if (refreshItem != null) {
                MenuItemCompat.expandActionView(refreshItem);
                refreshPending = false;
            } else {
                refreshPending = true;
            }
        }

        /**
         * Collapses the refresh action view when the item exists, and always clears refreshPending
         * so a menu built later does not start the animation.
         */
        private void stopRefreshAnimation() {
            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }
            refreshPending = false;
        }

        /**
         * Does nothing until setCurrentTime has looked up currentTimeView. After that it stops the
         * controller and leaves the time label visible, whichever blink phase was showing.
         */
        void stopBlinking() {
            if (blinkController != null && currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }


        /**
         * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
         * none. The result gates the ringtone context entry and the TYPE_RINGTONE check in
         * setRingtone.
         */
        private boolean hasPhone() {
            TelephonyManager telephonyManager =
                    (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            return (telephonyManager == null
                    || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        }


        private PlaylistManagerReceiver playlistManagerReceiver;
        /**
         * Both receivers are created and registered in onStart and set back to null in onStop, so
         * a second onStart without an onStop does not register them twice.
         */
        private SetRingtoneReceiver ringtoneReceiver;

        /**
         * Taken from the cache binder on connect. The cancel-download and delete-cache context
         * entries appear only while it is set; without it, download and delete fall back to start
         * commands sent to AudioCacheService.
         */
        private AudioCacheService audioCacheService;


        /**
         * Ignores every broadcast unless the service holds this playlist. STATE_CHANGED sets
         * buttons, blinking and title for each state and then redraws the rows. POSITION_CHANGED
         * moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title. ERROR puts its
         * message in the title slot.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (isPlaylistPlaying())
                {
                    if ("com.evvolix.musica.broadcast.STATE_CHANGED".equals(action)) {
                        String stateString = intent.getStringExtra("com.evvolix.musica.extra.STATE");
                        intent.getIntExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                        // valueOf throws for a null or unknown state string, so every
                        // STATE_CHANGED broadcast must carry a PlaybackState name.
                        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                        switch (state) {
                            // Shows pause while the track prepares, loads the new title from the
                            // service, and resets the bar and time to 0.
                            case Preparing: {
                                if (audioService != null) {
                                    setTrackTitle(audioService.getNowPlayingText());
                                }
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                if (seekBar != null) {
                                    seekBar.setProgress(0);
                                }
                                setCurrentTime("0:00");
                                break;
                            }

                            // A full refresh picks up the new duration and starts the progress
                            // loop now that audio is playing.
                            case Playing: {
                                refreshPlaybackUi();
                                updatePlayPauseButtons(true);
                                stopBlinking();
                                break;
                            }

                            // Keeps the position on screen and starts blinking the current-time
                            // label to mark the pause.
                            case Paused: {
                                updatePlayPauseButtons(false);
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                                break;
                            }

                            // Resets the position and, unless no_track is already shown, blanks
                            // the title instead of showing the placeholder. seekBar is looked up
                            // here because onStop may have set it to null while the receiver is
                            // still attached.
                            case Stopped: {
                                if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                                if (seekBar != null) seekBar.setProgress(0);
                                setCurrentTime("0:00");
                                updatePlayPauseButtons(false);
                                stopBlinking();
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                                break;
                            }

                            default:
                                break;
                        }

                        // Every state change, including states that fall to the default case,
                        // redraws all rows.
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if ("com.evvolix.musica.broadcast.POSITION_CHANGED".equals(action)) {
                        if (seekBar != null) {
                            int position = intent.getIntExtra("com.evvolix.musica.extra.SEEK_POSITION", 0);
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormat.format(position));
                        }
                    } else if ("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.evvolix.musica.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes the no_track placeholder. Non-empty text that arrives
                        // while the service is stopped becomes a blank title, as in the Stopped
                        // case, unless the title is null or already no_track.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else if (audioService != null) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setTrackTitle(nowPlayingText);
                    } else if ("com.evvolix.musica.broadcast.TRACK_CHANGED".equals(action)) {
                    }
                    else if ("com.evvolix.musica.broadcast.ERROR".equals(action)) {
                        String errorMessage = intent.getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }


        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            public AudioCacheServiceReceiver() {}

            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

        /**
         * Handles the manager's replies. LOADED and EXPANDED both adopt the manager's playlist
         * with the stored modes, sync it with the service, and repoint the adapter. LOADED also
         * saves the playlist again and refreshes the player strip. NOT_LOADED falls back to
         * expansion, and an expansion error only stops the refresh animation.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            public PlaylistManagerReceiver() {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Computed before the field is replaced, so hasSameId() compares against the
                    // previous playlist. It is true when the service is bound and holds either no
                    // playlist or one matching the previous playlist.
                    boolean updateService = ((audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().hasSameId(playlist))));


                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    // Taken from the manager's static slot. When the slot is null the current
                    // playlist is kept and nothing else in this branch runs.
                    Playlist loadedPlaylist = Audio591583_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        // syncServicePlaylist runs after the field is assigned, so its comparisons see
                        // the new playlist.
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        savePlaylist();

                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        // Only LOADED refreshes the strip and restarts blinking for a paused
                        // service. After EXPANDED, the next service broadcast or a new start
                        // brings the strip up to date.
                        refreshPlaybackUi();

                        if (audioService != null && isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }

                    }
                } else if ("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    expandPlaylist();
                } else if ("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                    // Computed before the swap, with the same rule as in PLAYLIST_LOADED.
                    boolean updateService = ((audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().hasSameId(playlist))));


                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    Playlist loadedPlaylist = Audio591583_PlaylistManager.getLoadedPlaylist();
                    if (loadedPlaylist != null) {
                        playlist = loadedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(playlist);
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());

                        if (updateService) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    // Stops the animation whether or not the manager supplied a playlist.
                    stopRefreshAnimation();
                } else if ("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {


                } else if ("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusStr = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws for a status name that no PlaylistStatus constant
                        // matches. Only ERROR_EXPANDING has an effect: it ends the animation that
                        // expandPlaylist started.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                        switch (status) {
                            case ERROR_LOADING:
                            case ERROR_SAVING:
                                break;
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

        public class SetRingtoneReceiver extends BroadcastReceiver {
            public SetRingtoneReceiver() {
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.evvolix.musica.SetRingtoneService.RINGTONE_SET".equals(action)) {
                } else if ("com.evvolix.musica.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }

        /**
         * Creates the adapter on first use or points it at the current playlist, scrolls to the
         * saved row, and then runs a pending auto-play if the service is bound. With the service
         * bound but nothing pending, it returns early and leaves playFirstOnConnect unchanged.
         */
        void refreshPlaylistAdapter() {
            if (playlistView == null) return;

            if (playlistView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio591583);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // "listIndex" is the first fully visible row stored by savePlaylistState, with 0
                // when nothing was stored.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        // AutoPlayTrack takes precedence.
                        boolean matchesService = playlist.hasSameId(audioService.getPlaylist());
                        // && binds tighter than ||, so playback starts when the service is
                        // stopped, or when it is paused on another playlist. A playing service, or
                        // one paused on this playlist, keeps its track, and the pending row is
                        // dropped.
                        if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                    } else if (playFirstOnConnect) {
                        boolean matchesService = playlist.hasSameId(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !matchesService) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                    playFirstOnConnect = false;
                }
            }
        }

        private int lastRotation = -1;


        @Override
        protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }


        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isDetailActivity() { return false; }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio591583_activity_title);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }


    /**
     * Wires the controls, then decides where the playlist comes from. If the manager is idle, an
     * expandable playlist is loaded from FILENAME asynchronously and arrives through
     * PlaylistManagerReceiver; otherwise it is built at once from the resource arrays. If the
     * manager is already busy, only the refresh state is set and its pending broadcast supplies
     * the playlist. Saved state is read before this choice, because the load's maximum age depends
     * on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio591583_activity_title);


        // The controls layout is inflated in place of the stub. NO_ID leaves the inflated root
        // with the id from its own layout instead of one set here.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }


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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }



        // Used without null checks here and in several methods, so audio_main must contain
        // R.id.recycler.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // The app name resource is resolved once and later used as the fallback share text.
        if (appNameResId == -1) {
                appNameResId = AppInfo.getAppNameResId(this);
        }

        // restoringTrackInfo is true when a track-info fetch was in flight at save time. Its
        // loadPlaylist call then passes 0 instead of 24 hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match the ones written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent openingIntent = getIntent();
        if (openingIntent != null) {
            // -1 when the launch intent has no "AutoPlayTrack" extra.
            autoPlayTrack = openingIntent.getIntExtra("AutoPlayTrack", -1);
            openingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;
        if (!Audio591583_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .needsExpanding(this, R.array.Audio591583_track_types, R.array.Audio591583_track_files);
            if (playlistExpandable) {
                refreshAvailable = true;
                // showingTrackInfo alone also selects 0; otherwise a saved file up to one day old
                // (86,400,000 ms) may be used.
                long maxAgeMilliseconds = (showingTrackInfo || restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // Nothing needs expanding, so the playlist is built synchronously from the four
                // resource arrays with the stored modes and the activity's class name.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistPath = "Audio591583/playlist_1030927_794668_591583";
                Playlist.PlaylistExpander playlistExpander = builder
                        .withResources(this,
                                R.array.Audio591583_track_files,
                                R.array.Audio591583_track_titles,
                                R.array.Audio591583_track_descriptions,
                                R.array.Audio591583_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.build();
                // The service cannot be bound yet, since binding starts in onStart, so this only
                // sets up the list and scroll position. Auto-play waits for onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh flags are computed now.
            // After recreation the restored values are kept.
            if (savedInstanceState == null) {
                refreshAvailable = Playlist.needsExpanding(this, R.array.Audio591583_track_types, R.array.Audio591583_track_files);
                playlistExpandable = refreshAvailable;
            }
            // Before the menu exists, startRefreshAnimation only records refreshPending, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio591583_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


            AdLoader.load(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Applies the toolbar theme colors until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }



        /**
         * For INFO_DIALOG, fills the inflated view from the trackInfo fields. The title falls back
         * to track_has_no_title, and artist, album, year, stream status and description each show
         * their heading and divider only when non-empty. For PROGRESS_DIALOG, it starts the fetch.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);
            switch (id) {
                case INFO_DIALOG:
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                textView.setText(trackInfoTitle);
                            } else {
                                textView.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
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
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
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
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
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
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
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
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description has been
                                // laid out and the content height is known; scrolling earlier
                                // would be clamped to the old height.
                                final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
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
                    break;

                // Preparing PROGRESS_DIALOG is what starts the fetch, so re-showing it after
                // recreation restarts the fetch from the restored pendingItem. Live items
                // fetch stream status unless the URL already failed once. Other items read file
                // metadata: assets through AssetInfoTask, everything else through
                // ShoutcastInfoTask.
                case PROGRESS_DIALOG: {
                    // Captured so the callbacks still refer to this item after pendingItem is
                    // cleared.
                    final AudioItem current = pendingItem;
                    if (current != null) {
                        if (current.source.isLiveStream()) {
                            if (isNewHtml(current.uri)) {
                                pendingItem = current;
                                ActionListener.ActionCallback callback = new ActionListener.ActionCallback() {
                                    @Override
                                    public final void onResult(ActionResult result) {
                                        // A null result or the none() result records the URL as
                                        // failed, so the next request for this stream skips the
                                        // fetch and shows the plain item.
                                        if (result == null || result == ActionResult.none()) {
                                            lastBadHtml = current.uri;
                                        }
                                        showTrackInfo(current, result);
                                    }

                                    @Override
                                    public final void onError(String url, int code) {
                                        // onResult follows with no result and records the URL.
                                    }
                                };
                                ActionListener statusTask = new ActionListener(callback);
                                trackInfoTask = statusTask;
                                statusTask.execute(new String[]{current.uri});
                            } else {
                                // The URL already failed once, so the dialog shows title and
                                // description with no stream status.
                                showTrackInfo(current, ActionResult.none());
                            }
                        } else {
                            pendingItem = current;

                            TrackInfoCallback callback = new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfo(TrackInfo sourceInfo) {
                                    trackInfoTask = null;
                                    // A fetch cancelled from the progress dialog or from onDestroy
                                    // has cleared pendingItem, so its result is dropped here.
                                    if (pendingItem == null) {
                                        return;
                                    }
                                    removeDialog(PROGRESS_DIALOG);
                                    pendingItem = null;
                                    trackInfoTitle = current.title;
                                    // A null sourceInfo leaves artist, album and year empty, and
                                    // those sections are hidden.
                                    trackInfoArtist = (sourceInfo != null ? sourceInfo.artist : "");
                                    trackInfoAlbum = (sourceInfo != null ? sourceInfo.album : "");
                                    trackInfoYear = (sourceInfo != null ? sourceInfo.year : "");
                                    // Files never show the stream status section, so its text is
                                    // empty.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = current.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(INFO_DIALOG);
                                }
                            };
                            if (current.isAsset()) {
                                AssetInfoTask ait = new AssetInfoTask(callback);
                                trackInfoTask = ait;
                                try {
                                    String filePath = current.uri;
                                    String folder = playlist.folder;
                                    // The playlist folder is used as a prefix. For example, folder
                                    // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty
                                    // folder opens the uri as given. playlist must not be null
                                    // here.
                                    if (folder != null && !"".equals(folder)) {
                                        filePath = folder + "/" + filePath;
                                    }
                                    AssetFileDescriptor afd = getAssets().openFd(filePath);
                                    ait.execute(new AssetFileDescriptor[]{afd});
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(current, ActionResult.none());
                                            }
                                        });
                                    }
                                }
                            } else {
                                ShoutcastInfoTask sit = new ShoutcastInfoTask(callback);
                                trackInfoTask = sit;
                                sit.execute(new String[]{current.uri});
                            }
                        }
                    } else {
                        // Nothing to fetch, for example a recreated PROGRESS_DIALOG whose fetch
                        // had already ended. Its removal is posted so it runs after this prepare
                        // call returns.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            });
                        }
                    }
                    break;
                }
            }
        }




        /**
         * Used for live streams and fallbacks. It clears the fetch state at once and, on the main
         * thread, replaces the progress dialog with INFO_DIALOG. With a real result, the stream
         * description follows the title after two line separators, and a status block lists online
         * or offline, current and unique listeners, peak, maximum and bitrate. Artist, album and
         * year are always blank on this path.
         */
        void showTrackInfo(final AudioItem item, final ActionResult result) {
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                        if (result != null && result != ActionResult.none()) {
                            String lineSeparator = System.getProperty("line.separator");
                            String desc = result.getDescription();
                            if (desc.length() > 0) {
                                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
                            } else {
                                trackInfoTitle = item.title;
                            }
                            StringBuilder shoutcastTextBuilder = new StringBuilder();
                            // A non-zero streamStatus shows online; 0 shows offline.
                            shoutcastTextBuilder.append(getString(result.streamStatus != 0 ?
                                    R.string.metadata_status_online : R.string.metadata_status_offline))
                                    .append(lineSeparator)
                                    .append(getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners))
                                    .append(lineSeparator)
                                    .append(getString(R.string.metadata_peak_listeners,
                                            result.peakListeners))
                                    .append(lineSeparator)
                                    .append(getString(R.string.metadata_max_listeners,
                                            result.maxListeners))
                                    .append(lineSeparator)
                                    .append(getString(R.string.metadata_bitrate,
                                            result.bitrate));
                            trackInfoShoutcast = shoutcastTextBuilder.toString();
                        } else {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(INFO_DIALOG);
                        isNewHtml(item.uri);
                    }
                });
            }
        }

        /**
         * Builds the two managed dialogs. The framework builds each id once and reuses it until
         * removeDialog, and onPrepareDialog runs before every show. Closing INFO_DIALOG through OK
         * or cancel clears showingTrackInfo, so it is not shown again after recreation.
         */
        @Override
        protected Dialog onCreateDialog(int id) {
            switch (id) {
                case INFO_DIALOG: {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    return new AlertDialog.Builder(this)
                            .setTitle(R.string.audio_context_menu_track_info)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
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
                }

                case PROGRESS_DIALOG: {
                    // The progress dialog has no end point. Its cancel hook is the only path that
                    // interrupts a running fetch from the UI.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling interrupts the task and clears pendingItem, so a
                            // late callback shows nothing.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(PROGRESS_DIALOG);
                            }
                        }
                    });
                    return progressDialog;
                }
            }
            return super.onCreateDialog(id);
        }

        /**
         * False for null and for the URL that last failed. For example, after a failed status
         * fetch for one stream URL, the same URL returns false while any other URL returns true.
         */
        private boolean isNewHtml(String url) {
            return (url != null && !url.equals(lastBadHtml));
        }


    /**
     * The share item is forced into the action bar with the share icon, or removed. The refresh
     * item is kept only when refreshAvailable is set, and a refresh requested before the menu
     * existed starts animating now that refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            if (shareMenuEnabled) {
                MenuItem shareItem = menu.findItem(R.id.share);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            shareItem.setIcon(R.drawable.ic_share_black_24dp);
                                            }
                }
            } else {
                menu.removeItem(R.id.share);
            }
            if (refreshAvailable) {
                refreshItem = menu.findItem(R.id.refresh);
                if (refreshPending) {
                    startRefreshAnimation();
                }
            } else {
                refreshItem = null;
                menu.removeItem(R.id.refresh);
            }
            return super.onCreateOptionsMenu(inflater, menu, false);
        }



    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on. ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks
     * repeat_mode_all, and anything else checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem item = shuffleSubMenu.findItem(shuffleModeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(repeatModeItemId);
                if (item != null) {
                    item .setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

        /**
         * When handled is false the item also reaches the superclass. The shuffle cases apply the
         * mode and still pass the item on, and so do the repeat cases when there is no playlist.
         * The method returns false only when neither this switch nor the superclass handled the
         * item.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = true;


        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.goto_current_track:
                // isPlaylistPlaying makes sure audioService and playlist are non-null before they
                // are used here.
                if (isPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // The scroll position is saved first, so the list can return to the same row after the
            // expanded playlist replaces the adapter's data.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Prefers the service's prepared track: "listening to" with its now-playing text, plus
            // the URI for remote items. Without a prepared service it describes the local
            // selection. An empty result, for example a prepared local track whose title is
            // no_track, shares the app name instead.
            case R.id.share:
                String textToShare = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    textToShare = describeItem(currentItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                startActivity(sharingIntent);
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        protected void onPause() {
            super.onPause();
            // Saves the scroll row and the playlist's state on every pause, which also covers the
            // refresh action and being sent to the background.
            savePlaylistState();
            retainingInstance = false;
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            retainingInstance = true;
            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Writes to the activity's own preferences the first fully visible row, using 0 when no
         * row is fully visible (an empty list or a row taller than the screen), plus the
         * playlist's playback state name and current index. refreshPlaylistAdapter reads
         * "listIndex" back.
         */
        private void savePlaylistState() {
            if (layoutManager != null) {
                int firstCompletelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (firstCompletelyVisibleItem == RecyclerView.NO_POSITION) {
                    firstCompletelyVisibleItem = 0;
                }
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor ed= prefs.edit();
                    if (ed != null) {
                        ed.putInt("listIndex", firstCompletelyVisibleItem);
                        if (playlist != null) {
                            ed.putString("playerState", playlist.playbackState.name());
                            ed.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        ed.commit();
                    }
                }
            }
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

            /**
             * Binds the audio service with the START action and player type 0, at most once per
             * start: bindRequested blocks a second bind while the first is pending. It also binds
             * the cache service, registers the three receivers, and refreshes the strip so state
             * changes missed while stopped are shown. onStop undoes all of this.
             */
            @Override
            protected void onStart() {
                super.onStart();
                playerType = PodcastPreferences.getPlayerType(this);

                if (!serviceBound && !bindRequested) {
                    bindRequested = true;
                    Intent serviceIntent = new Intent("com.evvolix.musica.audio.action.START", null, this, AudioService.class);
                    serviceIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }

                // The cache service stays bound while the activity is started.
                if (!cacheBound) {
                    // bindService returns true when the binding was set up, so a failed bind is
                    // tried again on the next onStart.
                    cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                            Context.BIND_AUTO_CREATE);
                }

                if (serviceReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.evvolix.musica.broadcast.STATE_CHANGED");
                    filter.addAction("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
                    filter.addAction("com.evvolix.musica.broadcast.POSITION_CHANGED");
                    filter.addAction("com.evvolix.musica.broadcast.TRACK_CHANGED");
                    filter.addAction("com.evvolix.musica.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    serviceReceiver = new AudioServiceReceiver();
                    if (serviceReceiver != null) {
                        broadcastManager.registerReceiver(serviceReceiver, filter);
                    }
                }


                if (ringtoneReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.evvolix.musica.SetRingtoneService.RINGTONE_SET");
                    filter.addAction("com.evvolix.musica.SetRingtoneService.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    ringtoneReceiver = new SetRingtoneReceiver();
                    if (ringtoneReceiver != null) {
                        broadcastManager.registerReceiver(ringtoneReceiver, filter);
                    }
                }

                if (playlistManagerReceiver == null) {
                    IntentFilter filter = new IntentFilter("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    filter.addAction("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    filter.addAction("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    filter.addAction("com.evvolix.musica.Audio591583.PlaylistManager.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistManagerReceiver = new PlaylistManagerReceiver();
                    if (playlistManagerReceiver != null) {
                        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
                    }
                }
                    refreshPlaybackUi();

        }

        /**
         * Saves an expandable playlist unless the manager is already saving or expanding, cancels
         * the cache sync, unbinds both services, unregisters the receivers, and drops cached
         * views. Unbinding does not stop a service that was also started with startService, so
         * playback started from here keeps running.
         */
        @Override
        protected void onStop() {
            super.onStop();
            if (playlistExpandable && !Audio591583_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }

            // Cancelled first: its background loop checks isCancelled between rows and otherwise
            // keeps reading the activity's service references.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            if (serviceBound || bindRequested) {
                unbindService(serviceConnection);
                serviceBound = false;
                bindRequested = false;
            }
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
            }
            if (serviceReceiver != null) {
                broadcastManager.unregisterReceiver(serviceReceiver);
                serviceReceiver = null;
            }
            if (ringtoneReceiver != null) {
                broadcastManager.unregisterReceiver(ringtoneReceiver);
                ringtoneReceiver = null;
            }
            if (playlistManagerReceiver != null) {
                broadcastManager.unregisterReceiver(playlistManagerReceiver);
                playlistManagerReceiver = null;
            }
            // Dropped so they are looked up again after the next start. A null title view also
            // makes refreshPlaybackUi load the now-playing text again.
            trackTitleView = null;
            seekBar = null;
            stopRefreshAnimation();
        }




        private CacheSyncTask cacheSyncTask;

        /**
         * False without the cache service or for a null or empty name. Otherwise it checks whether
         * the path the service maps the name to exists on disk.
         */
        private boolean cacheFileExists(String file) {
            return audioCacheService != null && file != null && file.length() > 0
                    && new File(audioCacheService.getFilePath(file)).exists();
        }

        // Brings the cache entries of the playlist in line with the files on disk
        // and with what the audio service is playing.
        final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {


            /**
             * The activity whose playlist and service references are read from the background
             * thread.
             */
            Audio591583 activity;

            public CacheSyncTask(Audio591583 activity) {
                this.activity = activity;
            }

            /**
             * Walks the playlist rows and corrects each tracked cache record, returning whether
             * anything changed so onPostExecute knows to redraw. With the audio service bound, it
             * also marks stale PLAYING or STREAMING rows as STOPPED, sets the live status of the
             * current track, and queues QUEUED rows for download when downloads are allowed.
             */
            @Override
            protected final Boolean doInBackground(Object... params) {
                boolean changed = false;
                if (activity.playlist != null && activity.audioCacheService != null) {
                    boolean cacheEnabled = CacheSettings.isCacheEnabled();
                    boolean autoDownload = CacheSettings.isDownloadAllowed();
                    if (activity.audioService != null) {
                        boolean isSame = activity.playlist.hasSameId(activity.audioService.getPlaylist());
                        // When the ids differ, isSame is false, so the current-track branches
                        // below are skipped whatever isSameTrack returns.
                        AudioItem currentItem = (isSame ? activity.audioService.getCurrentItem() : AudioItem.empty());
                        int length = activity.playlist.size();
                        for (int i=0; i < length && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isSameTrack = item.isSameTrack(currentItem);
                                if (activity.audioCacheService.isTracked(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    // A saved record stays saved only while caching is enabled and
                                    // its file exists. An unsaved DOWNLOADED record becomes saved
                                    // when the file exists, and otherwise falls back to NONE. For
                                    // example, with caching off, a saved row is unsaved and an
                                    // unsaved DOWNLOADED row becomes NONE.
                                    if (cacheItem.saved) {
                                        if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setSaved(uri, false);
                                            changed = true;
                                        }
                                    } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                    CacheItem.CacheStatus status = cacheItem.status;
                                    // QUEUED rows are enqueued again only when downloads are
                                    // allowed, skipping live streams and rows that cannot be
                                    // downloaded. A PLAYING or STREAMING mark on any row that is
                                    // not the service's current track in this playlist becomes
                                    // STOPPED.
                                    if (autoDownload && status == CacheItem.CacheStatus.QUEUED) {
                                        if (item.isDownloadable() && !item.source.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(item.uri);
                                        }
                                    } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                            && (!isSame || !isSameTrack)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                                // The service's current row gets STREAMING or PLAYING while audio
                                // plays and PAUSED while paused; a stopped service leaves the
                                // row's status as it is. This runs even for rows the cache service
                                // does not track.
                                if (isSame && isSameTrack) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheStatus status = (activity.audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                        activity.audioCacheService.setStatus(uri, status);
                                        changed = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    } else {
                        // Without the audio service, only the saved and downloaded checks run.
                        // Rows that need no change continue early, so changed stays false for
                        // them.
                        int length = activity.playlist.size();
                        for (int i=0; i < length && !isCancelled(); i++) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.isTracked(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    if (cacheItem.saved) {
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                            continue;
                                        }
                                        activity.audioCacheService.setSaved(uri, false);
                                    } else {
                                        if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                            continue;
                                        }
                                        if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService.setSaved(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                return Boolean.valueOf(changed);
            }

            @Override
            protected final void onCancelled() {
            }

            /**
             * Redraws only when a record changed and the task was not cancelled, so a task
             * cancelled in onStop never touches the views.
             */
            @Override
            protected final void onPostExecute(Boolean changed) {
                if (!isCancelled() && changed && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }



    /**
     * Builds the share text. With a title, artist, album and year are added in parentheses, in
     * that order and separated by commas. For example, title "Song", album "LP", year "1999" and
     * no artist give "Song (LP, 1999)". Remote items add their URI after a space. Without a title,
     * the URI alone is used. The result always goes through listening_to, with an empty
     * description for a null item.
     */
    private String describeItem(AudioItem item) {
            String description = "";
            if (item != null) {
                String title = item.title;
                if (title != null && title.length() > 0) {
                    String artist = item.artist;
                    String album = item.album;
                    String year = item.year;

                    boolean hasArtist = ((artist != null && artist.length() > 0));
                    boolean hasAlbum = ((album != null && album.length() > 0));
                    boolean hasYear = ((year != null && year.length() > 0));
                    if (hasArtist || hasAlbum || hasYear) {
                        String details = title + " (";
                        if (hasArtist) {
                            details = details + artist;
                            if (hasAlbum) {
                                details = details + ", " + album;
                            }
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        } else if (!hasAlbum) {
                            if (hasYear) {
                                details = details + year;
                            }
                        } else {
                            details = details + album;
                            if (hasYear) {
                                details = details + ", " + year;
                            }
                        }
                        title = details + ")";
                    }
                    if (item.isRemote()) {
                        description = (title.length() > 0 ? title + " " : title) + item.uri;
                    } else {
                        description = title;
                    }
                } else {
                    String fileName = item.uri;
                    if (fileName != null && fileName.length() > 0) {
                        description = item.uri;
                    }
                }
            }
            return getString(R.string.listening_to, description);
        }

        /**
         * Selects index locally. Then, if the adapter returns an item for it and the service is
         * bound, it hands this playlist to the service and sends the play action with TRACK_INDEX,
         * which makes this screen the service's playlist even when another one was playing. If
         * serviceBound is false, it binds again with the play intent; otherwise the strip
         * refreshes now.
         */
        private void playTrack(int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }
            // The index is checked through the adapter's getItem, not the playlist, and
            // playlistView must already be set.
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            AudioItem item = (adapter != null ? adapter.getItem(index) : null);
            if (item != null && audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
                startService(playIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }

        /**
         * The central check: true only when both objects exist and the playlist ids match. It
         * ignores whether audio is actually playing, so a paused or stopped service that holds
         * this playlist still counts.
         */
        private boolean isPlaylistPlaying() {
                        return (audioService != null && playlist != null && playlist.hasSameId(audioService.getPlaylist()));
                    }


        @Override
                public void onDelayedAdLoad() {
                    super.onDelayedAdLoad();

                    AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

                }


        /**
         * A color of -1 means no swatch: the controls' background is left as it is, while
         * textColor still goes to applyThemeColors, where -1 falls back to the toolbar theme.
         */
        @Override
        protected void onToolbarSwatchReady(int color, int textColor) {
            if (color != -1) {
                toolbarColor = color;
                LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
                if (toolbarLayout != null) {
                    toolbarLayout.setBackgroundColor(toolbarColor);
                }
            }
            applyThemeColors(textColor);
        }

        // Carries the position of the service's current track over to a reloaded playlist
        // and hands that playlist to the service.
        private void syncServicePlaylist(Playlist newPlaylist) {
            // The service's position is carried over when the new playlist matches the one it
            // plays. The service's current index is kept if it still points at the service's
            // current item. Otherwise the item is searched in the new playlist, first as an item
            // and then by URI, and selected only when found. If the service's playlist differs
            // both by key and by hasSameId(), the service keeps its own playlist and the method
            // returns early. A service with no playlist simply receives the new one.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.isEqualTo(playlist)) {
                        if (!servicePlaylist.hasSameId(newPlaylist)) {
                            return;
                        }
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The service's playback state is copied in every case where the service has a
                    // playlist, including when the two playlists are equal.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                // A service with no playlist reaches this hand-off directly and receives the new
                // playlist at start index 0.
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }



        @Override
        protected void onUserLeaveHint() {
        }

        /**
         * After a stop, an expandable playlist is refreshed according to the manager's stored
         * status. EXPANDED runs the expansion again, SAVED reloads with the one-day limit, and any
         * other status leaves the playlist as it is. AdLoader.resume runs only for expandable
         * playlists.
         */
        @Override
        protected void onRestart() {
            super.onRestart();
            if (playlistExpandable) {
                AdLoader.resume();
                PlaylistStatus status = Audio591583_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED) {
                    expandPlaylist();
                    return;
                }
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }


    /**
     * Saves the track-info fetch and dialog, the title and the refresh flags under the keys
     * onCreate reads. The scroll offset is taken from the visible dialog first. When the dialog is
     * not showing, "TrackInfoScrollY" is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", refreshPending);
            outState.putBoolean("NeedRefreshAction", refreshAvailable);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onDestroy() {
        // Cancels any in-flight info fetch. Clearing pendingItem below makes a late
        // TrackInfo callback return early.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Dropping the reference makes isPlaylistPlaying false for any callback or broadcast that
        // arrives late.
        audioService = null;
        super.onDestroy();
    }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Play hands this playlist to the service and starts at the local current index, or 0
         * without a playlist; unlike prev and next, it takes over the service even when another
         * playlist was playing. Pause and stop only send actions. Shuffle toggles between its two
         * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
         * each.
         */
        @Override
        public void onClick(View v) {
            if (v != null)
            {
                int viewId = v.getId();
                if (viewId == R.id.play) {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent startIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                } else if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                } else if (viewId == R.id.stop) {
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                } else if (viewId == R.id.prev) {
                    previous();
                } else if (viewId == R.id.next) {
                    next();
                } else if (viewId == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (viewId == R.id.indicator_repeat) {
                    Playlist.RepeatMode repeatMode= getRepeatMode();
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
        }

        /**
         * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored. Any other row is
         * played through playTrack.
         */
        @Override
        public void onItemClick(int position) {
            if (position < 0) return;
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }


        /**
         * Builds the row's menu. The group names the action and the item id carries the row
         * position, which onContextItemSelected reads back. An invalid position adds no entries.
         * Play entries depend on the service: another row of the service's playlist offers
         * skip-to, the current row offers play only when paused or stopped, and when the service
         * holds another playlist every row offers play.
         */
        @Override
        public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
            if (playlist == null || !playlist.isValidIndex(position)) return;
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasPhone()) {
                contextMenu.add(RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                contextMenu.add(NOTIFICATION_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                contextMenu.add(ALARM_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                contextMenu.add(SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Cache and playback groups, each only where onContextItemSelected acts on this row.
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                contextMenu.add(CACHE_TRACK_GROUP, position, Menu.NONE, R.string.audio_context_menu_play_and_download);
                contextMenu.add(DOWNLOAD_TRACK_GROUP, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (item != null && audioCacheService != null) {
                // getCacheItem must return a record even for untracked URIs, because its status is
                // read without a null check.
                CacheItem.CacheStatus cacheStatus = audioCacheService.getCacheItem(item.uri).status;
                if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                    contextMenu.add(CANCEL_DOWNLOAD_GROUP, position, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
            }
            boolean isInService = isPlaylistPlaying() && playlist.isCurrentIndex(position);
            if (isPlaylistPlaying()) {
                if (!isInService) {
                    contextMenu.add(PLAY_FROM_START_GROUP, position, Menu.NONE, R.string.audio_context_menu_skip_to);
                } else if (audioService.isPaused() || audioService.isStopped()) {
                    contextMenu.add(PLAY_CACHE_FROM_START_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
                }
            } else if (audioService != null) {
                contextMenu.add(PLAY_CACHE_FROM_START_GROUP, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (isInService && audioService.isPlaying()) {
                contextMenu.add(PAUSE_CACHE_GROUP, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (isInService && (audioService.isPlaying() || audioService.isPaused())) {
                contextMenu.add(STOP_CACHE_GROUP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            // Reset appears for the service's current row, or for any row while both services are
            // bound, matching the two reset paths in onContextItemSelected.
            if (isInService || (audioService != null && audioCacheService != null)) {
                contextMenu.add(RESET_CACHED_TRACK_GROUP, position, Menu.NONE,
                        R.string.audio_context_menu_reset_position);
            }
            if (item != null && audioCacheService != null && audioCacheService.isCached(item.uri)) {
                contextMenu.add(DELETE_CACHE_GROUP, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }


        /**
         * The item id is the row position; -1 goes to the superclass. The three sound groups first
         * make sure system settings can be written (the settings screen on API 23 and above), then
         * the storage permission, then set the sound. Every handled group returns true even when
         * its checks fail, so the superclass never sees these groups.
         */
        @Override
        public boolean onContextItemSelected(MenuItem menuItem) {
            int index = menuItem.getItemId();
            if (index == -1) return super.onContextItemSelected(menuItem);
            switch (menuItem.getGroupId()) {
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.source.isLiveStream();
                            // Setting pendingItem before showDialog is required, because
                            // preparing PROGRESS_DIALOG reads it to start the fetch.
                            pendingItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    return true;

                case RINGTONE_GROUP:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(RINGTONE_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_GROUP, index);
                        }
                    }
                    return true;

                case NOTIFICATION_GROUP:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(NOTIFICATION_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_GROUP, index);
                        }
                    }
                    return true;

                case ALARM_GROUP:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(ALARM_GROUP, index);
                        } else {
                            requestWriteSettingsPermission(ALARM_GROUP, index);
                        }
                    }
                    return true;

                case SHARE_GROUP: {
                    if (shareOptionEnabled) {
                        Intent sharingIntent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                String textToShare = describeItem(item);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    return true;
                }

                // Downloads the track and plays it once it is ready. A PendingIntent wraps a PLAY
                // start command for AudioService carrying the row, the playlist id, the manager's
                // action prefix, the title, and a second PendingIntent that loads FILENAME. Fresh
                // RequestCodes.next() values keep each PendingIntent from matching an earlier one,
                // which with flags 0 would be reused with its old extras.
                case CACHE_TRACK_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            String title = item.title;
                            Intent playIntent = new Intent("com.evvolix.musica.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio591583_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.evvolix.musica.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio591583_PlaylistManager.createLoadIntent(this, FILENAME);
                            playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound the download goes straight to it.
                            // Otherwise a DOWNLOAD start command carries the URI, the autoplay
                            // flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                }

                // Queues the download without playback. It uses the bound cache service when there
                // is one and otherwise sends a DOWNLOAD start command with AUTOPLAY false.
                case DOWNLOAD_TRACK_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri);
                                return true;
                            }
                            Intent downloadIntent = new Intent("com.evvolix.musica.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    return true;
                }

                case CANCEL_DOWNLOAD_GROUP: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;
                }

                // Both entries go through playTrack, which makes this playlist the service's and
                // starts the chosen row.
                case PLAY_FROM_START_GROUP:
                case PLAY_CACHE_FROM_START_GROUP:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Checks again that the row is still the service's current track in this playlist,
                // since playback may have moved after the menu opened.
                case PAUSE_CACHE_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return true;

                case STOP_CACHE_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return true;

                // For the service's current row, seeks to 0 and also clears the cached progress
                // when the cache service is bound. For any other row, only the cached progress is
                // reset, which needs the cache service. The list redraws only when something was
                // reset.
                case RESET_CACHED_TRACK_GROUP: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.hasSameId(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            }
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getItemUri(index), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }

                // Deletes the cached file through the bound cache service, or otherwise sends a
                // DELETE start command with the item's URI.
                case DELETE_CACHE_GROUP: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(item.uri);
                                return true;
                            }
                            Intent deleteIntent = new Intent("com.evvolix.musica.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.evvolix.musica.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        }
                    }
                    return true;
                }

                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
    }
