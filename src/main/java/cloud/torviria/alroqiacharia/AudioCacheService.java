/*
 * Runs as an Android service that keeps a map of cached audio entries for one active cache file,
 * starts downloads into that cache, and has helper services save and load cache files, reporting
 * outcomes through in-process local broadcasts. Callers reach it through a binder or through start
 * intents; both end in the same methods, which forward queries to the current map. Saves and loads
 * hand maps over through the static cacheMaps registry keyed by file name. Their results come back
 * to inner receivers, which clear the savingFilename and loadingFilename slots. A started download
 * raises foregroundCount and its end event lowers it; at zero the service saves pending changes
 * and leaves the foreground.
 */
package cloud.torviria.alroqiacharia;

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
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheManager query is forwarded to the current map in cache. While cache is null, as
 * it is after onDestroy, each query returns a fixed fallback: -1, NONE, an empty string, false or
 * CacheItem.empty().
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Capacity passed to each AudioCacheMap this service creates, through defaultCacheSize().
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Registry of maps by cache file name. It is static, so it outlives a service instance and
     * other classes can reach it by name; it stays null until the first registerCache call creates
     * it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that entered the foreground and have not yet ended. End paths lower it
     * when the key was active or pending and clamp it at 0. On reaching 0 they save changes and
     * call stopForeground(true), which also removes the notification.
     */
    private int foregroundCount;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the cache file whose save is running, or "" once onCreate or a saver outcome has
     * cleared it. startSaver drops a second start for the same name, and AudioCacheSaverReceiver
     * ignores outcomes for any other name.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or "" when no load is tracked. startLoader uses it to
     * skip a repeated start for the same name.
     */
    private String loadingFilename;
    /**
     * Active cache file name. "" means nothing has been activated yet, which activate treats as
     * the first activation and resolves with a merge.
     */
    private String currentFilename = "";
    /**
     * Name of a load to start once the running save ends. Each saver outcome starts it and resets
     * it to "", and startLoader resets it when it loads that name directly.
     */
    private String queuedFilename = "";
    /**
     * Start time of the last save confirmed by SAVED. Example: a change at 1000, a save started at
     * 1200 and another change at 1300 leave lastSaveTime at 1200 after SAVED, so 1300 > 1200 still
     * counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * Stamped just before the saver is started, and copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Stamped by statusCallback and by both LOADED paths, then compared with lastSaveTime in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Keys of downloads whose end should lower foregroundCount. The set is reset to null whenever
     * its last key is removed, so every check tests for null first.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * External listener that statusCallback calls after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener statusListener;

    /**
     * Raises the count before entering the foreground. Every call uses the same notification id,
     * so concurrent downloads share one notification while the count tracks how many are running.
     */
    private void startDownloadForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance, saves at once, but only if there are unsaved changes. Otherwise it
     * starts the service with SAVE_CACHE and ONLY_IF_CHANGED but no file name, so onStartCommand
     * falls back to that instance's currentFilename.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) service.saveIfChanged();
        else {
            Intent intent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.SAVE_CACHE");
            intent.setClass(context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.alroqiacharia.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for the name instead of
     * storing null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (audioCache != null) cacheMaps.put(filename, audioCache);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handed to each map the service creates or adopts. It turns the map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = (key, filepath, deleted) -> {
        if (deleted) broadcastDeleted(key, filepath);
        else broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
    };
    /**
     * Map in use before any file is activated. onCreate attaches statusCallback to it, and the
     * first activate may pass it to merge on the selected file's map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Stamps lastChangeTime first, so any change reported through this callback makes
     * hasUnsavedChanges true. It then broadcasts STATUS_CHANGE and calls the external listener.
     */
    private AudioCacheManager.StatusListener statusCallback = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    };

    /**
     * Records, under "notfound_" plus the name in this service's private preferences, that the
     * file must not be loaded for merging again; mergeAndDelete reads the same key. apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver intent carries only the file name, so the map is first registered under that name,
     * where findCache can reach it. A second call for a name already being saved does nothing.
     * Because the saver is started with startForegroundService, on Android O and later that
     * service has to call startForeground soon after it starts.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCache(filename, audioCache);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * With no map registered under the name, a fresh empty map is registered and the loader is
     * started; the LOADED handler later calls this again with merge set. With a map registered,
     * that map is rewired to this service's callbacks, since it may have been built elsewhere.
     * When merge is requested and it is a different object, merge is called on it with the current
     * map. Either way the name becomes current.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap audioCache = AudioCacheService.findCache(filename);
        if (audioCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusCallback;
            AudioCacheService.registerCache(filename, cache);
            startLoader(filename);
        } else {
            audioCache.deleteCallback = deleteCallback;
            audioCache.statusListener = statusCallback;
            if (merge && cache != null && audioCache != cache) audioCache.merge(cache);
            cache = audioCache;
        }
        currentFilename = filename;
    }

    /**
     * Changes count as unsaved only while the last status change is newer than the start of the
     * last completed save. lastSaveTime is set only on the saver's SAVED broadcast, so a cancelled
     * or failed save leaves the changes marked unsaved.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // startSaver ignores an empty name, so changes made before the first activate are not
            // saved here.
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The comparison is strict: equal timestamps, including the initial 0 and 0, count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The builder is created once and reused, so every caller changes the same builder. Callers
     * therefore set the content text each time, because an earlier text would otherwise stay. It
     * posts on the "audio_cache" channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder buildProgressNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under the given name, so callers must pass the name the current map
     * belongs to.
     */
    private void startSaveFor(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Creates the set on first use, since it is reset to null whenever it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    @Override
    public final int getProgress(String key) {
        int result = -1;
        if (cache != null) result = cache.getProgress(key);
        return result;
    }

    public final void setProgress(String key, int progress) {
        if (cache != null) cache.setProgress(key, progress);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.CacheState status) {
        if (cache != null) cache.setProgressAndStatus(key, progress, status);
    }

    /**
     * Same as startDownloadWithOptions without overwrite or an autoplay intent.
     */
    public final boolean startDownload(String uri, boolean autoPlay) {
        return startDownloadWithOptions(uri, false, autoPlay, null);
    }

    /**
     * Returns true in three cases. If the key is already pending, nothing else happens. If a
     * cached file still exists on disk, the status becomes READY and ALREADY_IN_CACHE is
     * broadcast. Otherwise a download is started. It returns false with no map, an empty URI or no
     * network. A started download goes QUEUED, enters the foreground, gets a new file name in the
     * cache directory and is handed to FileDownloader.
     */
    public final boolean startDownloadWithOptions(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPendingDownload(uri)) return true;
        boolean ok = false;
        if (cache != null && uri != null && uri.length() > 0) {
            boolean foundInCache = false;
            // With overwrite set, the lookup is skipped and the key is downloaded again under a
            // newly generated name.
            if (!overwrite && cache.isCached(uri)) {
                String cachedPath = cache.getFilePath(uri);
                // An entry whose file has gone missing falls through to a new download.
                foundInCache = new File(cachedPath).exists();
                if (foundInCache) {
                    cache.setStatus(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, cachedPath);
                }
            }
            if (foundInCache) {
                ok = true;
            } else if (ConnectivityChecker.isNetworkAvailable()) {

                // Foreground is entered only for a download that is started, so that its
                // completion broadcast brings the count back down.
                startDownloadForeground(buildProgressNotification()
                        .setContentText("")
                        .build());

                // QUEUED is set before the downloader starts, so cancelDownload, which acts only
                // on QUEUED or DOWNLOADING, can already reach the key.
                cache.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The directory is created before the target path is handed over. mkdirs returns
                // false when the directory already exists, and that result is not used.
                File filepath = new File(cache.getCacheDirectory());
                filepath.mkdirs();

                // The generated name is stored on the entry first, so getFilePath below returns
                // the path built from it.
                String toPath = cache.generateFileName(uri);
                cache.setFileName(uri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", uri);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("cloud.torviria.alroqiacharia.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", autoPlay);
                // FileDownloaderReceiver compares this extra on the downloader's broadcasts with
                // currentFilename, to tell whether the download still belongs to the active file.
                intent.putExtra("cloud.torviria.alroqiacharia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) intent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.OVERWRITE", false);

                // Together with the audio Accept header, this marks an HTML response as
                // unacceptable to the downloader.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("cloud.torviria.alroqiacharia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(intent);

                // Recorded after the start, so a repeat call returns true early and the end
                // broadcast for this key lowers foregroundCount.
                addPendingDownload(uri);
                ok = true;
            }
        }
        return ok;
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        CacheItem.CacheState result = CacheItem.CacheState.NONE;
        if (cache != null) result = cache.getStatus(key);
        return result;
    }

    public final String getCacheDirectory() {
        String result = "";
        if (cache != null) result = cache.getCacheDirectory();
        return result;
    }

    public final void setKeep(String key, boolean keep) {
        if (cache != null) cache.setKeep(key, keep);
    }

    /**
     * Skips names marked not found and the active name. Otherwise it starts the loader with
     * MERGE_AND_DELETE, and the loader receiver folds the result into the current map and removes
     * the file. This load does not touch loadingFilename, so it can run beside a normal load.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", filename);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * The same name does nothing. With an active name, its map is registered and saved under that
     * name, and the new name is selected without merge. With no active name yet, the new name is
     * selected with merge, so merge is called on a map already registered for it with the initial
     * map. If cache is null, as after onDestroy, the name is selected without merge.
     */
    public final void activate(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) return;
                else if (currentFilename != null && currentFilename.length() > 0) {
                    AudioCacheService.registerCache(currentFilename, cache);
                    startSaveFor(currentFilename);
                } else {
                    selectCache(filename, true);
                    return;
                }
            }
            selectCache(filename, false);
        }
    }

    /**
     * False for a null key and while the set is null.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Only asks FileDownloader to cancel a QUEUED or DOWNLOADING key and changes no state itself.
     * The CANCELLED broadcast handler sets the status and lowers foregroundCount.
     */
    public final void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cache.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("cloud.torviria.alroqiacharia.FileDownloader.action.CANCEL");
                intent.setClass(getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", key);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("cloud.torviria.alroqiacharia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as the entry exists, before the file is deleted. The outcome arrives
     * later through the DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(String filename) {
        boolean result = false;
        if (cache != null && filename != null && filename.length() > 0
                && cache.isCached(filename)) {
            result = true;
            String path = cache.getFilePath(filename);
            // An entry with an empty path still returns true, but nothing is changed or broadcast.
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The callback clears keep and sets READY only after a successful delete; a
                    // failure leaves the entry as it was and broadcasts ERROR.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onFinished(boolean deleted) {
                            if (deleted) {
                                cache.setKeep(filename, false);
                                cache.setStatus(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    //noinspection unchecked
                    task.execute(path);
                } else {
                    // The file is already gone, so the entry is reset the same way at once, with
                    // no DELETED broadcast.
                    cache.setKeep(filename, false);
                    cache.setStatus(filename, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }

    /**
     * Error without a message and with an empty FILE, sent when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE", message);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String file) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * DELETED carries the same FROM_URI and TO_PATH pair as the download broadcasts: the cache key
     * and the file path.
     */
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", from);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", from);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", from);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", from);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TO_PATH", to);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, which CacheState.valueOf turns back into the constant.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.STATUS", status.name());
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips a name that is already being loaded; the loader's outcomes for that name clear
     * loadingFilename again. Clearing queuedFilename stops a later saver outcome from starting the
     * same load a second time.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.alroqiacharia.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) queuedFilename = "";
            }
        }
    }

    public final CacheItem getItem(String filename) {
        CacheItem result;
        if (cache != null) result = cache.getItem(filename);
        else result = CacheItem.empty();
        return result;
    }

    public final boolean isCached(String filename) {
        boolean result = false;
        if (cache != null) result = cache.isCached(filename);
        return result;
    }

    /**
     * Same check as isCached.
     */
    public final boolean hasEntry(String key) {
        boolean result = false;
        if (cache != null) result = cache.isCached(key);
        return result;
    }

    public final boolean contains(String key) {
        boolean result = false;
        if (cache != null) result = cache.contains(key);
        return result;
    }

    public final String getFilePath(String filename) {
        String result = "";
        if (cache != null) result = cache.getFilePath(filename);
        return result;
    }

    public final String getFileName(String filename) {
        String result = "";
        if (cache != null) result = cache.getFileName(filename);
        return result;
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) cache.setStatus(key, status);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // Creates the notification channel, makes sure a usable map exists, and registers one
        // receiver each for downloader, saver, loader and updater broadcasts. Each null check
        // keeps a receiver from being registered twice.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        //noinspection ConstantConditions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later, the "audio_cache" channel must exist before the progress
            // notifications can be shown. It has low importance, is hidden on the lock screen, and
            // shows no badge, lights or vibration.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A null map or the static EMPTY instance is replaced, so statusCallback is attached to a
        // map owned by this service rather than to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // Each filter lists the actions its receiver handles plus CATEGORY_DEFAULT.
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no outcome handler runs against this instance during
        // teardown. The save runs while cache is still set, because startSaver registers the map
        // under currentFilename, where the saver can still find it once cache is cleared. The
        // callbacks are then removed from that map, which stays in the static registry, so it no
        // longer calls back into this destroyed instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no name is given,
        // DOWNLOAD passes its extras to startDownloadWithOptions, and DELETE takes the key from
        // FROM_URI. START_NOT_STICKY means the system does not restart the service on its own
        // after killing it.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.ONLY_IF_CHANGED", false);
            // Example: a fresh instance started by requestSave has lastChangeTime and lastSaveTime
            // both at 0, so ONLY_IF_CHANGED saves nothing. Without that extra, startSaveFor is
            // called regardless of changes.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                startSaveFor(filename);
            }
        } else if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.SET_ITEM")) {
            // do nothing
        } else if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT");
            startDownloadWithOptions(from_uri, overwrite, autoplay, autoPlayIntent);
        } else if (action.equals("cloud.torviria.alroqiacharia.AudioCache.action.DELETE")) {
            String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
            deleteCachedFile(filename);
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles downloader broadcasts. A broadcast counts as active when its cache file name matches
     * currentFilename; broadcasts for other files still update the current map when that map holds
     * the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.AUDIO_CACHE_FILENAME");
            boolean active = (filename != null && filename.equals(currentFilename));
            if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                // Adding the key here also covers downloads this instance did not start, so their
                // end broadcast is handled like one of its own.
                if (key != null && key.length() > 0 && (active || cache.isCached(key))) {
                    String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            // On completion the entry is kept and marked DOWNLOADED, and the autoplay intent is
            // sent if one was asked for. The key then leaves pendingDownloads and DOWNLOADED is
            // broadcast.
            if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (active || cache.isCached(key)) {
                        String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.TO_PATH");

                        cache.setKeep(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent only skips autoplay; the
                                    // completion is still recorded.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Computed before the key is removed below; after the removal,
                        // isPendingDownload would return false for this key.
                        boolean decrement = (active || isPendingDownload(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (decrement) {
                            // Example: two downloads give a count of 2. The first completion
                            // leaves 1; the second reaches 0, saves and leaves the foreground. A
                            // count below 0 is clamped back to 0.
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to another cache file, so AudioCacheUpdater is started
                    // with the original extras plus the file name, key and path. Its SAVED,
                    // CANCELLED or ERROR outcome then lowers foregroundCount if the key is still
                    // pending. A key that the current map also holds takes both branches.
                    if (!active) {
                        String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("cloud.torviria.alroqiacharia.AudioCacheUpdater.action.SET_DOWNLOADED");
                            serviceIntent.setClass(getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) serviceIntent.putExtras(intent.getExtras());
                            serviceIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("cloud.torviria.alroqiacharia.extra.KEY", key);
                            serviceIntent.putExtra("cloud.torviria.alroqiacharia.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Progress only updates the notification. The content text is the last path segment
            // after '/' or else after a backslash: for example "/files/a.mp3" gives "a.mp3", and a
            // path with neither separator is used whole.
            if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                if (key != null && key.length() > 0 && (active || cache.isCached(key))) {
                    long bytesRead = intent.getLongExtra("cloud.torviria.alroqiacharia.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("cloud.torviria.alroqiacharia.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        int k = path.lastIndexOf('/');
                        if (k < 0) k = path.lastIndexOf('\\');
                        name = k >= 0 ? path.substring(k + 1) : path;
                    }
                    Notification notification = buildProgressNotification()
                            .setContentText(name)
                            .setProgress((int) totalBytes, (int) bytesRead, false)
                            .build();
                    // Posting under the foreground notification's id replaces that notification
                    // instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                // A download still pending here ends here, as an error does below, even after the
                // cache file it was started for is no longer the active one.
                if (key != null && key.length() > 0 && (active || cache.isCached(key) || isPendingDownload(key))) {
                    // The status changes only when the broadcast is active or the current map
                    // holds the key; a pending key of another file just gives up its share of the
                    // foreground count.
                    if (active || cache.isCached(key)) cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    boolean decrement = (active || isPendingDownload(key));
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                if (key != null && key.length() > 0 && (active || cache.isCached(key) || isPendingDownload(key))) {
                    if (active || cache.isCached(key)) cache.setStatus(key, CacheItem.CacheState.ERROR);
                    // The downloader's own message is forwarded when present; otherwise a generic
                    // ERROR without a message is sent.
                    String errorMessage = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(key, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean decrement = (active || isPendingDownload(key));
                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on outcomes for the save in progress. Each outcome frees savingFilename for the
     * next save and starts a load queued behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A change made while the saver was writing is newer than this and stays unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // CANCELLED is forwarded with the file name, while ERROR below becomes a
                    // generic error without it.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes. Those flagged MERGE_AND_DELETE come from mergeAndDelete; the others
     * come from startLoader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", false);
                    // Example: with "b" active, mergeAndDelete("a") ends here. merge is called on
                    // the loaded map of "a" with the current map, and that map becomes current and
                    // is registered under "b". The file "a" in the app's private files directory
                    // is deleted, "a" is marked not found and dropped from the registry, and
                    // lastChangeTime is stamped so the next save writes the result under "b".
                    if (mergeAndDelete) {
                        // Skipped if the loaded file has become the active one in the meantime.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap audioCache = AudioCacheService.findCache(filename);
                            if (audioCache != null) {
                                audioCache.deleteCallback = deleteCallback;
                                audioCache.statusListener = statusCallback;
                                if (audioCache != cache && cache != null) {
                                    audioCache.merge(cache);
                                }
                                cache = audioCache;
                                AudioCacheService.registerCache(currentFilename, cache);
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete outcome is not used; marking the name not found
                                    // below keeps it from being loaded again either way.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onFinished(boolean deleted) {
                                            // ignore
                                        }
                                    });
                                    //noinspection unchecked
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load for a file that is no longer active is ignored. Otherwise
                        // selectCache adopts the map registered for the name and calls merge on it
                        // with the current map, and the stamp makes the result count as unsaved.
                        if (filename.equals(currentFilename)) {
                            selectCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            // For a merge load, a missing file is marked so mergeAndDelete stops asking for it.
            // For a normal load, it is reported as an error only when it concerns the load in
            // progress.
            if ("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without marking the name, so a later
                // mergeAndDelete tries that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater runs started for downloads that belong to inactive
     * cache files; only keys that are still pending lower foregroundCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only the pending branch also
                    // lowers the count, saving and leaving the foreground when it reaches 0.
                    boolean decrement = (isPendingDownload(key));

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled or failed update only gives up the key's share of the foreground
                    // count; nothing is broadcast.
                    boolean decrement = (isPendingDownload(key));

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("cloud.torviria.alroqiacharia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean decrement = (isPendingDownload(key));

                    if (decrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
