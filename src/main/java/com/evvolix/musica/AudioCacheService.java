package com.evvolix.musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current AudioCacheMap in memory, delegates loading and saving to
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, and queues downloads
 * through FileDownloader.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // ---- Keyed cache system (filename <-> keyed instances) ----
    private static Map<String, AudioCacheMap> cacheMaps = null;

    // --- Broadcast receivers ---
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;
    private FileDownloaderReceiver downloaderReceiver = null;

    //To detect whether the cache must be saved
    private long lastUpdateTime = 0;
    private long lastSaveTime = 0;
    //Keeps the name of the file being saved. If empty, it's not saving anything right now
    private String savingFile;
    //Keeps the name of the file being loaded. If empty, it's not loading anything right now
    private String loadingFile;

    //Name of the currently selected cache file
    private String currentFile = "";
    //Holds the next selected file name while waiting for saves or loads to finish
    private String pendingFile = "";

    // Notification manager for download progress notifications
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    // Number of currently active downloads (for queue management)
    private int activeDownloads = 0;
    // Set of keys currently queued for download
    private Set<String> queuedFiles;
    // Local broadcast manager for UI notifications
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheApi.StatusListener externalListener;

    // Broadcasts the result of deleting a cached file
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success)
                broadcastDeleted(fromUri, toPath);
            else
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    // Cache map for the currently selected file
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // Internal listener implementation to broadcast status and forward to external listener
    private AudioCacheApi.StatusListener internalListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Any change of the current map (a status, a position, the saved flag) marks it dirty
            // for hasUnsavedChanges and saveIfNeeded.
            lastUpdateTime = System.currentTimeMillis();
            // broadcast an intent so UI can be updated even if it missed the call
            Intent intent = new Intent();
            intent.setAction("com.evvolix.musica.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evvolix.musica.extra.STATUS", status.name());
            intent.putExtra("com.evvolix.musica.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            // forward to external listener if attached
            if (externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * Store the cache for the given key, or remove it when cache is null.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored. A null cache removes the entry.
        if (key == null || key.length() == 0) return;
        // The map is created on first use. ConcurrentHashMap accepts no null keys or values, which
        // the checks above and the remove branch keep out.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps == null) return;
        if (cache != null)
            cacheMaps.put(key, cache);
        else
            cacheMaps.remove(key);
    }

    /**
     * Return keyed cache or null if absent.
     */
    public static AudioCacheMap getCache(String key) {
        // Returns null until the first putCache call.
        if (key == null || key.length() == 0 || cacheMaps == null) return null;
        return cacheMaps.get(key);
    }

    /**
     * Save the current cache if it changed since the last save.
     */
    private void saveIfNeeded() {
        // Saves only when a status change came after the last completed save.
        if (hasUnsavedChanges()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Start the AudioCacheSaver service for the given file unless that file is
     * already being saved.
     *
     * @param filename the file to save to
     * @param cache    the cache to save
     */
    private void startSave(String filename, AudioCacheMap cache) {
        // A repeat request for the file that is already being saved is dropped. A request for
        // another file replaces savingFile, so the saver receiver then ignores results for the
        // earlier name.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the file name, so the map has to be registered in
            // cacheMaps first; the saver finds it there by that name.
            putCache(filename, cache);
            intent.putExtra("com.evvolix.musica.extra.FILENAME", filename);
            // Set before the saver starts, so its SAVED or ERROR result matches and is handled.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Only results for savingFile are handled. Whatever the outcome, savingFile is cleared and a
     * file selected during the save is loaded then.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvolix.musica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                // Only a successful save moves lastSaveTime. After an error,
                // hasUnsavedChanges stays true and a later saveIfNeeded tries again.
                lastSaveTime = System.currentTimeMillis();

                final Intent i = new Intent();
                i.setAction("com.evvolix.musica.AudioCache.broadcast.SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.evvolix.musica.extra.FILENAME", fileName);
                localBroadcastManager.sendBroadcast(i);
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.evvolix.musica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return;

                broadcastCancelled(fileName);
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            } else if ("com.evvolix.musica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFile))
                    return;
                broadcastError();
                savingFile = "";
                if ((pendingFile != null) && (pendingFile.length() > 0)) {
                    loadFile(pendingFile);
                    pendingFile = "";
                }
            }
        }
    }

    /**
     * Mark the given cache file as not found in the SharedPreferences.
     * 
     * @param context the context
     * @param fileName the file to be marked as not found
     */
    private static void markNotFound(Context context, String fileName) {
        // load() reads the same preference file and the same "notfound_" key; both must stay in
        // step. apply() writes in the background.
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences cache = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (cache == null) return;
        SharedPreferences.Editor editor = cache.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + fileName, true);

        editor.apply();
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvolix.musica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvolix.musica.extra.MERGE_AND_DELETE", false);
                if ((fileName != null) && (fileName.length() > 0)) {
                    // Merge the loaded cache with the current one and delete its file
                    if (mergeAndDelete) {
                        boolean merged = false;
                        if ((fileName != null) && (fileName.length() > 0)) {
                            // The current file is never merged into itself, and its file is never
                            // deleted here.
                            if (!fileName.equals(currentFile)) {
                                AudioCacheMap cache = AudioCacheService.getCache(fileName);
                                if (cache != null) {
                                    // The adopted map must report to this service, like maps
                                    // activated in setCurrentFile.
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalListener;
                                    // The current entries are merged into the loaded map, and that
                                    // loaded object then becomes the current cache and is stored
                                    // under currentFile. From here on, the map read from fileName
                                    // serves the current file.
                                    if (cache != cacheMap && cacheMap != null)
                                        cache.merge(cacheMap);
                                    cacheMap = cache;
                                    putCache(currentFile, cacheMap);
                                    merged = true;

                                    // Delete file from disk since it has been merged with another
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean success) {
                                                // The result is not reported
                                            }
                                        });
                                        deleter.execute(path);
                                    } // <- File exists and is deleted if pertinent

                                    // The not-found marker makes load() skip this name from now
                                    // on, and dropping it from cacheMaps makes getCache(fileName)
                                    // return null. The merged data lives on only under
                                    // currentFile.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (cacheMaps != null)
                                        cacheMaps.remove(fileName);
                                }
                            }
                        }

                        if (merged) {
                            // Marks the merged map as changed, so the next saveIfNeeded writes it
                            // under currentFile.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } //<- merge & delete
                    else {
                        // While we were loading this file, somebody selected another one with different name
                        if (fileName.equals(currentFile)) {
                            // With merge=true, the map the loader stored under this name takes
                            // over any entries added to the placeholder map while loading.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingFile))
                                pendingFile = "";
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                } // <- file not empty
            } // <- LOADED
            else if ("com.evvolix.musica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastCancelled(fileName);
                        loadingFile = "";
                    }
                }
            } else if ("com.evvolix.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                // For merge loads started by load(), a missing file is only recorded, so later
                // load() calls skip it. No error is broadcast.
                if (intent.getBooleanExtra("com.evvolix.musica.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null) {
                    if (fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.evvolix.musica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvolix.musica.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported; only the file in loadingFile gets an
                // ERROR broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFile)) {
                            broadcastError();
                            loadingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for AudioCacheUpdater results. Sends the autoplay
     * PendingIntent if requested and updates the download queue.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.evvolix.musica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evvolix.musica.extra.KEY");
                if (key == null || key.length() <= 0)
                    return;
                final String path = intent.getStringExtra("com.evvolix.musica.extra.PATH");

                // Send the autoplay intent if requested
                if (intent.getBooleanExtra("com.evvolix.musica.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Canceled, ignore
                        }
                    }
                }

                // If this file is queued, remove it from queue and decrement
                // active downloads
                if (isQueued(key)) {
                    // Remove from queue
                    if (queuedFiles != null) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty())
                            queuedFiles = null;
                    }

                    // Notify
                    broadcastDownloaded(key, path);

                    // Update active downloads
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // A change in downloaded state is produced, cache must be saved
                        saveIfNeeded();
                        // Remove foreground mode via stopForeground with true
                        stopForeground(true);

                    }
                } else {
                    // Keys this service did not queue are still announced as downloaded.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.evvolix.musica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evvolix.musica.extra.KEY");
                if (key != null && key.length() > 0) {
                    // If item was queued, remove from queue
                    if (isQueued(key)) {

                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            // Remove foreground mode via stopForeground with true
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evvolix.musica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evvolix.musica.extra.KEY");
                if (key != null && key.length() > 0) {
                    // If item was queued, remove from queue
                    if (isQueued(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            // Clear foreground mode and cancel notification if no more downloads
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver that handles download status broadcasts from
     * FileDownloader.
     * Listens for downloaded, downloading, progress, cancellation and error events,
     * updating cache state and notifying listeners accordingly.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Decide whether events apply to the current cacheMap
            String audioCacheFilename = intent.getStringExtra("com.evvolix.musica.extra.AUDIO_CACHE_FILENAME");
            // Download events carry the cache file name that was current when download() was
            // called. An event for another file is still applied when its URI is in the current
            // map.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));

            // Downloading started
            if ("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Process if current or the item is known to our cache
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final String path = intent.getStringExtra("com.evvolix.musica.extra.TO_PATH");
                        // Set status in current in-memory cache and notify UI
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download seen starting is added to the queue. activeDownloads is not
                        // changed here.
                        addQueued(fromUri);
                        // Notify
                        final Intent i = new Intent();
                        i.setAction("com.evvolix.musica.AudioCache.broadcast.DOWNLOADING");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
                        i.putExtra("com.evvolix.musica.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            }
            // Downloaded
            if ("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {

                        final String path = intent.getStringExtra("com.evvolix.musica.extra.TO_PATH");

                        // Set downloaded state on the in-memory cache and notify UI immediately
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // If autoplay requested, send the autoplay intent
                        if (intent.getBooleanExtra("com.evvolix.musica.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = null;
                            pendingIntent = intent.getParcelableExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Canceled, ignore
                                }
                            }
                        }

                        // Determine if we should decrement activeDownloads. Only count items that were
                        // queued via download() or belong to the current file.
                        boolean skipDecrement = false;

                        // If item was not current and was not queued for this service, skip decrement
                        if (!isCurrent && !isQueued(fromUri))
                            skipDecrement = true;
                        // Remove from queue
                        if (queuedFiles != null) {
                            queuedFiles.remove(fromUri);
                            if (queuedFiles.isEmpty())
                                queuedFiles = null;
                        }

                        // Notify success
                        broadcastDownloaded(fromUri, path);
                        // Update active downloads and stop foreground only if we decremented
                        if (!skipDecrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // A change in downloaded state is produced, cache must be saved
                                saveIfNeeded();
                                // Remove foreground mode via stopForeground with true
                                stopForeground(true);
                            }
                        }
                    }
                    // Persist the single downloaded entry so it is saved in its own cache file
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.evvolix.musica.extra.TO_PATH");
                        // These returns end onReceive. An event without a cache file name, URI or
                        // path is not passed on.
                        if (audioCacheFilename == null || audioCacheFilename.isEmpty()) return;
                        if (fromUri == null || fromUri.isEmpty()) return;
                        if (path == null || path.isEmpty()) return;
                        Intent updaterIntent = new Intent("com.evvolix.musica.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.evvolix.musica.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra("com.evvolix.musica.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.evvolix.musica.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            // Reports download progress (bytes) and updates notification
            if ("com.evvolix.musica.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        final long progress = intent.getLongExtra("com.evvolix.musica.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.evvolix.musica.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.evvolix.musica.extra.TO_PATH");
                        // Update and show notification with current progress
                        String fileName = "";
                        if (path != null) {
                            fileName = getFileName(path);
                        }

                        // The builder is shared. The last content text stays until download() sets
                        // it back to empty.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        // Uses the same id as the foreground notification from download(), so this
                        // replaces its text and progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // Cancelled
            if ("com.evvolix.musica.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Update status to CANCELLED and notify UI
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                        // Only adjust activeDownloads/save/stopForeground if this was a queued download
                        if (isCurrent || isQueued(fromUri)) {

                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty())
                                    queuedFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // A change in downloaded state is produced, cache must be saved
                                saveIfNeeded();
                                // Remove foreground mode via stopForeground with true
                                stopForeground(true);

                            }
                        }
                    }
                }
                return;
            }
            // Error
            if ("com.evvolix.musica.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // Update status to ERROR and notify UI
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        final String message = intent.getStringExtra("com.evvolix.musica.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent i = new Intent();
                            i.setAction("com.evvolix.musica.AudioCache.broadcast.ERROR");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra("com.evvolix.musica.extra.ERROR_MESSAGE", message);
                            i.putExtra("com.evvolix.musica.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(i);
                        } else
                            broadcastError();
                        // Only adjust activeDownloads/save/stopForeground if this was a queued download
                        if (isCurrent || isQueued(fromUri)) {

                            if (queuedFiles != null) {
                                queuedFiles.remove(fromUri);
                                if (queuedFiles.isEmpty())
                                    queuedFiles = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // A change in downloaded state is produced, cache must be saved
                                saveIfNeeded();
                                // Remove foreground mode via stopForeground with true
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Build or retrieve a notification builder for download progress.
     *
     * @return Notification builder instance
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Return the part of a path after the last '/' or, if there is none, after
     * the last '\'.
     *
     * @param path the path
     * @return the file name, or an empty string for a null path
     */
    private static String getFileName(String path) {
        // Example: "/music/a/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", "track"
        // stays "track", and a path ending in "/" gives "".
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            path = path.substring(index);
        }
        return path;
    }

    /**
     * Save the current cache under the given file name.
     *
     * @param key the filename to be saved
     */
    private void saveFile(String key) {
        startSave(key, cacheMap);
    }

    private void addQueued(String fromUri) {
        if (queuedFiles == null) queuedFiles = new android.support.v4.util.ArraySet<String>();
        queuedFiles.add(fromUri);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Start loading the given cache file into memory unless it is already
     * being loaded.
     *
     * @param key the filename to be loaded
     */
    final void loadFile(String key) {
        // A request for the file already being loaded is ignored. Another file replaces
        // loadingFile.
        if (key != null && key.length() > 0 && !key.equals(loadingFile)) {
            // Start AudioCacheLoader to read the file into memory (we
            // set loadingFile to prevent this to be called twice)
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evvolix.musica.extra.FILENAME", key);
            loadingFile = key;
            startService(intent);
            // A load started here fulfils the pending selection.
            if (key.equals(pendingFile))
                pendingFile = "";
        }
    }

    @Override
    public final void updateProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.updateProgress(key, progress);
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    final void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.FROM_URI", key);
        intent.putExtra("com.evvolix.musica.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void setSaved(String fromUri, boolean saved) {
        if (cacheMap != null)
            cacheMap.setDownloaded(fromUri, saved);
    }

    /**
     * Start a FileDownloader to download the URI into the cache. If
     * overwrite=false and the item is cached and its file exists, its status is
     * set to READY, ALREADY_IN_CACHE is broadcast and the autoplay intent is sent
     * if requested instead.
     *
     * @param fromUri        URI of the file to download
     * @param overwrite      Whether to download even if the item is already cached
     * @param autoplay       Whether to autoplay the file after download
     * @param autoplayIntent Intent sent for autoplay, may be null
     * @return True if the item is queued, already in cache or a download was started, false otherwise
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // If already queued, process as OK
        if (isQueued(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return false;

        // If not overwrite, and the item is cached and exists in the filesystem -> it's already OK, return true
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            // File has already been downloaded (and registered in the cache) so no
            // need to download it again
            final File f = new File(path);
            if (f.exists()) {
                // Update in-memory status to READY and broadcast
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.evvolix.musica.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
                intent.putExtra("com.evvolix.musica.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                // Autoplay as after a download
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Canceled, ignore
                    }
                }
                return true;
            }
        }

        // No option but to download, if enabled
        if (CacheSettings.isCacheEnabled()) {
            // Update status in memory and broadcast
            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            File path = new File(cacheMap.getDirectory());
            path.mkdirs();
            String filename = cacheMap.makeFileName(fromUri);
            // setFileName must run before getPath, so that TO_PATH names the new file.
            cacheMap.setFileName(fromUri, filename);
            // Set up intent for FileDownloader
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
            intent.putExtra("com.evvolix.musica.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.evvolix.musica.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.evvolix.musica.extra.AUTOPLAY", autoplay);
            // The receiver compares this name with currentFile to tell whether later events belong
            // to the current cache.
            intent.putExtra("com.evvolix.musica.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.evvolix.musica.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
            intent.putExtra("com.evvolix.musica.extra.OVERWRITE", overwrite);
            // The downloader is told to reject text/html responses.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.evvolix.musica.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            // Foreground mode starts only for a download that is started. The notification id is the
            // one PROGRESS updates.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Update active downloads
            activeDownloads++;
            // Show progress in the notification bar
            startForeground(R.id.audio_download_notification, notification);
            // Start the download
            startService(intent);
            // Add to queued set
            addQueued(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Broadcast that a file has been deleted from the cache.
     *
     * @param fromUri the URI of the deleted file
     * @param path    the local path of the deleted file
     */
    final void broadcastDeleted(String fromUri, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.evvolix.musica.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Load the given cache file and merge it into the current cache, deleting
     * the file afterwards. Files marked as not found and the current file are
     * skipped.
     *
     * @param filename the name of the cache file
     */
    public final void load(String filename) {
        // A file marked not found is never requested again, and the current file is skipped. The
        // loader's LOADED handler merges the result into the current map and then deletes the
        // file.
        if (filename.length() <= 0) return; // no file selected
        // If the file was marked as not found, return immediately
        boolean markedNotFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
        }

        if (markedNotFound) return; // can't load a not found cache

        if (!filename.equals(currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evvolix.musica.extra.FILENAME", filename);
            // Merge the loaded cache into the current one and delete the file
            intent.putExtra("com.evvolix.musica.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Broadcast an error with its message.
     *
     * @param broadcastFile The file the error refers to
     * @param message       The error message
     */
    final void broadcastErrorMessage(String broadcastFile, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evvolix.musica.extra.FILE", broadcastFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The old cache is stored and saved under its own name before switching. The switch itself
     * happens at once and does not wait for the save. If no file was current yet, the entries
     * gathered so far are merged into the new file's cache.
     */
    public final void selectFile(String filename) {
        if (filename.length() <= 0) return; // no file selected
        if (cacheMap != null) {
            if (filename.equals(currentFile))
                return; // no need to reselect

            //First, save the current cache before selecting a new one
            if ((currentFile != null) && (currentFile.length() > 0)) {
                putCache(currentFile, cacheMap);
                saveFile(currentFile);
            } else {
                // No file selected yet: merge the current entries
                setCurrentFile(filename, true);
                return;
            }
        } // <- cacheMap not null
        // Reached after the old cache is saved, or when cacheMap is null.
        setCurrentFile(filename, false);
    }

    /**
     * Null-safe for both the URI and the set.
     */
    final boolean isQueued(String fromUri) {
        return (queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri));
    }

    /**
     * Download the given URI without overwriting and without autoplay.
     *
     * @param fromUri URI to download
     * @return the result of download()
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Cancel a download for a URI (sends a cancellation intent).
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        // If queued or downloading, ask the FileDownloader to cancel it
        CacheItem.CacheStatus status = cacheMap.getStatus(fromUri);
        // Only queued or running downloads are cancelled. The queue and counter change when the
        // CANCELLED broadcast comes back, not here.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.evvolix.musica.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.evvolix.musica.extra.FROM_URI", fromUri);
            intent.putExtra("com.evvolix.musica.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.evvolix.musica.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);

        }
    }

    /**
     * Delete the cached file of a URI and mark it as not downloaded.
     *
     * @param key the URI whose file is deleted
     * @return true if the URI is cached and deletion was handled or started
     */
    public final boolean deleteCache(String key) {
        // Returns false when caching is off or the key is not cached. An empty path counts as
        // handled, and nothing changes.
        if (cacheMap == null || key == null || key.length() <= 0 || !CacheSettings.isCacheEnabled() || !cacheMap.isCached(key))
            return false;

        String path = cacheMap.getPath(key);
        if (path == null || path.length() <= 0)
            return true;

        File f = new File(path);
        if (f.exists()) {
            // Delete in background and report the result when done
            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public final void onDeleted(boolean success) {
                    if (success) {
                        // Mark not downloaded and reset status
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.NONE);
                        broadcastDeleted(key, path);
                    } else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleter.execute(path);
            return true;
        } else {
            // Just make sure unset downloaded
            cacheMap.setDownloaded(key, false);
            cacheMap.setStatus(key, CacheItem.CacheStatus.NONE);
        }
        return true;
    }

    /**
     * Retrieve a CacheItem describing the cached metadata for a URI.
     *
     * @param fromUri the URI to look up
     * @return the CacheItem, or an empty item if there is no cache
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Check if a URI is tracked by the cache.
     *
     * @param fromUri the URI to check
     * @return true if the URI has a CacheItem, false otherwise
     */
    public final boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        }
        return false;
    }

    /**
     * Check if a URI is cached.
     *
     * @param fromUri the URI to check
     * @return true if the URI is cached, false otherwise
     */
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    /**
     * Get the local file path for a cached URI.
     *
     * @param fromUri the URI to look up
     * @return the local file path, or empty string if there is no cache
     */
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.evvolix.musica.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvolix.musica.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Make the given file the current one. If its cache is not in memory, the
     * file is loaded and a new cache, or when merge==true the previous one, is
     * used meanwhile; when merge==true, the previous cache is merged into an
     * existing one.
     */
    private void setCurrentFile(String filename, boolean merge) {
        // When the file's map is not in memory, a map is registered under the name before loading
        // starts, so entries set while loading go into it: an empty one, or with merge the current
        // one with the entries gathered so far. When LOADED arrives, setCurrentFile(name, true)
        // merges them into whatever map is then stored under the name, unless that is the same
        // object.
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            if (!merge)
                cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = internalListener;
            putCache(filename, cacheMap);
            loadFile(filename);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalListener;

            if (merge) {
                if (cacheMap != null && cache != cacheMap)
                    cache.merge(cacheMap);
            }

            cacheMap = cache;
        }
        // currentFile changes only after the map is in place, so a LOADED check against
        // currentFile sees the new name.
        currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so nothing counts as unsaved until a status change. Example: an
        // update at 1000 and a save at 900 gives 1000 > 900, so a save is due. A SAVED result
        // stamped at 1050 then clears it.
        return lastUpdateTime > lastSaveTime; //Updates happened after last save
    }

    /* #########################################################
     * #
     * # Service implementation
     * #
     * ########################################################## */

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.evvolix.musica.AudioCache.action.START")) {
            // Nothing to do, the service is running
        } else if (action.equals("com.evvolix.musica.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                // With no name given and no current file, the name stays empty and startSave
                // ignores it.
                filename = currentFile; // If no filename specified, use current 
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.evvolix.musica.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last completed save.
            if (!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);
        } else if (action.equals("com.evvolix.musica.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    (currentFile != null) && (currentFile.length() > 0)) {
                // With no name given and no current file, loadFile ignores the empty name.
                filename = currentFile; // If no filename specified, use current 
            }
            loadFile(filename);
        } else if (action.equals("com.evvolix.musica.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.evvolix.musica.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evvolix.musica.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evvolix.musica.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvolix.musica.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.evvolix.musica.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.evvolix.musica.extra.FROM_URI");
            deleteCache(fromUri);
        }
        // Do not restart the service if it gets killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Return a binder giving access to this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes onRebind be called when clients bind again.
        return true; //true to let onRebind to be called
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Downloads go to a folder under the app's files folder
        AudioCacheMap.setDirectory(this);
        // Initialize notification manager for download progress notifications
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // For API 26+ (Android 8.0), create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up, notifications need a channel. Its id must match the one used in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialize cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // Until this point the map has no status listener, so its changes neither mark the cache
        // dirty nor broadcast.
        cacheMap.statusListener = internalListener;

        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evvolix.musica.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evvolix.musica.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evvolix.musica.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evvolix.musica.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);

        } // <- downloaderReceiver

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evvolix.musica.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evvolix.musica.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evvolix.musica.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to empty, not null, so the name comparisons in the receivers have a
                // defined starting value.
                savingFile = "";
            }

        } // <- saverReceiver

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evvolix.musica.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evvolix.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evvolix.musica.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evvolix.musica.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        } // <- loaderReceiver
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.evvolix.musica.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evvolix.musica.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evvolix.musica.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        } // <- updaterReceiver
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map in the static cacheMaps, so the saver can still reach it
        // after cacheMap is cleared below.
        saveIfNeeded();

        if (cacheMap != null) {
            // A map kept in cacheMaps must not call back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
