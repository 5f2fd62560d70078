/*
 * On a worker thread, writes one finished download into a cache file. The map registered under
 * AUDIO_CACHE_FILENAME is used when there is one; otherwise a fresh map is built from that file,
 * or left empty when the file does not exist. The record for KEY gets the downloaded file's name
 * and is marked kept and DOWNLOADED, and the map is saved back to the file. A local broadcast then
 * reports SAVED, CANCELLED for any other action, or ERROR, and passes KEY, PATH and the autoplay
 * extras on to its receiver.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: KEY is marked
 * downloaded, with the file at PATH, in AUDIO_CACHE_FILENAME.
 */
public class AudioCacheUpdater extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        new Thread(() -> {
            String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.KEY");
            String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.PATH");
            String result = "cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.SAVED";
            if (!"cloud.torviria.alroqiacharia.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                result = "cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                AudioCacheMap cache = AudioCacheService.findCache(filename);
                File file = getFileStreamPath(filename);
                try {
                    // Using the registered map means its in-memory records match what is saved,
                    // and its status listener, if set, hears of the change.
                    if (cache == null) {
                        cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                        if (file.exists()) cache.load(file);
                    }
                    cache.setFileName(key, new File(path).getName());
                    // Marking the record kept stops later insertions from evicting it and deleting
                    // the file.
                    cache.setKeep(key, true);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    cache.save(file);
                } catch (IOException | RuntimeException e) {
                    // RuntimeException covers a missing PATH, since new File(null) throws, and a
                    // stored status name that load cannot parse.
                    result = "cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.ERROR";
                }
            }
            Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.KEY", key);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.PATH", path);
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false));
            broadcast.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT", (android.app.PendingIntent) intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT"));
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
