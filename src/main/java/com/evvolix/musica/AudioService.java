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
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist with a MediaPlayer, as the screens ask with PLAY, PAUSE, STOP, PREVIOUS and
 * NEXT intents, and tells them of each change with local broadcasts. While a track is loaded it runs in the
 * foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.evvolix.musica.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.evvolix.musica.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.evvolix.musica.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.evvolix.musica.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.evvolix.musica.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.evvolix.musica.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.evvolix.musica.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.evvolix.musica.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evvolix.musica.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.evvolix.musica.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_STATE = "com.evvolix.musica.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.evvolix.musica.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.evvolix.musica.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.evvolix.musica.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.evvolix.musica.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.evvolix.musica.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.evvolix.musica.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.evvolix.musica.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.evvolix.musica.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "audio_service";
    private static final int NOTIFICATION_ID = 1;
    /** The cache that the screens select: a downloaded track plays from its file, each track keeps its position. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The live instance, for the static hooks that the playlist managers call on their worker threads. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** The track to play once the playlist of a deferred PLAY has been loaded. */
    public int startIndex;

    // Read by the screens' cache sync task on a background thread, hence volatile.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private boolean prepared;
    private String nowPlayingText = "";

    private MediaPlayer player;
    /** A deferred PLAY waits for the playlist with this id while autoPlay is set. */
    private String pendingPlaylistId;
    private boolean autoPlay;
    private LocalBroadcastManager broadcastManager;

    /** Drops the deferred PLAY when the manager can't load its playlist; an ERROR of an expand or save is no answer. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.evvolix.musica.PlaylistManager.extra.STATUS");
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED") || String.valueOf(status).endsWith("_LOADING")) {
                autoPlay = false;
                pendingPlaylistId = null;
                broadcastManager.unregisterReceiver(this);
            }
        }
    };

    public static void onPlaylistLoaded(final Playlist p) {
        if (p != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = running.get();
                    if (service != null) {
                        service.playLoadedPlaylist(p);
                    }
                }
            });
        }
    }

    /** The playlist is not adopted: the screens hand the expanded playlist over themselves. */
    public static void onPlaylistExpanded(Playlist p) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = new WeakReference<AudioService>(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        running = new WeakReference<AudioService>(null);
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                if (loadIntent != null && (playlist == null || !playlist.id.equals(playlistId))) {
                    // Sent after a download, maybe with no screen open: the playlist is loaded first, and
                    // onPlaylistLoaded plays the track, unless its manager answers that it can't load it.
                    pendingPlaylistId = playlistId;
                    startIndex = index;
                    autoPlay = true;
                    String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
                    IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction(prefix + "broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastManager.unregisterReceiver(loadFailedReceiver);
                    broadcastManager.registerReceiver(loadFailedReceiver, filter);
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                } else {
                    play(index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    savePosition(getCurrentPosition());
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stopPlayback();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null) {
                    playlist.previous();
                    playCurrentItem();
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    playCurrentItem();
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist without touching playback. */
    public void setPlaylist(Playlist p) {
        playlist = p;
    }

    /** False cancels a deferred PLAY that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item loaded in the player, null when none is. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded item comes from the network, not from an asset or a downloaded file. */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In milliseconds, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds, -1 when no track is prepared or the track is a live stream. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (prepared) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    /** The repeat mode is the playlist's, which it steps through the tracks by. */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void playLoadedPlaylist(Playlist p) {
        if (autoPlay && p.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            pendingPlaylistId = null;
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            playlist = p;
            play(startIndex);
        }
    }

    /**
     * Plays the track at this index of the playlist, or resumes it when paused on it. An invalid index starts
     * at the first track of the play order.
     */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (state == PlaybackState.Paused && p.isCurrentIndex(index) && AudioItem.isSameItem(p.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (p.isValidIndex(index)) {
            p.setCurrentIndex(index);
            // A new shuffled order from the chosen track, so that each other track follows it once.
            if (p.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
        } else {
            p.setCurrentIndex(-1);
            p.advance(Playlist.AdvanceReason.MANUAL);
        }
        playCurrentItem();
    }

    /** Loads the playlist's current track and starts it once prepared; with no current track, stops. */
    private void playCurrentItem() {
        Playlist p = playlist;
        AudioItem item = p != null ? p.getCurrentItem() : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        savePosition(getCurrentPosition());
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(preparedListener);
        player.setOnCompletionListener(completionListener);
        player.setOnErrorListener(errorListener);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        streaming = false;
        try {
            if (item.isAsset()) {
                String folder = p.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        (folder == null || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A track downloaded into the cache plays from its file, others from their URL
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                String path = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
                streaming = path == null || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            // The track starts where it was left
            AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
            int position = cache != null ? cache.getItem(currentItem.uri).progress : 0;
            if (position > 0) {
                seekTo(position);
            }
            mp.start();
            setState(PlaybackState.Playing);
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Played to its end, the track starts at 0 next time. The player is released first, so that
            // leaving the track keeps that.
            savePosition(0);
            releasePlayer();
            // The playlist's repeat mode picks the next track; none is left after the last one unless
            // ALL_TRACKS. A screen may have taken the playlist away (null), which stops.
            Playlist p = playlist;
            if (p != null) {
                p.advance(Playlist.AdvanceReason.COMPLETED);
            }
            playCurrentItem();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    /** Stops, then reports the track that could not be played; after Stopped, so the message stays shown. */
    private void fail() {
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        // A failed player has no position to keep
        releasePlayer();
        stopPlayback();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /** Releases the player, leaves the foreground and ends the service once no screen is bound. */
    private void stopPlayback() {
        savePosition(getCurrentPosition());
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    /** Keeps the loaded track's position in the cache, while one is prepared; a live stream has none. */
    private void savePosition(int ms) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && prepared && player.getDuration() >= 0) {
            cache.updateProgress(currentItem.uri, ms);
        }
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The state is set before the broadcast, because the receivers call back into the service. */
    private void setState(PlaybackState s) {
        state = s;
        Playlist p = playlist;
        if (p != null) {
            p.playbackState = s;
        }
        if (s == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, s.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the track; a tap opens the playlist's screen, whose class name is the playlist's id. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(state == PlaybackState.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist p = playlist;
        if (p != null) {
            Intent open = new Intent();
            open.setClassName(this, p.id);
            open.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
        }
        return builder.build();
    }
}
