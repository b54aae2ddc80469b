package com.evvolix.musica;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into an AudioCacheMap, registers it with AudioCacheService.putCache under the file's
 * name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.evvolix.musica.extra.FILENAME");
        String action;
        try {
            // Registered before the broadcast: the receivers take the map from there
            AudioCacheService.putCache(fileName, AudioCacheMap.read(this, fileName));
            action = "com.evvolix.musica.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.evvolix.musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.evvolix.musica.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.evvolix.musica.extra.FILENAME", fileName);
        result.putExtra("com.evvolix.musica.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.evvolix.musica.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
