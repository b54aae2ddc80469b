/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. A load reads a
 * playlist file and checks its age, an expand rebuilds the current playlist from four string-array
 * resources and may then save it, and a save writes the current playlist to a file. Each job
 * records its progress through setStatus, which sets the status field and also persists it in
 * private SharedPreferences, so the static getStatus and the isLoading, isSaving and isExpanding
 * helpers can read it from any context. Results go out as local broadcasts whose extras carry the
 * file name, playlist id or status name. A loaded or expanded playlist is kept in the static
 * currentPlaylist and handed to AudioService. A CANCEL intent is caught in onStartCommand on the
 * main thread, where it sets the cancelled flag and cancels the loader or expander; the worker
 * checks these once loading finishes, before expanding and after expanding.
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

// Service that loads, expands and saves playlists in the background and reports the outcome with local broadcasts.
public class Audio591574_PlaylistManager extends IntentService {

    // Playlist loading, saving, and expanding
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
     * onDestroy read them on the main thread to cancel work; fileLoader serves both loading and
     * saving.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; onHandleIntent reads it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    // The current playlist, kept in a static var of the class. It is set when a playlist is loaded or expanded.
    private static Playlist currentPlaylist;

    /**
     * Private preferences file holding the last status under the key STATUS; setStatus writes it
     * and getStatus reads it.
     */
    private static final String PREFS = "com.evvolix.musica.Audio591574.PlaylistManager";

    public Audio591574_PlaylistManager() {
        super("Audio591574_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service that loads fileName with the age check switched
     * off.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent i = new Intent(Audio591574_PlaylistManager.LOAD_PLAYLIST, null, context, Audio591574_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, fileName);
        // Without this extra, onHandleIntent would fall back to a one-day limit.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Zero = no age limit
        return i;
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the file is young enough; otherwise it returns null, with the reason set to STALE,
     * NOT_FOUND or ERROR_LOADING where one applies.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist p = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (null != fileLoader) {
            try {
                // The clock is read before open, so the age is measured from the moment loading
                // started.
                long now = System.currentTimeMillis();
                fileLoader.open(this, fileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Only check the age if a positive max age was given
                    long age = now - fileLoader.timestamp;
                    // Example: now 10,000 and timestamp 4,000 give age 6,000; with maxAge 5,000
                    // the file is STALE, with maxAge 0 it is read. A timestamp later than now
                    // gives a negative age, which is STALE whenever maxAge is positive.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(p);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to tell a missing file from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    // Status of loading / saving / expanding of playlist
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // Falls back to UNKNOWN when nothing was stored yet; a stored string that is not a
        // PlaylistStatus name makes valueOf throw IllegalArgumentException.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    // Actions
    public static final String LOAD_PLAYLIST = getPrefix() + "action.LOAD";
    private static final String EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
    private static final String SAVE_PLAYLIST = getPrefix() + "action.SAVE";
    private static final String CANCEL = getPrefix() + "action.CANCEL";
    private static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * A plain method returning a literal, so the constants above get their prefix during static
     * initialization even though it is declared after them.
     */
    public static String getPrefix() {
        return "com.evvolix.musica.Audio591574.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    // Error broadcasts
    private static final String ERROR = getPrefix() + "broadcast.ERROR";

    // Extras for intents
    public static final String EXTRA_FILENAME = "com.evvolix.musica.PlaylistManager.extra.FILENAME";
    /**
     * Extra keys use their own fixed prefix, not getPrefix.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.evvolix.musica.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, as an expand can end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing (status SAVING) is left alone; otherwise a pending or running
        // load is marked cancelled, as is a pending or running expander.
        if ((status != PlaylistStatus.SAVING) && (null != fileLoader) && (fileLoader.isRunning() || fileLoader.isPending())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((null != expander) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Called when a new intent is posted
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0
                // to turn the check off.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // The error broadcast carries only the status here, since broadcastError drops a
                // null file name.
                if ((null == fileName) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist p = loadPlaylist(fileName, maxAge);

                    // Checked after loadPlaylist returns, since the flag and the loader state can
                    // be set by onStartCommand or onDestroy during loading; a cancelled expander
                    // left from an earlier expand also counts.
                    if (cancelled || ((null != fileLoader) && fileLoader.isCancelled()) || ((null != expander) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (null != p) {
                        if (null != p) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static currentPlaylist; with none loaded the code falls
                // through to ERROR_EXPANDING with a null id.
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (null != playlist) {
                    playlistId = playlist.id;
                    // All four ids must name string-array resources for getStringArray; the
                    // default 0 is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Trace: a null filename makes the equals test false, so the flag alone
                    // decides, and savePlaylist later reports ERROR_SAVING; an empty filename
                    // never saves.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // The playlist is expanded from string array resources
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else  if (null != playlist) {
                        Resources res = getResources();
                        if (null != res) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (null != expander) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Carry some data over from the previous playlist to the newly expanded playlist
                                expander.description = playlist.description;
                                expander.url = playlist.url;
                                expander.author = playlist.author;
                                expander.updated = playlist.updated;
                                // The expander was created with the old id and name; expand takes
                                // the four arrays and build returns the new playlist.
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // An expander cancelled from the main thread during expand takes precedence over a
                // built playlist.
                if ((null != playlist) && (null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (null != newPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Let the service know about the expanded playlist
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (null != newPlaylist) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later SAVE intent
                        // writes this one.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // Save the newly expanded playlist to a file if asked to
                    if (saveAfterExpanding) {
                        // The save sets its own SAVING, then SAVED or ERROR_SAVING, so EXPANDED is
                        // not the final status when saving.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds; a null playlist or a missing file name
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Handle cancelling
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches work in
        // progress instead of waiting behind it.
        if ((null != intent) && CANCEL.equals(intent.getAction())){
            cancelled = true;
            if (null != fileLoader) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != expander) {
                expander.cancel();
            }
            // stopSelf ends the service, and onDestroy then runs its own cancel checks.
            stopSelf();
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both an EXPAND with saving and a SAVE end here.
     */
    private void savePlaylist(final Playlist p, final String fileName) {
        if ((null != p) && (null != fileName) && !"".equals(fileName)) {
            // Set before the write so onDestroy does not mark this loader cancelled.
            setStatus(PlaylistStatus.SAVING);

            // Replaces fileLoader with one that wraps p for writing; IntentService handles one
            // intent at a time, so no load runs alongside.
            fileLoader = new Playlist.PlaylistLoader(p);
            if (null != fileLoader) {
                try {
                    fileLoader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Updates the field read by the broadcasts and persists the name for getStatus; callers set
     * the status before calling broadcastError, which reads it.
     */
    private void setStatus(final PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the reason from this status name, the last value passed to setStatus.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (null != fileName) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
