/*
 * Runs three kinds of requests one intent at a time on the IntentService worker thread and reports
 * each outcome as a local broadcast: loading a playlist file, expanding the loaded playlist from
 * string-array resources, and saving it. Each step writes its PlaylistStatus both to the status
 * field and to private shared preferences, so other components can query progress through
 * readStatus and the is... helpers without binding to the service. A successful load or expansion
 * stores its result in the static loadedPlaylist, which later EXPAND and SAVE requests read. A
 * CANCEL intent is handled in onStartCommand on the main thread, where it flags the loader and
 * expander the worker thread may be using.
 */
package com.evvolix.musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio591583_PlaylistManager extends IntentService {
	// Constants...
	private static final String ACTION_LOAD = "com.evvolix.musica.Audio591583.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.evvolix.musica.Audio591583.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.evvolix.musica.Audio591583.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.evvolix.musica.Audio591583.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing broadcast actions share the prefix returned by getActionPrefix with the request
	 * actions above, so a receiver can match all of them by that prefix.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.evvolix.musica.Audio591583.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.evvolix.musica.Audio591583.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys use a shorter prefix without the class number, so getActionPrefix does not match
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.evvolix.musica.PlaylistManager.extra.FILENAME";
	/**
	 * Read in onHandleIntent with a one-day default when absent; zero or a negative value turns
	 * off the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MS = "com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.evvolix.musica.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Status is kept in this private preferences file so readStatus works from any ContextWrapper
	 * in the app, even when no service instance is running.
	 */
	private static final String SHARED_PREFS_NAME = "com.evvolix.musica.Audio591583.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";

	// Static...
	private static Playlist loadedPlaylist = null;

	// Member...
	private volatile Playlist.PlaylistLoader loader = null;
	/**
	 * Volatile because the worker thread assigns loader and expander while onStartCommand and
	 * onDestroy read them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Set by a CANCEL intent and never reset, so later LOAD and EXPAND requests handled by this
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Audio591583_PlaylistManager() {
		super("Audio591583_PlaylistManager");
	}

	// Playlist loading...

	static Intent createLoadIntent(final Context pContext, final String pFilename) {
		// A max age of 0 makes loadPlaylist accept a stored playlist of any age, unlike an intent
		// without this extra, which gets the one-day default.
		final Intent intent = new Intent(Audio591583_PlaylistManager.ACTION_LOAD, null, pContext, Audio591583_PlaylistManager.class);
		intent.putExtra(Audio591583_PlaylistManager.EXTRA_FILENAME, pFilename);
		intent.putExtra(Audio591583_PlaylistManager.EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when open succeeds and the file's timestamp is within pMaxAgeMs,
	 * and null otherwise. Example: with pMaxAgeMs of one day and a file written two days before
	 * starttime, ageMs is two days, so STALE is stored and null returned.
	 */
	private Playlist loadPlaylist(final String pFilename, final long pMaxAgeMs) {
		Playlist result = null;

		// Kept in the field rather than a local so a cancel arriving on the main thread can mark
		// it CANCELLED while open is running.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// UNKNOWN means no change to write: success writes FRESH directly, and a loader that
			// was cancelled or failed without throwing leaves the stored status at LOADING.
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			try {
				final long starttime = System.currentTimeMillis();
				loader.open(this, pFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMs = starttime - loader.timestamp;
					// A negative age, where the stored timestamp is later than starttime, counts
					// as stale unless the check is off. Example: starttime 10,000 and timestamp
					// 12,000 give ageMs of -2,000, so STALE.
					if (pMaxAgeMs <= 0 || ageMs >= 0 && ageMs <= pMaxAgeMs) {
						result = loader.readPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			}
			catch (final FileNotFoundException e) {
				// This catch has to stay above the IOException catch, since FileNotFoundException
				// is its subclass and would otherwise be unreachable.
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (newStatus != PlaylistStatus.UNKNOWN) {
				updateStatus(newStatus);
			}
		}

		return result;
	}

	// Static getters

	static PlaylistStatus readStatus(final ContextWrapper pWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

		final SharedPreferences sharedPrefs = pWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			return PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_STATUS, defaultStatus.name()));
		}
		else {
			return defaultStatus;
		}
	}

	public static String getActionPrefix() {
		return "com.evvolix.musica.Audio591583.PlaylistManager.";
	}

	// Static utilities

	static void setLoadedPlaylist(final Playlist pPlaylist) {
		// Lets other code supply the playlist that EXPAND and SAVE will use, without going through
		// a LOAD.
		Audio591583_PlaylistManager.loadedPlaylist = pPlaylist;
	}

	static Playlist getLoadedPlaylist() {
		return Audio591583_PlaylistManager.loadedPlaylist;
	}

	// State utilities

	static boolean isExpanding(final ContextWrapper pWrapper) {
		// These helpers read the stored status, not the field, so a status such as EXPANDING stays
		// visible until some later step overwrites it.
		return Audio591583_PlaylistManager.readStatus(pWrapper) == PlaylistStatus.EXPANDING ? true : false;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper pWrapper) {
		final PlaylistStatus status = Audio591583_PlaylistManager.readStatus(pWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	static boolean isSavingOrExpanding(final ContextWrapper pWrapper) {
		final PlaylistStatus status = Audio591583_PlaylistManager.readStatus(pWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
	}

	// Playlist saving...

	private void savePlaylist(final Playlist pPlaylist, final String pFilename) {
		// A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (pPlaylist != null && pFilename != null && !"".equals(pFilename)) {
			updateStatus(PlaylistStatus.SAVING);

			// Stored in the loader field; onDestroy leaves it alone while status is SAVING, so the
			// write is not marked cancelled.
			loader = new Playlist.PlaylistLoader(pPlaylist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, pFilename);
				updateStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio591583_PlaylistManager.EXTRA_FILENAME, pFilename);
				broadcastManager.sendBroadcast(intent);
				// This return skips the error path below, which is reached only on rejected input
				// or an IOException.
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(pFilename, null);
	}

	// Utilities...

	private void updateStatus(final PlaylistStatus pStatus) {
		status = pStatus;

		final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, pStatus.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name so receivers can tell which failure occurred; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(final String pFilename, final String pPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (pFilename != null) {
			intent.putExtra(EXTRA_FILENAME, pFilename);
		}
		if (pPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	// Service...

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is delivered, so every broadcast path can use this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as the intent arrives, so it can stop work the worker thread is
		// doing now; the intent still goes to super, is queued, and reaches onHandleIntent, where
		// it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled  = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so a missing filename passes
				// through LOADING on its way to ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist result = loadPlaylist(filename, maxAgeMs);
					// A cancel from the flag, the loader or the expander overrides any result,
					// giving CANCELLED_LOADING and an error broadcast instead of a loaded
					// broadcast.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								final Intent intentLoaded = new Intent();
								intentLoaded.setAction(ACTION_PLAYLIST_LOADED);
								intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// Assigned before the broadcast so receivers that call
								// getLoadedPlaylist get the new playlist.
								Audio591583_PlaylistManager.loadedPlaylist = result;
								intentLoaded.putExtra(Audio591583_PlaylistManager.EXTRA_FILENAME, filename);
								intentLoaded.putExtra(Audio591583_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(intentLoaded);
							}
							return;
						}
						else {
							// With no cancel and no playlist, the status loadPlaylist left (STALE,
							// NOT_FOUND, ERROR_LOADING or still LOADING) goes out in EXTRA_STATUS.
							final Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							intentNotLoaded.putExtra(Audio591583_PlaylistManager.EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(Audio591583_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(intentNotLoaded);
							return;
						}
					}
					else {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached only for a cancel or a missing filename, since both broadcasts above
				// return first.
				broadcastError(filename, null);
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio591583_PlaylistManager.loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;

					Playlist result = null;
					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray below throws Resources.NotFoundException; all four ids must
					// be supplied.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Held in the field so a cancel can reach it during expand; the
							// author, description, genre and language below are copied from the
							// loaded playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								expander.language = playlist.language;

								result = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even when build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null) {
						updateStatus(PlaylistStatus.EXPANDED);

						// AudioService is notified before loadedPlaylist is replaced and the
						// expanded broadcast goes out.
						AudioService.onPlaylistExpanded(result);

						if (result != null) {
							final Intent intentExpanded = new Intent();
							intentExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
							intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio591583_PlaylistManager.loadedPlaylist = result;
							intentExpanded.putExtra(Audio591583_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(intentExpanded);
						}

						// Saving runs on the same worker thread right after the broadcast, moving
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(result, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is written here and again inside savePlaylist; a null loadedPlaylist ends
				// in ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final Playlist playlist = Audio591583_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}
}
