/*
 * Runs SetRingtoneService on intents that carry an AudioItem, its folder and a ringtone type. Each
 * result is checked through local broadcasts, the content resolver's recorded MediaStore inserts
 * and RingtoneManager's default uri for that type. Each setSound call builds a new service
 * instance, handles one intent, then idles the main looper so the broadcast reaches the receiver
 * registered in listen. assertDefault reads only the last broadcast and the last insert, so
 * several calls in one test are checked one after another.
 */
package com.evvolix.musica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.evvolix.musica.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The pom turns off Robolectric's FakeMediaProvider (it takes only scoped-storage inserts and rejects DATA), so the
 * content resolver records each MediaStore insert (its values can be read back) and answers it with the table uri
 * plus a running id, which is what the service hands to RingtoneManager.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * This prefix serves the extras the service reads and the actions it broadcasts.
     */
    private static final String PREFIX = "com.evvolix.musica.SetRingtoneService.";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Action names are kept in arrival order: RINGTONE_SET on success and ERROR on failure.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Broadcasts carrying the default category match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    private void setSound(AudioItem item, String folder, int ringtoneType) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", ringtoneType);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Local broadcasts are delivered through the main looper, so it is idled before broadcasts
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the last MediaStore insert and that the default sound of the type is the inserted uri. */
    private void assertDefault(int ringtoneType, String directory, String flag, String title, long length) {
        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        // Earlier setSound calls in the same test leave their inserts in the list, so only the
        // last one is checked.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        ContentValues values = insert.getContentValues();
        // DATA holds the copied file's path: it must sit in the type's public directory and match
        // the source's length.
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Environment.getExternalStoragePublicDirectory(directory), file.getParentFile());
        assertEquals(length, file.length());
        assertEquals(title, values.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("audio/x-wav", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the type's own flag is true; for TYPE_NOTIFICATION, IS_NOTIFICATION is true and
        // IS_RINGTONE and IS_ALARM are false.
        for (String other : new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM}) {
            assertEquals(other, other.equals(flag), values.getAsBoolean(other));
        }
        // The nth insert is answered with the table uri plus "/n"; for example, the third insert
        // gives EXTERNAL_CONTENT_URI/3, and that must be the new default.
        Uri expected = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "" + inserts.size());
        assertEquals(expected, RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType));
    }

    @Test
    public void setsATrackAsEachDefaultSound() throws Exception {
        // These asset lengths are what the copied files must match.
        long a4 = context.getAssets().openFd("Audio591574/tone_a4.wav").getLength();
        long c5 = context.getAssets().openFd("Audio591574/tone_c5.wav").getLength();

        // The folder and the item's uri combine into the asset path Audio591574/tone_a4.wav.
        setSound(new AudioItem("A4", "", "tone_a4.wav", "asset"), "Audio591574", RingtoneManager.TYPE_RINGTONE);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "A4", a4);

        // An empty folder leaves the asset path as the item names it
        setSound(new AudioItem("C5", "", "Audio591574/tone_c5.wav", "asset"), "", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "C5", c5);

        setSound(new AudioItem("A4", "", "tone_a4.wav", "asset"), "Audio591574", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM, "A4", a4);

        // A remote file is fetched over HTTP
        StandInServer server = StandInServer.start(StandInServer.PORT);
        // The finally block stops the server even if setSound throws, and the check runs after
        // stopping because the copy is already done.
        try {
            setSound(new AudioItem("Song 1", "", "http://localhost:8765/audio/song1.wav", "remote"), "Audio591574",
                    RingtoneManager.TYPE_RINGTONE);
        } finally {
            server.stop();
        }
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, "Song 1", new File("stubs/www/audio/song1.wav").length());
    }

    @Test
    public void aMissingAssetEndsInErrorAndKeepsTheDefault() {
        // A default is set beforehand so the test can show that a failure leaves it unchanged.
        Uri before = Uri.parse("content://media/internal/audio/media/7");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, before);

        setSound(new AudioItem("Gone", "", "missing.wav", "asset"), "Audio591574", RingtoneManager.TYPE_RINGTONE);

        // The only broadcast is ERROR, with no RINGTONE_SET.
        assertEquals(Arrays.asList(PREFIX + "ERROR"), broadcasts);
        // The failure happens before any MediaStore insert is made.
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
