package cloud.torviria.alroqiacharia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background read of a track's information. The metadata tasks read the audio's tags and hand
 * title, artist, album and year to their Callback.
 */
public abstract class LoaderTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Callback {
        void onMetadataLoaded(String title, String artist, String album, String year);
    }

    /**
     * Title, artist, album and year of the retriever's source; the retriever is released.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag, so any entry may be null.
        try {
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } finally {
            try {
                // In finally so the retriever is freed even when a read throws; a failing release
                // is ignored.
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }

    static void deliver(Callback callback, String[] tags) {
        // A failed read is handed on as four nulls, so the callback still runs once.
        if (tags == null) tags = new String[4];
        callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
