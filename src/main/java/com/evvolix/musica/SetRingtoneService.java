/*
 * Runs on the IntentService worker thread, one queued intent at a time. onHandleIntent reads the
 * track, asset folder and sound type from the extras. copyTrack streams the track's bytes from the
 * app assets or over HTTP into a file in the public folder that getDirectoryType picks. The file
 * is then inserted into the MediaStore audio table with the flag for its type set, and the
 * returned content URI becomes the system default for that type. A single local broadcast reports
 * RINGTONE_SET, or ERROR when the copy throws an IOException or the insert gives no URI.
 */
package com.evvolix.musica;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the MediaStore and makes it
 * the default sound of that type. The outcome goes out as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    // Extras, set by the audio screens
    private static final String EXTRA_AUDIO_ITEM = "com.evvolix.musica.SetRingtoneService.AUDIO_ITEM";
    /**
     * Used only for asset tracks, as a path prefix; when absent or empty, the asset path is the
     * track's uri alone.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.evvolix.musica.SetRingtoneService.AUDIO_FOLDER";
    /**
     * A RingtoneManager TYPE_ constant; absent means TYPE_RINGTONE, and any type other than
     * notification or alarm goes to the Ringtones folder.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.evvolix.musica.SetRingtoneService.RINGTONE_TYPE";

    // Broadcasts
    private static final String RINGTONE_SET = "com.evvolix.musica.SetRingtoneService.RINGTONE_SET";
    /**
     * Both broadcasts carry only an action and CATEGORY_DEFAULT, with no extras, so a receiver
     * learns success or failure from the action alone.
     */
    private static final String ERROR = "com.evvolix.musica.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name labels the worker thread; intents queued while one is handled wait their turn
        // on it.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR, so every path that does not reach a non-null insert result, including
        // an IOException from the copy, reports failure.
        String result = ERROR;
        try {
            File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // FileOutputStream in copyTrack throws and ERROR goes out.
            directory.mkdirs();
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            copyTrack(item, folder, file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an extension that URLConnection does not recognise
            // yields null.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            // Only the flag matching ringtoneType is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // Makes the inserted row the system default for ringtoneType, which on current
                // Android requires the app to hold the write-settings permission.
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    // The shared folder for each sound type
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            // Covers TYPE_RINGTONE and every type not matched above.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // Asset tracks live under the playlist's folder; every other track is fetched from its URL
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        HttpURLConnection connection = null;
        InputStream in;
        // The prefix applies only to assets: folder "tones" and uri "a4.wav" open tones/a4.wav in
        // the app assets.
        if (item.isAsset()) {
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            // The cast expects an http or https URL; the connection is kept so it can be
            // disconnected once the copy ends.
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            in = connection.getInputStream();
        }
        // The nested finally blocks close the output, then the input, then disconnect, even when a
        // read or write throws.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8 KB chunks; read may return fewer bytes than the buffer holds, so
                // only count bytes are written, and -1 ends the loop.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
