/*
 * Saves the cache map registered with AudioCacheService under FILENAME to the app's private file
 * of the same name. It runs on a worker thread while the service is in the foreground. It reports
 * SAVED, CANCELLED when no map is registered under that name, or ERROR when writing fails, as a
 * local broadcast carrying FILENAME.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground status is taken at once, before the worker starts, and is dropped with its
        // notification once the result has been broadcast.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        final String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
        new Thread(() -> {
            String result = "cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.SAVED";
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                result = "cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.CANCELLED";
            } else {
                try {
                    // Only IOException is caught here; save holds the map's lock, so it waits for
                    // any change already in progress.
                    cache.save(getFileStreamPath(filename));
                } catch (IOException e) {
                    result = "cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.ERROR";
                }
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
            stopForeground(true);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
