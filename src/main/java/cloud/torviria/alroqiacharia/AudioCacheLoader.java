/*
 * Loads a saved cache map from the app's private files on a worker thread, registers it with
 * AudioCacheService under its file name, and reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast. The broadcast echoes FILENAME and MERGE_AND_DELETE, so the receiver can tell which
 * file finished and what it asked for. The service then stops itself for this start.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
        final boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", false);
        new Thread(() -> {
            String result = "cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.LOADED";
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } else {
                AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    cache.load(file);
                    AudioCacheService.registerCache(filename, cache);
                } catch (IOException | RuntimeException e) {
                    // RuntimeException is caught too because a stored status name that is not a
                    // CacheState makes valueOf throw; on any failure nothing is registered.
                    result = "cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.ERROR";
                }
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", filename);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", mergeAndDelete);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            // stopSelf(startId) stops the service only if no later start request has arrived
            // meanwhile.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
