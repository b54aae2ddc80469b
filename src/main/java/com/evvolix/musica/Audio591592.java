/*
 * Shows a list of audio tracks, plays them through a bound AudioService and manages their
 * downloads through a bound AudioCacheService. The list is either built at once from resource
 * arrays or loaded and expanded by Audio591592_PlaylistManager, whose broadcasts replace the
 * playlist field and hand it to the player service. The seek bar, time labels, play and pause
 * buttons and mode indicators are redrawn from the player service's state and from its broadcasts,
 * but only while that service holds a list with this activity's playlist ID. Context menu entries
 * use the row index as item ID and a group ID to pick the action. Setting a track as ringtone,
 * notification or alarm sound goes through the write-settings and storage permission steps,
 * carried across callbacks by pendingRequestCode and pendingTrackIndex.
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

public class Audio591592 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Interval for seekBarUpdater: it posts itself again after this many milliseconds, but only
	 * while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	static final int SEEK_BAR_UPDATE_MILLISEC = 1000;

	/**
	 * Request codes passed to requestPermissions and returned in onRequestPermissionsResult. Each
	 * one maps to a RingtoneManager type there and in requestPermissionAndSetSound, so they must
	 * stay distinct.
	 */
	static final int PERMISSION_REQUEST_WRITE_RINGTONE = 1;
	static final int PERMISSION_REQUEST_WRITE_NOTIFICATION = 2;
	static final int PERMISSION_REQUEST_WRITE_ALARM = 3;
	/**
	 * Code for the system write-settings screen started in requestWriteSettingsPermission;
	 * onActivityResult matches it to resume the pending set-sound request.
	 */
	static final int SETTINGS_REQUEST_WRITE_RINGTONE = 50;

	/**
	 * Dialog IDs for showDialog, onCreateDialog and onPrepareDialog. PROGRESS_DIALOG is shown
	 * while track details are looked up, and its prepare step is what starts the lookup.
	 * INFO_DIALOG then shows the result.
	 */
	static final int INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	// The list index is used as the item ID of each context menu entry.
	static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
	static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
	static final int ALARM_CONTEXT_MENU_GROUP = 3;
	static final int SHARE_MENU_GROUP = 4;
	/**
	 * onContextItemSelected checks INFO before its switch; the two PLAY groups share one branch
	 * that calls playTrack.
	 */
	static final int INFO_CONTEXT_MENU_GROUP = 6;
	static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP = 11;
	static final int CACHE_CONTEXT_MENU_GROUP = 12;
	static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP = 13;
	static final int PLAY_CONTEXT_MENU_GROUP = 14;
	static final int PLAY_CACHED_CONTEXT_MENU_GROUP = 15;
	static final int PAUSE_CONTEXT_MENU_GROUP = 16;
	static final int STOP_CONTEXT_MENU_GROUP = 17;
	static final int RESET_PROGRESS_CONTEXT_MENU_GROUP = 18;
	static final int DELETE_CACHE_CONTEXT_MENU_GROUP = 19;

	/**
	 * Shared by all instances of this activity; isParentReachable asks it whether the "material"
	 * parent can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;

	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu then
	 * starts the progress view. Saved across recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is true only for a playlist
	 * that needs expanding.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Stays -1 until onCreate sets it from AppInfo.getAppNameResId.
	 */
	int appNameResId = -1;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuItemEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * -1 means no set-sound request is waiting. It is set before any dialog or permission request,
	 * so the later callbacks know which sound type to apply, and every cancel, refusal or finish
	 * path sets it back to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * onContextItemSelected passes the index in the trackIndex argument, and setAsSound takes it
	 * as its index.
	 */
	private int pendingTrackIndex = -1;

	private AudioService audioService;
	/**
	 * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call whose
	 * connection may not have arrived yet, so onStart does not bind twice. onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Read from PodcastPreferences in onStart; the play intents built in this class still pass 0
	 * as the player type.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;

	private int toolbarColor;
	/**
	 * Semi-transparent white until applyToolbarColors takes the colors from the toolbar theme;
	 * defaultColor tints the controls and accentColor marks a mode that is off.
	 */
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	
	private SeekBar seekBar;
	private TextView blinkingCurrentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;

	private String statusText;

	private boolean blinkVisible = false;
	/**
	 * Each run shows or hides the current-time label and flips blinkVisible, so runs alternate
	 * between the two. startBlinking uses it while playback is paused, and resetBlinking stops it
	 * and leaves the label visible.
	 */
	private BlinkController blinkTask = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			// The label is looked up lazily by setCurrentTimeText, so it may still be missing on
			// an early run.
			if (blinkingCurrentTimeText == null)
				return;

			if (blinkVisible)
				blinkingCurrentTimeText.setVisibility(View.VISIBLE);
			else
				blinkingCurrentTimeText.setVisibility(View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Created with the activity, so runnables posted by the info lookup callbacks run on that
	 * thread and can touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private int displayRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" intent extra, or -1. It is used once, by whichever of
	 * onServiceConnected or refreshPlaylistAdapter first has both a playlist and the service, and
	 * then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private boolean playlistExpandable;

	private Toast toast = null;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The info dialog's content is kept in these fields, rather than only in its views, so
	 * onSaveInstanceState can store it and onCreate can put it back after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose details are being looked up; non-null from the INFO menu choice until
	 * showTrackInfo or a cancel clears it. onSaveInstanceState saves it as "GettingTrackInfo", so
	 * a lookup cut off by recreation is started again.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	
	/**
	 * URI of the last live stream whose lookup gave no result. hasNewHtml returns false for it, so
	 * onPrepareDialog does not start the same lookup again. Being volatile, a write from one
	 * thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				// The service returns -1 when it has no position; the label then shows "0:00".
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Reposting only while playing ends the loop once playback pauses or stops;
				// bindPlayerControls starts it again.
				if (audioService.isPlaying())
					seekBar.postDelayed(this, SEEK_BAR_UPDATE_MILLISEC);
			}
		}
	};
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service, and the result may be null, so the
			// checks below test audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			bindPlayerControls();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if (playlist != null && audioService != null)
			{
				// Three cases: if the service has no tracks it gets this list without autoplay; if
				// it holds a list with the same ID, the activity takes the service's instance so
				// both work on one object and the adapter is pointed at it; if it plays a
				// different list, that list is left alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.hasSameId(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An autoplay request from the launching intent is carried out here, once the
				// service exists, and then cleared so it does not run again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The shuffle and repeat icons are drawn again now that the service's modes can serve
			// as a fallback.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheApi cacheApi;
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			// The cache records are loaded before the sync task starts, since the task reads them
			// through isTracked and getCacheItem.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.load("Audio591592_cache.dat");

			// Bring the cache records in line with the playlist and the playback
			cacheSyncTask = new CacheSyncTask();
			// The task is an inner class but reads the activity through this field, which must be
			// set before execute.
			cacheSyncTask.activity = Audio591592.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheApi = null;
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio591592_activity_title);
	}
	
	/**
	 * Builds the "listening to" text, for example title "T", album "A", artist "B" and year ""
	 * give "T (A, B)". Remote items append a space and the URI. Without a title only the URI is
	 * used, and a null item gives an empty track string.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackString = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum =
						album != null && album.length() > 0;
				boolean showArtist =
						artist != null && artist.length() > 0;
				boolean showYear =
						year != null && year.length() > 0;
				// With none of album, artist or year, the title is used alone; for example title
				// "T" and year "1999" only give "T (1999)".
				if (!showAlbum && !showArtist && !showYear)
				{
					trackString = title;
				}
				else
				{
					trackString = title + " (";

					if (showAlbum)
					{
						trackString += album;
						if (showArtist)
							trackString += ", " + artist;

						if (showYear)
							trackString += ", " + year;
					}
					else if (showArtist)
					{
						trackString += artist;
						if (showYear)
							trackString += ", " + year;
					}
					else if (showYear)
					{
						trackString += year;
					}

					trackString += ")";
				}
				if (item.isRemote())
				{
					if (trackString.length() > 0)
						trackString += " ";
					trackString += item.uri;
				}
			}
			else
			{
				String fileName = item.uri;
				if (fileName != null && fileName.length() > 0)
					trackString = item.uri;
			}
		}

		// An empty result is returned as "" so callers can fall back to the app name.
		return trackString.length() > 0 ? getString(R.string.listening_to, trackString) : "";
	}

	/**
	 * With storage permission already granted, the sound is set at once and the pending fields are
	 * cleared here. Otherwise they stay set: a rationale dialog or the system permission request
	 * follows, and onRequestPermissionsResult or the dialog's cancel path clears them.
	 */
	private void requestPermissionAndSetSound(int requestCode,
	                                          int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener
						confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestCode holds the requestCode set above, unless
								// another request replaced it while the dialog was open.
								ActivityCompat.requestPermissions(
										Audio591592.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener
						cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						confirmListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
				case PERMISSION_REQUEST_WRITE_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_WRITE_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_WRITE_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * True whenever the service holds a list with this playlist's ID, whether it is playing,
	 * paused or stopped. Most control and menu decisions depend on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.hasSameId(audioService.getPlaylist());
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	private static String getAnalyticsEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager service to read the saved JSON list if it is no older than
	 * maxAgeMilliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent playlistManagerIntent = new Intent(
				"com.evvolix.musica.Audio591592.PlaylistManager.action.LOAD",
				null, this, Audio591592_PlaylistManager.class);

		playlistManagerIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.FILENAME",
				"Audio591592_playlist.json");
		playlistManagerIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(playlistManagerIntent);
	}

	/**
	 * Changes both the activity's list and the service's list. The service list is reshuffled only
	 * when hasSameTracks reports false. The choice is stored under "PLAYLIST_MODE" with a
	 * synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode,
	                            String successMessage)
	{
		// The activity's own list is shuffled again each time SHUFFLE is chosen.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no activity list there is nothing to compare with, so the service list is
				// shuffled.
				boolean newPlaylist =
						playlist == null ||
								!servicePlaylist.hasSameTracks(playlist);
				if (newPlaylist)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0)
			showToast(successMessage);
	}

	/**
	 * Changes the repeat mode on both the service and the activity list, redraws the indicator and
	 * stores the mode under "REPEAT_MODE" with a synchronous commit. onClick cycles the modes OFF,
	 * ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String successMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getPrefs();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (successMessage != null && successMessage.length() > 0)
			showToast(successMessage);
	}

	/**
	 * The task and pending item are cleared first, so onSaveInstanceState no longer stores a
	 * lookup in progress. The dialog work is posted to the handler created with the activity, so
	 * it runs on that thread whichever thread delivers the result. The file's tags, when there
	 * are any, give artist, album and year.
	 */
	void showTrackInfo(final AudioItem item, final ActionResult result, final TrackInfo trackInfo)
	{
		trackInfoTask = null;
		pendingItem = null;

		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			@Override
			public void run() {
				removeDialog(PROGRESS_DIALOG);

				String shoutcast;
				// A non-zero status shows the station as online. Without tags artist, album and
				// year are blank, so onPrepareDialog hides those sections.
				if (result != null && result != ActionResult.none())
				{
					// The title and the station description are set apart by a blank line, using
					// the platform line separator.
					String newline = System.getProperty("line.separator");
					if (result.getDescription().length() > 0)
						trackInfoTitle = item.title + newline + newline +
								result.getDescription();
					else
						trackInfoTitle = item.title;

					// Builds the station status text: online or offline, current and unique
					// listeners, peak, maximum and bitrate, one per line.
					shoutcast = getString(result.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + newline +
							getString(R.string.metadata_current_listeners,
									result.currentListeners,
									result.uniqueListeners) + newline +
							getString(R.string.metadata_peak_listeners,
									result.peakListeners) + newline +
							getString(R.string.metadata_max_listeners,
									result.maxListeners) + newline +
							getString(R.string.metadata_bitrate,
									result.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					shoutcast = "";
				}
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
				trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
				trackInfoYear = trackInfo != null ? trackInfo.year : "";
				trackInfoDescription = item.description;
				// A new dialog starts at the top; onPrepareDialog scrolls to trackInfoScrollY once
				// the text is laid out.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(INFO_DIALOG);
				hasNewHtml(item.uri);
			}
		});
	}

	/**
	 * Looks the label up on first use and keeps it; when the layout has no such view the call does
	 * nothing.
	 */
	private void setCurrentTimeText(String timeText)
	{
		if (blinkingCurrentTimeText == null)
			blinkingCurrentTimeText = (TextView) findViewById(R.id.time_current);

		if (blinkingCurrentTimeText == null)
			return;

		blinkingCurrentTimeText.setText(timeText);
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText == null)
			return;

		totalTimeText.setText(timeText);
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when the view is missing, so onSaveInstanceState keeps it and
		// onCreate can show it again.
		statusText = title;

		if (trackTitleText == null)
			trackTitleText = (TextView) findViewById(R.id.track_title);

		if (trackTitleText == null)
			return;

		trackTitleText.setText(title);
	}
	
	/**
	 * Asks the user to allow changing system settings. OK opens the system screen for this package
	 * and onActivityResult resumes the request; cancel, back or any other button clears the
	 * pending fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
	                                            final int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent =
										new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.evvolix.musica"));
								startActivityForResult(intent, SETTINGS_REQUEST_WRITE_RINGTONE);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}

	/**
	 * Returns false for a null URI and for the URI recorded in lastBadHtml, and true otherwise.
	 */
	private boolean hasNewHtml(String url)
	{
		if (url == null)
			return false;

		if (url.equals(lastBadHtml))
			return false;

		return true;
	}

	/**
	 * True only when the cache service is bound, the name is not empty and the file exists at the
	 * path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return audioCacheService != null && fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Hands the given playlist to the service, keeping the service's
	// current track and playback state where the playlists match.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.prepare();
			// Callers assign the new list to playlist first, so this compares the service's list
			// with the incoming one.
			if (!servicePlaylist.isEqualTo(playlist))
			{
				// A service list with another ID is left playing, and the new list is not handed
				// over.
				if (!servicePlaylist.hasSameId(newPlaylist))
					return;

				// Finds where the playing track is in the new list. For example, if the service's
				// index 3 no longer names its current item, that item is looked up in the new
				// list, first as an item and then by URI; if it is found at 5, the new list's
				// current index becomes 5, and -1 leaves the index unchanged.
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.isSameItem(
						servicePlaylist.getItem(index),
						audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						index = newPlaylist.indexOf(currentItem);
						if (index == -1)
							index = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
					newPlaylist.setCurrentIndex(index);
			}
			// The new list takes the service's playback state, so rows show the right state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Reached when the service had no list, or its list equals or shares an ID with the new
		// one.
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Builds the list skeleton with the stored shuffle and repeat modes, stores it in the manager,
	 * and starts the EXPAND action with the track resource arrays. The result arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress view is shown until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.evvolix.musica.Audio591592.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio591592_PlaylistManager.class);

		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.playlistPath =
				"Audio591592/playlist_1030927_794668_591592";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName =
				getClass().getName();

		Audio591592_PlaylistManager.setCurrentPlaylist(
				expander.build());
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio591592_track_files);
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio591592_track_titles);
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio591592_track_descriptions);
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio591592_track_types);
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.FILENAME",
				"Audio591592_playlist.json");
		expandIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshItem();
	}

	/**
	 * Makes the adapter on first use and otherwise gives it the current list, then scrolls to the
	 * row saved under "listIndex". A pending autoplay starts only if the service is stopped, or
	 * paused on a different list, so active playback of this list is not cut off.
	 */
	void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio591592));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist =
						playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean samePlaylist =
						playlist.hasSameId(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Sets the list's current index first; when the adapter has no item at that index, or no
	 * service is bound, nothing else happens. Otherwise the service gets the list and a play
	 * intent with TRACK_INDEX. If not yet bound, it binds, so the controls are set up in
	 * onServiceConnected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ?
				adapter.getItem(index) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoPlay(false);

		Intent playIntent =
				new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
		playIntent.putExtra(
				"com.evvolix.musica.extra.TRACK_INDEX", index);
		startService(playIntent);
		// Clearing the cached view makes bindPlayerControls take the new now-playing title from
		// the service.
		trackTitleText = null;

		if (!serviceBound)
		{
			bindRequested = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			bindPlayerControls();
		}
	}

	/**
	 * Shuffle and repeat modes are stored in this named file; savePlaybackState uses the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(
				"com.evvolix.musica.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * The stored string must be a ShuffleMode constant name, as setShuffleMode writes it;
	 * SEQUENTIAL is the default. The playlist and service fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode = preferences != null
				? Playlist.ShuffleMode.valueOf(preferences.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
		if (mode != null)
		{
			return mode;
		}
		else if (playlist != null)
		{
			return playlist.shuffleMode;
		}
		else if (audioService != null)
		{
			return audioService.getShuffleMode();
		}
		else
		{
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	/**
	 * Same lookup as getShuffleMode, for "REPEAT_MODE" with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = preferences != null
				? Playlist.RepeatMode.valueOf(preferences.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()))
				: null;
		if (mode != null)
		{
			return mode;
		}
		else if (playlist != null)
		{
			return playlist.repeatMode;
		}
		else if (audioService != null)
		{
			return audioService.getRepeatMode();
		}
		else
		{
			return Playlist.RepeatMode.OFF;
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, under "listIndex" for
	 * refreshPlaylistAdapter, along with the list's playback state and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
			return;

		int position =
				layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == RecyclerView.NO_POSITION)
			position = 0;

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);

				if (playlist != null)
				{
					editor.putString("playerState",
							playlist.playbackState.name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * From API 23 the user must grant the write-settings right; before that it is always allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as available; only PHONE_TYPE_NONE, a device without a
	 * phone radio, gives false.
	 */
	private boolean isTelephonyAvailable()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
		if (telephonyManager == null ||
				telephonyManager.getPhoneType() !=
						TelephonyManager.PHONE_TYPE_NONE)
		{
			return true;
		}

		return false;
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator; when the menu is not
	 * built yet, progressPending makes onCreateOptionsMenu do it later.
	 */
	void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Looks the seek bar up again on each call, since onStop clears it. If no service is bound or
	 * it plays another list, the controls go idle. Otherwise max, progress and both time labels
	 * come from the service, the updater starts if playing, and a listener is installed so user
	 * drags seek.
	 */
	private void bindPlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if (audioService == null || !isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			resetBlinking();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);
		int position;
		if (audioService.isPrepared())
		{
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// An existing title is kept; it is replaced only when none is shown or it is the
			// no-track placeholder.
			if (trackTitleText == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				setTrackTitle(audioService.getNowPlayingText());

			position = audioService.getCurrentPosition();
			String timeText;
			if (position != -1)
			{
				seekBar.setProgress(position);
				timeText = TimeFormat.format(position);
			}
			else
			{
				seekBar.setProgress(0);
				timeText = "0:00";
			}

			setCurrentTimeText(timeText);

			duration = audioService.getDuration();
			if (duration != -1)
				timeText = TimeFormat.format(duration);
			else
				timeText = "0:00";
			setTotalTimeText(timeText);

			// Starts the one-second update loop only while playing; the loop stops itself
			// otherwise.
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(seekBarUpdater, SEEK_BAR_UPDATE_MILLISEC);
			}
		}
		else
		{
			// Before the player is prepared there is no duration, so the bar stays at 0.
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUserInput)
					{
						// Calls to setProgress from code arrive with fromUserInput false, so the
						// updater and broadcasts never trigger a seek.
						if (!fromUserInput || audioService == null)
							return;

						// While another list plays, a drag only moves the label and does not seek
						// that list.
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormat.format(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * The list is passed to the manager by a static setter before the SAVE action starts; a
	 * PLAYLIST_SAVED or ERROR broadcast follows.
	 */
	private void savePlaylist()
	{
		Intent playlistManagerIntent = new Intent(
				"com.evvolix.musica.Audio591592.PlaylistManager.action.SAVE",
				null, this, Audio591592_PlaylistManager.class);
		playlistManagerIntent.putExtra(
				"com.evvolix.musica.PlaylistManager.extra.FILENAME",
				"Audio591592_playlist.json");
		Audio591592_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private void startBlinking()
	{
		if (blinkTask != null)
			blinkTask.start();
	}

	void resetBlinking()
	{
		// Does nothing before the label has been looked up.
		if (blinkTask != null && blinkingCurrentTimeText != null)
		{
			blinkTask.stop();
			blinkingCurrentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Playing counts only when the service holds this list, so another list's playback shows
		// the play button here.
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		ImageButton playBtn = playButton;
		if (playBtn != null)
		{
			if (playing)
			{
				playBtn.setVisibility(View.GONE);
			}
			else
			{
				playBtn.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		ImageButton pauseBtn = pauseButton;
		if (pauseBtn != null)
		{
			if (playing)
			{
				pauseBtn.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 means no swatch color: the foreground then comes from the toolbar theme's primary text
	 * color, and defaultColor stays as it is if the theme attribute is 0. accentColor is the
	 * theme's secondary text color with defaultColor as fallback. Both tint the play, pause, skip
	 * and mode controls and the time labels.
	 */
	private void applyToolbarColors(int foreground)
	{
		if (foreground == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				foreground = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.createThemedContext(this, toolbarTheme));
				defaultColor = foreground;
			}
		}
		else
		{
			defaultColor = foreground;
		}

		accentColor = defaultColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			accentColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);
		}

		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.pause);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultColor);
		image = (ImageView) findViewById(R.id.prev);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.next);
		if (image != null)
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null)
			image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultColor);
	}

	/**
	 * SEQUENTIAL draws the shuffle icon in accentColor, SHUFFLE in defaultColor, and any other
	 * mode in accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(
				R.id.indicator_shuffle);
		if (button == null)
			return;

		int color;
		switch (mode)
		{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				color = accentColor;
				break;
			case SHUFFLE:
				color = defaultColor;
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
		}

		button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * OFF uses accentColor and the plain repeat icon; ONE_TRACK switches to the repeat-one icon;
	 * the on modes end up in defaultColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView imageView = (ImageView) findViewById(
				R.id.indicator_repeat);
		if (imageView == null)
			return;

		int secondary = defaultColor;
		switch (mode)
		{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				secondary = accentColor;
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(accentColor,
						PorterDuff.Mode.SRC_IN);
				return;
		}

		imageView.setColorFilter(secondary,
				PorterDuff.Mode.SRC_IN);
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share the listener, which tells them apart by whichButton; back or touching
	 * outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	@Override
	public void onItemClick(int index)
	{
		// A negative index comes with no row and is ignored.
		if (index < 0)
			return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem audioItem = playlist.getItem(index);
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(INFO_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry is offered only on devices with a phone radio, matching the check in
		// setAsSound.
		if (ringtoneMenuEnabled && isTelephonyAvailable())
			menu.add(RINGTONE_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			menu.add(ALARM_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_alarm_sound);
		if (shareMenuItemEnabled)
			menu.add(SHARE_MENU_GROUP, index, 0,
					R.string.audio_context_menu_share);

		// Cache and playback groups, each only where onContextItemSelected acts on this row
		if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
		{
			menu.add(DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_play_and_download);
			menu.add(CACHE_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_download);
		}
		if (audioItem != null && audioCacheService != null)
		{
			CacheItem.CacheStatus cacheStatus =
					audioCacheService.getCacheItem(audioItem.uri).status;
			if (cacheStatus == CacheItem.CacheStatus.QUEUED ||
					cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
				menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP, index, 0,
						R.string.audio_context_menu_cancel_download);
		}
		// The current row of the service's list gets Play only when paused or stopped; any other
		// row gets "skip to". If another list is playing, every row gets Play.
		boolean isInService = isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index);
		if (isPlayingCurrentPlaylist())
		{
			if (!isInService)
				menu.add(PLAY_CONTEXT_MENU_GROUP, index, 0,
						R.string.audio_context_menu_skip_to);
			else if (audioService.isPaused() || audioService.isStopped())
				menu.add(PLAY_CACHED_CONTEXT_MENU_GROUP, index, 0,
						R.string.audio_context_menu_play);
		}
		else if (audioService != null)
		{
			menu.add(PLAY_CACHED_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_play);
		}
		if (isInService && audioService.isPlaying())
			menu.add(PAUSE_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_pause);
		if (isInService && (audioService.isPlaying() || audioService.isPaused()))
			menu.add(STOP_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_stop);
		// Resetting the position works either on the live player or on the stored progress, so it
		// needs the current row or both services.
		if (isInService || (audioService != null && audioCacheService != null))
			menu.add(RESET_PROGRESS_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_reset_position);
		if (audioItem != null && audioCacheService != null &&
				audioCacheService.isCached(audioItem.uri))
			menu.add(DELETE_CACHE_CONTEXT_MENU_GROUP, index, 0,
					R.string.audio_context_menu_delete_download);
	}

	/**
	 * Matches the cache records against the playlist and the player in the background. Saved flags
	 * are checked against the files on disk, a finished download is marked saved or reset to NONE,
	 * queued items are sent for download again when downloads are allowed, PLAYING or STREAMING
	 * records left from other tracks become STOPPED, and the current track gets its live state.
	 * The result says whether anything changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio591592 activity;

		@Override
		protected final Object doInBackground(Object[] myArgs)
		{
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null)
			{
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				AudioCacheService cacheService = activity.audioCacheService;

				if (activity.audioService != null)
				{
					AudioService service = activity.audioService;
					boolean currentPlaylistPlaying =
							activity.playlist.hasSameId(service.getPlaylist());
					// When another list is playing, a placeholder stands in; isCurrentItem is only
					// used together with currentPlaylistPlaying.
					AudioItem currentItem = currentPlaylistPlaying ?
							service.getCurrentItem() : AudioItem.empty();

					int trackCount = activity.playlist.size();
					// The loop checks isCancelled on each pass, so cancel in onStop ends it early.
					for (int index = 0;
							index < trackCount &&
							!isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentItem = item.isSameTrack(currentItem);
						if (cacheService.isTracked(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								// For example, a saved record with the cache disabled, or with its
								// file deleted, is marked unsaved.
								if (!(cacheEnabled &&
										activity.isCachedFilePresent(cacheItem.fileName)))
								{
									cacheService.setSaved(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.status ==
									CacheItem.CacheStatus.DOWNLOADED)
							{
								// A finished download whose file is present becomes saved; one
								// whose file is missing goes back to NONE.
								if (cacheEnabled &&
										activity.isCachedFilePresent(cacheItem.fileName))
								{
									cacheService.setSaved(uri, true);
								}
								else
								{
									cacheService.setStatus(uri,
											CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}

							CacheItem.CacheStatus status = cacheItem.status;
							if (downloadAllowed &&
									status == CacheItem.CacheStatus.QUEUED)
							{
								if (item.isDownloadable() && !item.source.isLiveStream())
									cacheService.enqueueDownload(item.uri);
							}
							else if ((status == CacheItem.CacheStatus.PLAYING ||
									status == CacheItem.CacheStatus.STREAMING) &&
									(!currentPlaylistPlaying || !isCurrentItem))
							{
								cacheService.setStatus(uri,
										CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}

						// The current track's record takes the player's live state. When the
						// player is neither playing nor paused, the record is left unchanged.
						if (currentPlaylistPlaying && isCurrentItem)
						{
							CacheItem.CacheStatus status;
							if (service.isPlaying())
							{
								if (service.isStreaming())
									status = CacheItem.CacheStatus.STREAMING;
								else
									status = CacheItem.CacheStatus.PLAYING;
							}
							else
							{
								if (!service.isPaused())
									continue;
								status = CacheItem.CacheStatus.PAUSED;
							}

							cacheService.setStatus(uri, status);
							changed = true;
						}
					}
				}
				else
				{
					// Without a player service only the saved and finished states are checked.
					int trackCount = activity.playlist.size();
					for (int index = 0;
							index < trackCount &&
							!isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						if (cacheService.isTracked(uri))
						{
							CacheItem cacheItem = cacheService.getCacheItem(uri);
							if (cacheItem.saved)
							{
								if (cacheEnabled &&
										activity.isCachedFilePresent(cacheItem.fileName))
									continue;

								cacheService.setSaved(uri, false);
							}
							else
							{
								if (cacheItem.status !=
										CacheItem.CacheStatus.DOWNLOADED)
									continue;

								if (cacheEnabled &&
										activity.isCachedFilePresent(cacheItem.fileName))
									cacheService.setSaved(uri, true);
								else
									cacheService.setStatus(uri,
											CacheItem.CacheStatus.NONE);
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The adapter is redrawn only for a finished, uncancelled pass that changed at least
			// one record.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}

	/**
	 * Turns the player service's broadcasts into control updates. Every broadcast is ignored while
	 * the service holds a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.evvolix.musica.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr =
						intent.getStringExtra("com.evvolix.musica.extra.STATE");
				intent.getIntExtra(
						"com.evvolix.musica.extra.PLAYER_TYPE", 0);

				// The STATE extra must be a PlaybackState constant name.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlinking();
						// On stop the title is blanked unless it already shows the no-track
						// placeholder.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
								setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						
						break;
					case Playing:
						// Binding the controls again picks up the new track's duration and starts
						// the seek bar updates.
						bindPlayerControls();
						updatePlayPauseButtons(true);
						resetBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blinking the time label marks paused playback.
						startBlinking();
						break;
					default:
						break;
				}
				// Each state change redraws the rows so each row's playback state is current.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.evvolix.musica.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A broadcast with no position moves the bar to 0.
					int position = intent.getIntExtra(
							"com.evvolix.musica.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.evvolix.musica.extra.NOW_PLAYING_TEXT");

				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					// An empty now-playing text shows the no-track placeholder.
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					// Keep the title blank once playback has stopped, unless
					// the placeholder text is showing.
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.evvolix.musica.broadcast.ERROR".equals(action))
			{
				// A broadcast error message replaces the title.
				String errorMessage =
						intent.getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.evvolix.musica.SetRingtoneService.RINGTONE_SET".equals(action))
				"com.evvolix.musica.SetRingtoneService.ERROR".equals(action);
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces playlist, takes
	 * the stored shuffle and repeat modes and is synced to the service; a list that could not be
	 * loaded is expanded from resources; an expand error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: the service follows the new list only if
				// it had none or held the old list's ID.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newListInstance =
						Audio591592_PlaylistManager.getCurrentPlaylist();
				if (newListInstance != null)
				{
					playlist = newListInstance;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateIndicators();
					// A loaded list is saved back through the manager.
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					bindPlayerControls();

					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().hasSameId(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newListInstance =
						Audio591592_PlaylistManager.getCurrentPlaylist();
				if (newListInstance != null)
				{
					playlist = newListInstance;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateIndicators();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Progress is hidden even when the manager returns no list.
				hideRefreshItem();
			}
			else if ("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr =
						intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.STATUS");
				if (statusStr == null)
					return;

				// The STATUS extra must be a PlaylistStatus constant name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch (status)
				{
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					case ERROR_SAVING:
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Play hands the list and its current index to the service. Previous and next go to the
	 * service while it holds this list; otherwise they only move this list's cursor and redraw the
	 * rows. The shuffle button toggles and the repeat button cycles the modes.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
			}
			else if (playlist != null)
			{
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Repeat items count as handled only when a list exists. The shuffle items return false after
	 * changing the mode, so the superclass also gets them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track :
				// Only scrolls when this list is in the service and playback is not stopped;
				// otherwise a toast says there is no current track.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the expanded list can open at the same
				// row.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				handled = playlist != null;
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				break;
			case R.id.repeat_mode_off:
				handled = playlist != null;
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				break;
			case R.id.repeat_mode_single:
				handled = playlist != null;
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				break;
			case R.id.share:
			{
				String trackString = "";

				// A prepared player's now-playing text comes first, with the URI added for remote
				// items; otherwise the list's current item is described; the app name is the last
				// fallback.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						trackString = getString(R.string.listening_to, title);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (trackString.length() > 0)
							trackString += " ";
						trackString += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackString = describeTrack(playlist.getCurrentItem());
				}
				if (trackString.length() == 0)
				{
					trackString = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackString);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled)
			return super.onOptionsItemSelected(item);

		return true;
	}
	
	/**
	 * The item ID is the row index set in onCreateItemContextMenu; -1 goes to the superclass. The
	 * three sound groups first check canWriteSettings, and either go on to the storage permission
	 * step or ask for the settings right.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId == INFO_CONTEXT_MENU_GROUP)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					// Storing pendingItem and then showing the progress dialog starts the lookup,
					// since onPrepareDialog reads pendingItem.
					audioItem.source.isLiveStream();
					pendingItem = audioItem;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		}

		boolean trackAnalytics = false;

		switch (groupId)
		{
			case RINGTONE_CONTEXT_MENU_GROUP :
				if (!ringtoneMenuEnabled)
					break;

				if (canWriteSettings())
				{
					requestPermissionAndSetSound(
							PERMISSION_REQUEST_WRITE_RINGTONE,
							index);
				}
				else
				{
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_WRITE_RINGTONE,
							index);
				}
				break;
			case NOTIFICATION_CONTEXT_MENU_GROUP :
				if (!notificationMenuEnabled)
					break;

				if (canWriteSettings())
				{
					requestPermissionAndSetSound(
							PERMISSION_REQUEST_WRITE_NOTIFICATION,
							index);
				}
				else
				{
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_WRITE_NOTIFICATION,
							index);
				}
				break;
			case ALARM_CONTEXT_MENU_GROUP :
				if (!alarmMenuEnabled)
					break;

				if (canWriteSettings())
				{
					requestPermissionAndSetSound(
							PERMISSION_REQUEST_WRITE_ALARM,
							index);
				}
				else
				{
					requestWriteSettingsPermission(
							PERMISSION_REQUEST_WRITE_ALARM,
							index);
				}
				break;
			case SHARE_MENU_GROUP :
			{
				if (!shareMenuItemEnabled)
					break;

				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						String trackString = describeTrack(audioItem);
						if (trackString.length() == 0)
						{
							trackString = getString(R.string.listening_to,
									AppInfo.getAppName(this,
											appNameResId));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								trackString);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
					startActivity(shareIntent);
				break;
			}
			case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP:
			{
				if (playlist == null)
					break;

				AudioItem audioItem = playlist.getItem(index);
				if (audioItem == null || !audioItem.isDownloadable() ||
						audioItem.source.isLiveStream())
					break;

				// Builds a play intent as a PendingIntent carrying the row index, playlist ID,
				// manager prefix, optional title and a pending load intent for the saved list,
				// then asks the cache to download with autoplay. Each PendingIntent gets its own
				// code from RequestCodes.next.
				int requestCode = RequestCodes.next();
				Playlist currentPlaylist = playlist;
				String title = audioItem.title;
				Intent playIntent = new Intent("com.evvolix.musica.audio.action.PLAY",
						null, this, AudioService.class);
				playIntent.putExtra("com.evvolix.musica.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE", 0);
				if (currentPlaylist != null)
					playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_ID",
							currentPlaylist.id);
				playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_MANAGER_PREFIX",
						Audio591592_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.evvolix.musica.extra.TITLE", title);
				Intent loadIntent = Audio591592_PlaylistManager.createLoadIntent(this,
						"Audio591592_playlist.json");
				playIntent.putExtra("com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
				PendingIntent playPendingIntent =
						PendingIntent.getService(this, requestCode, playIntent, 0);
				if (playPendingIntent == null)
				{
					Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					return true;
				}

				// With the cache service bound it is called directly; otherwise a DOWNLOAD intent
				// carries the same URI and autoplay intent.
				if (audioCacheService != null)
				{
					audioCacheService.download(audioItem.uri, false, true,
							playPendingIntent);
				}
				else
				{
					Intent downloadIntent = new Intent(
							"com.evvolix.musica.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(),
							AudioCacheService.class);
					downloadIntent.putExtra("com.evvolix.musica.extra.FROM_URI",
							audioItem.uri);
					downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY", true);
					downloadIntent.putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT",
							playPendingIntent);
					startService(downloadIntent);
				}
				trackAnalytics = true;
				break;
			}
			// Queues the download only; there is no autoplay.
			case CACHE_CONTEXT_MENU_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.enqueueDownload(
									audioItem.uri);
						}
						else
						{
							Intent queueIntent = new Intent(
									"com.evvolix.musica.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							queueIntent.putExtra(
									"com.evvolix.musica.extra.FROM_URI",
									audioItem.uri);
							queueIntent.putExtra(
									"com.evvolix.musica.extra.AUTOPLAY",
									false);
							startService(queueIntent);
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP:
				if (playlist != null &&
						audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(
								audioItem.uri);
					}
				}
				break;
			case PLAY_CONTEXT_MENU_GROUP :
			case PLAY_CACHED_CONTEXT_MENU_GROUP :
				playTrack(index);
				trackAnalytics = true;
				break;
			case PAUSE_CONTEXT_MENU_GROUP:
				// The checks are repeated at selection time, so the action is dropped if the row
				// is no longer the service's current track.
				if (audioService != null && playlist != null &&
						playlist.hasSameId(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent =
							new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case STOP_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null &&
						playlist.hasSameId(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// For the playing row the player seeks to 0 and the stored progress is reset; for any
			// other row only the stored progress is reset, which needs the cache service. The rows
			// are redrawn only after a reset.
			case RESET_PROGRESS_CONTEXT_MENU_GROUP:
				if (audioService != null && playlist != null)
				{
					boolean updateProgress = false;
					if (playlist.hasSameId(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(
									playlist.getItemUri(index), 0);
						}
						updateProgress = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(
								playlist.getItemUri(index), 0);
						updateProgress = true;
					}

					if (updateProgress)
					{
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case DELETE_CACHE_CONTEXT_MENU_GROUP:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCache(
									audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.evvolix.musica.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.evvolix.musica.extra.FROM_URI",
									audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default :
				return super.onContextItemSelected(item);
		}

		if (trackAnalytics)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Inflates the player controls, wires their clicks and sets up the list, then restores the
	 * saved dialog, title and menu state. Next it either waits for a load already running in the
	 * playlist manager, starts a load for a list that needs expanding, or builds the list from
	 * resource arrays at once. Binding to the services waits for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.broadcastManager =
				LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio591592_activity_title);
		// The controls are inflated from a ViewStub; if inflate returns null the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.stop);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable(
					"GettingTrackInfo");
			// A lookup cut off by recreation counts as restoring the info dialog.
			if (pendingItem != null)
				restoringTrackInfo = true;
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
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent activityIntent = getIntent();
		if (activityIntent != null)
		{
			autoPlayTrack = activityIntent.getIntExtra(
					"AutoPlayTrack", -1);
			activityIntent.getBooleanExtra(
					"fromNotification", false);
		}

		autoPlayPending = false;
		
		// While the manager is already loading, no second load starts; only a fresh start works
		// out whether the list needs expanding.
		if (Audio591592_PlaylistManager.isLoading(this))
		{
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.needsExpanding(this,
						R.array.Audio591592_track_types,
						R.array.Audio591592_track_files);
			}
			if (Audio591592_PlaylistManager.isExpanding(this))
				showRefreshItem();
		}
		else
		{
			playlistExpandable = Playlist.needsExpanding(this,
					R.array.Audio591592_track_types,
					R.array.Audio591592_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; 0 is passed while the info dialog
				// is being restored.
				long expireTime = showingTrackInfo || restoringTrackInfo ?
						0 : 24 * 60 * 60 * 1000;
				loadPlaylist(expireTime);
			}
			else
			{
				// A list that needs no expanding is built in one pass from the four resource
				// arrays.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.playlistPath =
						"Audio591592/playlist_1030927_794668_591592";

				expander = expander.withResources(this,
						R.array.Audio591592_track_files,
						R.array.Audio591592_track_titles,
						R.array.Audio591592_track_descriptions,
						R.array.Audio591592_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.activityClassName =
						getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.load(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm =
				(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyToolbarColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill. Closing it by
	 * OK or cancel clears showingTrackInfo. Cancelling the progress dialog stops the running
	 * lookup and clears pendingItem.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case INFO_DIALOG:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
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
			case PROGRESS_DIALOG:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}
	
	/**
	 * A background of -1 leaves the controls' background as it was; the foreground is passed on,
	 * where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background,
			int foreground) {
		if (background != -1)
		{
			toolbarColor = background;
			LinearLayout controlsLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(foreground);
	}
	
	/**
	 * For INFO_DIALOG each section's heading, line and text are shown only when its value is not
	 * empty. For PROGRESS_DIALOG the lookup for pendingItem starts: live streams get a metadata
	 * lookup unless their URI failed before, asset tracks are read from their file descriptor, and
	 * other tracks go to a network info task. With no item the progress dialog is removed.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == INFO_DIALOG)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView == null)
					return;

				TextView textView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null)
				{
					String title = trackInfoTitle != null &&
							trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title);
					textView.setText(title);
				}

				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View horizontalLine = trackInfoView.findViewById(
						R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.album_heading);
				horizontalLine = trackInfoView.findViewById(
						R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.year_heading);
				horizontalLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				headerView = trackInfoView.findViewById(R.id.description_heading);
				horizontalLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0)
				{
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Restore the scroll position once the text is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							} );
						}
					}
				}
				else
				{
					if (headerView != null)
						headerView.setVisibility(View.GONE);
					if (horizontalLine != null)
						horizontalLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == PROGRESS_DIALOG)
		{
			final AudioItem item = pendingItem;

			if (item != null)
			{
				if (item.source.isLiveStream())
				{
					if (hasNewHtml(item.uri))
					{
						pendingItem = item;
						ActionListener.ActionCallback callback = new ActionListener.ActionCallback()
						{
							@Override
							public void onResult(ActionResult metadata)
							{
								// A null or empty result marks this URI so the next request shows
								// the dialog without a lookup.
								if (metadata == null || metadata == ActionResult.none())
									lastBadHtml = item.uri;
								showTrackInfo(item, metadata, null);
							}

							@Override
							public void onError(String url, int code)
							{
							}
						};
						ActionListener task = new ActionListener(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					showTrackInfo(item, ActionResult.none(), null);
					return;
				}

				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo trackInfo)
					{
						showTrackInfo(item, null, trackInfo);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(callback);
					trackInfoTask = task;
					try
					{
						String path = item.uri;
						String folder = playlist.folder;
						if (folder != null && !"".equals(folder))
						{
							// For example folder "a" and URI "b.mp3" open the asset "a/b.mp3".
							path = folder + "/" + path;
						}
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
					}
					catch (IOException exception)
					{
						// When the asset cannot be opened, the dialog still shows title and
						// description, with no tags.
						exception.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(item, null, null);
								}
							});
						}
					}
					return;
				}

				ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
				trackInfoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(PROGRESS_DIALOG);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes.
		MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuShuffleMode != null)
		{
			SubMenu submenu = menuShuffleMode.getSubMenu();
			if (submenu != null)
			{
				MenuItem menuItem = submenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null)
		{
			SubMenu submenu = menuRepeatMode.getSubMenu();
			if (submenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem menuItem = submenu.findItem(menuItemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and playback state each time the activity goes to the background.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A running lookup is saved so onCreate can start it again.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is shown; otherwise the value restored
		// earlier is kept.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a running lookup so its callback does not reach a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * After a restart, an expanded list is expanded again, and a saved list is reloaded, and
	 * rebuilt if it is older than one day (86,400,000 ms).
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdLoader.resume();

			PlaylistStatus status =
					Audio591592_PlaylistManager.readStatus(this);
			// Any other status leaves the current list in place.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.load(
				this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the player service with a START intent and the cache service, registers the three
	 * local receivers once each, and sets the controls to the current state. onStop undoes each of
	 * these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent startIntent = new Intent(
					"com.evvolix.musica.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.evvolix.musica.extra.PLAYER_TYPE",
					0);

			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// bind this activity to the audio cache service while it is started
		if (!cacheServiceBound)
		{
			// The result of bindService is kept, so a failed binding is tried again on the next
			// onStart.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.evvolix.musica.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evvolix.musica.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evvolix.musica.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evvolix.musica.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.evvolix.musica.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evvolix.musica.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
					"com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.evvolix.musica.Audio591592.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Until the service connects this shows the idle controls.
		bindPlayerControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving it, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached views are cleared so the
	 * next onStart looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio591592_PlaylistManager.isSaving(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the audio cache service
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleText = null;

		seekBar = null;
		hideRefreshItem();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	                                Intent intent)
	{
		// After the write-settings screen the pending request goes on to the storage permission
		// step if the right was granted, and is dropped if not.
		if (requestCode == SETTINGS_REQUEST_WRITE_RINGTONE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 &&
						pendingTrackIndex != -1)
				{
					requestPermissionAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();

		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is always shown on the toolbar with its icon, or removed when share is
		// off.
		if (shareButtonEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for an expandable list, and progress requested before the
		// menu existed starts here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		// The granted track index comes from pendingTrackIndex, set in
		// requestPermissionAndSetSound. The pending fields are cleared after any result, granted
		// or not.
		switch (requestCode)
		{
			case PERMISSION_REQUEST_WRITE_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_WRITE_NOTIFICATION:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_WRITE_ALARM:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Gives the user-facing name of a RingtoneManager type for error toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int id;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+ type);
		}

		return getString(id);
	}

	/**
	 * Checks in order that external storage is mounted, the index names an item, the item is not a
	 * live stream and, for ringtones, that the device has a phone radio; each failure shows a
	 * toast. Then SetRingtoneService gets the item, the list's folder and the sound type.
	 */
	private void setAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem audioItem = playlist.isValidIndex(index) ?
					playlist.getItem(index) : null;

			if (audioItem != null)
			{
				if (audioItem.source.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!isTelephonyAvailable() &&
						type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneService = new Intent(
						this, SetRingtoneService.class);
				ringtoneService.putExtra(
						"com.evvolix.musica.SetRingtoneService.AUDIO_ITEM",
						audioItem);
				ringtoneService.putExtra(
						"com.evvolix.musica.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				ringtoneService.putExtra(
						"com.evvolix.musica.SetRingtoneService.RINGTONE_TYPE",
						type);
				startService(ringtoneService);
			}
			else
			{
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
	}
}
