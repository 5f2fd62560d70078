/*
 * Extracts the tags of one bundled audio file with MediaMetadataRetriever and passes the resulting
 * array, or null on any failure, to the callback through deliver.
 */
package cloud.torviria.alroqiacharia;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an audio file bundled with the app.
 */
public class AssetMetadataTask extends LoaderTask<AssetFileDescriptor, String[]> {
    private final Callback callback;

    public AssetMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and it is closed on the way out; an empty argument
        // array throws inside the resource clause, which the catch turns into null.
        try (AssetFileDescriptor fd = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(callback, tags);
    }
}
