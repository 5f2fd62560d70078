/*
 * Reads an audio file's tags on the task's background thread through MediaMetadataRetriever, then
 * hands the tags to the callback on completion.
 */
package cloud.torviria.alroqiacharia;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a remote address.
 */
public class RemoteMetadataTask extends LoaderTask<String, String[]> {
    private final Callback callback;

    public RemoteMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only the first address is read, with an empty header map.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }
}
