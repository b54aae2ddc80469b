/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action.
 * Loading reads a saved playlist through Playlist.PlaylistLoader, expanding builds a new playlist
 * from string-array resources through Playlist.PlaylistExpander, and saving writes the cached
 * playlist back out. The static cachedPlaylist holds the latest loaded or expanded playlist for
 * other code. Each step records a PlaylistStatus in shared preferences so readStatus and the is*
 * helpers can poll progress, and cancel intents are caught in onStartCommand on the main thread so
 * they reach work already running.
 */
package com.evvolix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591582_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts carry this prefix, and the preferences name is this prefix without
	 * its trailing dot; the extras use a different prefix.
	 */
	private static final String PREFIX = "com.evvolix.musica.Audio591582.PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED
		= PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
		= PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR
		= PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_STATUS = "com.evvolix.musica.PlaylistManager.extra.STATUS";

	public static final String EXTRA_FILENAME = "com.evvolix.musica.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
		= "com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID = "com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID
		= "com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 
		= "com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING
		= "com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it outlives each service instance and is shared with callers of getCachedPlaylist
	 * and setCachedPlaylist.
	 */
	private static Playlist cachedPlaylist = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * which is why it is volatile.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist loads however
	 * old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio591582_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no STATUS key was ever written. The stored string must be a
	 * PlaylistStatus constant name or valueOf throws; setStatus only ever writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		// The preferences name is PREFIX without its trailing dot, e.g.
		// "com.evvolix.musica.Audio591582.PlaylistManager". It must match the name used in setStatus.
		final SharedPreferences prefs
			= context.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
					MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			readStatus = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand both report
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.LOADING
			|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus readStatus = readStatus(context);
		return readStatus == PlaylistStatus.SAVING
			|| readStatus == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Sets the cached playlist.
	 * 
	 * @param playlist the playlist to cache
	 */
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}

	public Audio591582_PlaylistManager() {
		super("Audio591582_PlaylistManager");
	}
	
	/**
	 * Opens the file, compares its timestamp with now, and only then reads the playlist; it
	 * returns null on a stale, missing, unreadable, cancelled or failed load, and onHandleIntent
	 * tells these apart by the status and the loader state.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loaded = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns without setting a status, so onHandleIntent can still see
				// loader.isCancelled() and report CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) return null;
				// Example: with a max age of 5,000 ms and a timestamp 10,000 ms before now, the
				// age is 10,000, so the status becomes STALE and null is returned. A timestamp in
				// the future gives a negative age and is also treated as stale.
				final long ageMillisecs = now - loader.timestamp;
				// check age, if requested
				if (maxAgeMillisecs > 0
					&& (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					loaded = null;
				} else {
					loaded = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loaded);
				}
			} catch (FileNotFoundException e) {
				// loaded stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED with the status
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}
	
	/**
	 * Replaces the loader field with a writer for the given playlist. On success it returns early
	 * after the SAVED broadcast; a null playlist, a null or empty filename, or an IOException all
	 * fall through to the ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// broadcast
				final Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		// Status is set before broadcastError because the error intent reads the status field.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Set current status and cache, for use by any callers who want to see for
	 * themselves what's happening.
	 * 
	 * @param status  the {@link PlaylistStatus}
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcast extras and onDestroy. The preference copy feeds readStatus;
		// commit writes it synchronously, so the new value is stored before the worker continues.
		this.status = status;
		final SharedPreferences prefs
			= getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1),
					MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever status was set last, so every caller sets the status first; a null filename
	 * or id leaves that extra out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so onDestroy does not mark a write in progress as
		// cancelled.
		if (status != PlaylistStatus.SAVING
				&& null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * IntentService delivers queued intents here one after another on a single worker thread, so
	 * load, expand and save never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = null;
		String playlistId = null;
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 hours, that is 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, playlistId);
					return;
				}
				final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Checked after loadPlaylist returns, because a cancel may arrive from
				// onStartCommand while the load runs.
				if (cancelled
						|| (null != loader && loader.isCancelled())
						|| (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, playlistId);
				} else if (null == loadedPlaylist) {
					final Intent notFoundIntent = new Intent();
					notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notFoundIntent.putExtra(EXTRA_STATUS, status.name());
					notFoundIntent.putExtra(EXTRA_FILENAME, filename);
					// send broadcast indicating that there was no cached or saved
					// playlist
					broadcastManager.sendBroadcast(notFoundIntent);
				} else {
					// send broadcast indicating that we're ready to go
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The cache is updated before the broadcast, so receivers that call
					// getCachedPlaylist find the new playlist.
					cachedPlaylist = loadedPlaylist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Local snapshot of the static cache, so the code below keeps one playlist even
				// though the static field is replaced at the end.
				final Playlist cachedPlaylist = Audio591582_PlaylistManager.cachedPlaylist;
				if (null != cachedPlaylist) {
					final String id = cachedPlaylist.id;
					Playlist expandedPlaylist = null;
					// Resource ids default to 0 when the extras are absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
						= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
						= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving whatever the extra says.
					final boolean saveAfterExpanding
						= !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachedPlaylist.id);
						return;
					} else if (null != cachedPlaylist) {
						final Resources res = getResources();
						if (null != res) {
							expander = new Playlist.PlaylistExpander(cachedPlaylist.id,
									cachedPlaylist.title);
							if (null != expander) {
								final String[] files
									= res.getStringArray(filesResId);
								final String[] titles
									= res.getStringArray(titlesResId);
								final String[] descriptions
									= res.getStringArray(descriptionsResId);
								final String[] trackTypes
									= res.getStringArray(trackTypesResId);
								// copy existing values
								expander.description = cachedPlaylist.description;
								expander.artwork = cachedPlaylist.artwork;
								expander.author = cachedPlaylist.author;
								expander.genre = cachedPlaylist.genre;
								// generate the new playlist
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand during expand,
					// which takes priority over a built result.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// tell the receiver
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the EXPANDED broadcast, so receivers see the expanded
						// playlist and a later ACTION_SAVE writes it.
						Audio591582_PlaylistManager.cachedPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
						// Saving runs only after the EXPANDED broadcast, so that broadcast is sent
						// even if the save fails.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// send error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static cache holds at this moment, whether it was loaded,
				// expanded or set with setCachedPlaylist.
				savePlaylist(cachedPlaylist, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags,int startId) {
		// Runs on the main thread before the intent is queued, so it can stop the loader or
		// expander that onHandleIntent is running right now.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			// kill both the loader and the expander
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and when onHandleIntent reaches it, it does nothing.
		return super.onStartCommand(intent, flags, startId);
	} 
}
