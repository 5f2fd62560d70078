/*
 * Fetches the page at "/7.html" on the stream URL's host, strips its markup and parses the
 * remaining text into a StreamStatus, which goes to the callback on the main thread. An I/O or
 * runtime failure is turned into StreamStatus.empty(), so the callback gets an empty status
 * instead of an exception.
 */
package cloud.torviria.alroqiacharia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status page (the server's 7.html) into a StreamStatus; an empty status
 * when it can't be read.
 */
public class MetadataFetchTask extends LoaderTask<String, StreamStatus> {

    public interface Callback {
        void onStatusLoaded(StreamStatus streamStatus);
    }

    private final Callback callback;

    public MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamStatus doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // The whole body is collected before decoding as UTF-8, so multi-byte characters
                // split across reads stay intact; the regex then removes every "<...>" tag.
                return StreamStatus.parse(new String(page.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim());
            }
        } catch (IOException | RuntimeException e) {
            return StreamStatus.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(StreamStatus streamStatus) {
        callback.onStatusLoaded(streamStatus);
    }
}
