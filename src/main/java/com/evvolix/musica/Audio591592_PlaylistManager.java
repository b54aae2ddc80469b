/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * builds a fuller playlist from string-array resources, and SAVE writes the current playlist to a
 * file. Each step records its PlaylistStatus both in a field and in private SharedPreferences,
 * which the static isLoading, isSaving and isExpanding helpers read from any component. Results go
 * out as local broadcasts carrying the filename and playlist id. The static currentPlaylist holds
 * the latest loaded or expanded playlist for getCurrentPlaylist and for later SAVE or EXPAND
 * requests. CANCEL is caught in onStartCommand so it takes effect while another request is still
 * running.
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

public class Audio591592_PlaylistManager extends IntentService {
    /**
     * Set by CANCEL on the main thread and read on the worker thread, hence volatile; once set it
     * stays true for this service instance, so later LOAD and EXPAND requests also report
     * cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value given to setStatus; broadcastError and PLAYLIST_NOT_LOADED send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the job the
     * worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE work on whatever was last
     * loaded, expanded or set through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Returns a playlist only when the file opens, the loader is neither cancelled nor failed, and
     * the age check passes. Otherwise it returns null and leaves the reason in status (STALE,
     * NOT_FOUND or ERROR_LOADING), or leaves LOADING in place if the loader was cancelled or
     * failed. A maxAgeMS of zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives STALE and a null result; createLoadIntent passes 0, which skips this
                    // test.
                    long age = now - loader.timestamp;
                    // A saved playlist older than maxAgeMS (or dated in the future) is not used
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * Writes through a PlaylistLoader wrapping the playlist. A null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an ERROR broadcast carrying the
     * filename; success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(intent);
                // Keeps the success path away from the error status set below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Stores the status in the field and in a private preferences file named by the prefix without
     * its trailing dot, com.evvolix.musica.Audio591592.PlaylistManager; commit writes it before
     * returning, so readStatus in another component sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise turns the stored enum name
     * back into a constant with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }
    /**
     * Sends the current status field as the STATUS extra, so callers set the failing status first;
     * the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.LOADING ||
                readStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus readStatus = readStatus(context);
        return readStatus == PlaylistStatus.SAVING ||
                readStatus == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    public static String getActionPrefix() {
        return "com.evvolix.musica.Audio591592.PlaylistManager.";
    }

    public Audio591592_PlaylistManager() {
        super("Audio591592_PlaylistManager");
    }
    /**
     * Builds an explicit LOAD intent whose maximum age of 0 turns off the staleness check in
     * loadPlaylist, so any saved file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio591592_PlaylistManager.class);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
    	// Needed by every broadcast this service sends.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A loader in use for saving is left as is; otherwise a running or pending loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Handle cancel playlist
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
    /**
     * Handles queued requests one at a time on the worker thread, so LOAD, EXPAND and SAVE never
     * overlap within this service.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Handle load playlist
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME");
                // Falls back to 86,400,000 ms, one day, when the extra is absent.
                long maxAgeMS = intent.getLongExtra("com.evvolix.musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMS);
                    // Checked after loading because CANCEL can arrive from the main thread at any
                    // point; any of the three signals overrides a loaded playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent newIntent = new Intent();

                            newIntent.setAction(com.evvolix.musica.Audio591592_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist get
                            // the new playlist.
                            currentPlaylist = playlist;
                            newIntent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", filename);
                            newIntent.putExtra("com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent();

                        newIntent.setAction(com.evvolix.musica.Audio591592_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why nothing came back, for example STALE or NOT_FOUND.
                        newIntent.putExtra("com.evvolix.musica.PlaylistManager.extra.STATUS", status.name());
                        newIntent.putExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expand the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.evvolix.musica.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evvolix.musica.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evvolix.musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evvolix.musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one leaves it to the extra, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra("com.evvolix.musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resource = getResources();
                        if (resource != null) {
                            // A new expander per request, given the current playlist's id and
                            // name; title, author, description and artwork are copied onto it
                            // below before expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = resource.getStringArray(filesResId),
                                         titles = resource.getStringArray(titlesResId),
                                         descriptions = resource.getStringArray(descriptionsResId);
                                String[] trackTypes = resource.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander outweighs any built playlist; with no expander or no
                    // result the request ends in ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null) {
                                Intent newIntent = new Intent();

                                newIntent.setAction(com.evvolix.musica.Audio591592_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with LOAD, the playlist is replaced before receivers hear of
                                // it.
                                currentPlaylist = newPlaylist;
                                newIntent.putExtra("com.evvolix.musica.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(newIntent);
                            }

                            // Runs after the broadcast and uses the expanded playlist, so status
                            // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand, so neither a filename nor an id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist turns a null playlist or a
                // missing filename into ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Do nothing
            }
        }
    }
}
