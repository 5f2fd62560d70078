package cloud.torviria.alroqiacharia;

/**
 * What the list's adapter reads of the episode cache.
 */
public interface AudioCacheManager {

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    /**
     * Called only when a status actually changes, outside the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
