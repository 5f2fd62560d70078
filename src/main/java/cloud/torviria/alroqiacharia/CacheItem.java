/*
 * Pairs a mutable per-episode record with an enum of cache and playback states; each state holds
 * the string resource that getLabel looks up through a Context.
 */
package cloud.torviria.alroqiacharia;

import android.content.Context;

/**
 * One record of the episode cache: its state, the saved position, and the downloaded file.
 */
public class CacheItem {

    public enum CacheState {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        /**
         * String resource id that getLabel resolves against the Context it is given, so the label
         * comes from that context's current resources.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    /**
     * empty() returns this same instance every time rather than a new record.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean keep;
    public CacheState status = CacheState.NONE;
    public String fileName = "";
    public int progress = -1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
