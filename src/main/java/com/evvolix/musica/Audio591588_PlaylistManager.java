/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts and a status value persisted in shared preferences. A load
 * reads a saved playlist file, checks its age and, if accepted, stores it as the static current
 * playlist. An expand rebuilds the current playlist from four string-array resources and can then
 * save it, while a save writes the current playlist to a file. Cancel requests are caught on the
 * main thread before queueing and flag the running loader or expander.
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

public class Audio591588_PlaylistManager extends IntentService {
	/**
	 * Shared root of both the broadcast and the request action names; getPrefixBase exposes it so
	 * receivers can match either family.
	 */
	private static final String BROADCAST_ACTION_PREFIX_BASE = "com.evvolix.musica.Audio591588.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.evvolix.musica.Audio591588.PlaylistManager";

	public  static final String BROADCAST_ACTION_PREFIX = BROADCAST_ACTION_PREFIX_BASE + "broadcast.";

	public static final String BROADCAST_ACTION_PLAYLIST_LOADED    = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED= BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED     = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_ERROR              = BROADCAST_ACTION_PREFIX + "ERROR";

	private static final String ACTION_PREFIX = BROADCAST_ACTION_PREFIX_BASE + "action.";

	public  static final String ACTION_LOAD    = ACTION_PREFIX + "LOAD";
	public  static final String ACTION_SAVE    = ACTION_PREFIX + "SAVE";
	public  static final String ACTION_EXPAND  = ACTION_PREFIX + "EXPAND";
	public  static final String ACTION_CANCEL  = ACTION_PREFIX + "CANCEL";

	/**
	 * Extra keys use their own prefix, separate from the action root, so senders and receivers
	 * must use these constants rather than rebuild the strings.
	 */
	public static final String EXTRA_PREFIX = "com.evvolix.musica.PlaylistManager.extra.";

	public static final String EXTRA_MAX_AGE_MILLISECS    = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME             = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS               = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID          = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID         = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist outlives each service instance and is reachable through the static
	 * accessors; load and expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the status last written by setStatus; broadcasts report it under
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Read by onStartCommand on the main thread while the worker thread uses them, hence volatile;
	 * savePlaylist also swaps a writing loader into loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never reset in this class, so it affects every later load or
	 * expand handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio591588_PlaylistManager() {
		super("Audio591588_PlaylistManager");
	}
	
	/**
	 * The max age is 1000L*60*60*24*0 = 0 ms, and loadPlaylist treats any value of zero or less as
	 * no limit, so a saved playlist of any age is accepted.
	 */
	static Intent createLoadIntent(final Context packageContext, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio591588_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24 * 0);
        return intent;
	}
	
	/**
	 * Reads the status persisted by setStatus and returns UNKNOWN when nothing is stored; a stored
	 * string must be the name of a PlaylistStatus constant or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
	}

	public static String getPrefixBase() {
		return BROADCAST_ACTION_PREFIX_BASE;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio591588_PlaylistManager.currentPlaylist;
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio591588_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field and persists the name synchronously with commit, so a readStatus call made
	 * right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();	
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request; the cancel intent is still passed to
	 * super and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 1000*60*60*24 = 86,400,000 ms, one day, and the
				// product fits in an int.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Any of the three cancel signals turns the result into CANCELLED_LOADING, even
				// when a playlist was read, and currentPlaylist is then left unchanged.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent intentPlaylistLoaded = new Intent();
							intentPlaylistLoaded.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success and before the
							// broadcast, so receivers of PLAYLIST_LOADED can call
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
							intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentPlaylistLoaded);
						}						
					} else {
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries NOT_FOUND, STALE or ERROR_LOADING.
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(intentPlaylistNotLoaded);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on the playlist set by an earlier load or by setCurrentPlaylist;
				// without one, nothing is built.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured up front so the error broadcasts below carry the id of the playlist
				// being expanded.
				final String currentPlaylistId = currentPlaylist.id;
				// Each id must name a string-array resource; a missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// An empty filename turns saving off, but a null one does not; in that case
    			// savePlaylist reports ERROR_SAVING after a successful expand.
    			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentPlaylist.id);	
					playlist = null;
					return;
    			} else if (currentPlaylist != null) {
					final Resources r = getResources();
					if (r != null) {
						// Kept in the field so a cancel arriving in onStartCommand can reach it
						// during expand; the new playlist keeps the current id and name, and the
						// lines below copy description, artwork, author and genre.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							final String files[] = r.getStringArray(filesResId);
							final String titles[] = r.getStringArray(titlesResId);
							final String descriptions[] = r.getStringArray(descriptionsResId);
							final String trackTypes[] = r.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander activeExpander = expander;
							activeExpander.description = currentPlaylist.description;
							activeExpander.artwork = currentPlaylist.artwork;
							activeExpander.author = currentPlaylist.author;
							activeExpander.genre = currentPlaylist.genre;
							playlist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
    			}
    			// Only the expander's own cancel state is checked here; a null playlist without a
    			// cancel is reported as ERROR_EXPANDING.
    			if (expander == null || !expander.isCancelled()) {
    				if (playlist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// The audio service is told before currentPlaylist is replaced and before
    					// the broadcast goes out.
    					AudioService.onPlaylistExpanded(playlist);
    					if (playlist != null) {
    						Intent intentPlaylistExpanded = new Intent();
    						intentPlaylistExpanded.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    						intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
    						Audio591588_PlaylistManager.currentPlaylist = playlist;
    						intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    						broadcaster.sendBroadcast(intentPlaylistExpanded);
    					}
    					// Saving moves status from EXPANDED to SAVING and then to SAVED or
    					// ERROR_SAVING, and each outcome sends its own broadcast.
    					if (saveAfterExpanding) {
    	    				savePlaylist(playlist, filename);
    					}
    				} else {
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, currentPlaylistId);	
    				}
    			} else {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, currentPlaylistId);	
    			}  				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whichever playlist is the static current one when this intent is handled,
				// not a playlist carried in the intent.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);	
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer created by savePlaylist, so it is not
		// marked cancelled; a running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
		        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled or failed open that throws nothing leaves status at LOADING and
				// returns null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long playlistAge = (now - loader.timestamp);
					// Example: with maxAgeMillis 86,400,000 and a playlist written 3,600,000 ms
					// ago, the age is 3,600,000 and passes; a future timestamp makes the age
					// negative, which counts as STALE unless the limit is zero or less.
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename fails the save before any loader is created,
		// and the error broadcast carries ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);	
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a cancel during the save reaches this loader rather than the last
			// load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);	
			}		
		}
	}

	/**
	 * Every error broadcast carries the current status name, which tells receivers which step
	 * failed or was cancelled; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
			Intent intentError = new Intent();
			intentError.setAction(BROADCAST_ACTION_ERROR);
			intentError.addCategory(Intent.CATEGORY_DEFAULT);
			intentError.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intentError.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcaster.sendBroadcast(intentError);
	}
}
