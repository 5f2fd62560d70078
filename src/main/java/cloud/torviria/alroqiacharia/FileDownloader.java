/*
 * Runs each download request on its own thread and reports through local broadcasts that copy the
 * request's extras, so a receiver can match a broadcast to its request. A start marks the URI as
 * not cancelled in a concurrent map; CANCEL sets the flag, and the copy loop checks it before
 * writing each chunk. Bytes go to a ".part" file beside the target, which is renamed onto the
 * target only after a complete download, and the partial file is deleted once the attempt ends.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a background thread, telling of its progress with
 * local broadcasts that carry the request's extras back. CANCEL stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

    /**
     * Maps a URI to its cancel flag. The worker thread reads the flag while onStartCommand writes
     * it on the main thread, which is why a concurrent map is used.
     */
    private final Map<String, Boolean> cancelled = new ConcurrentHashMap<>();

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String uri = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
        if ("cloud.torviria.alroqiacharia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only URIs already in the map are flagged, so a cancel that arrives before the start
            // or after the end leaves no stale entry.
            if (uri != null && cancelled.containsKey(uri)) cancelled.put(uri, true);
        } else if (uri != null) {
            cancelled.put(uri, false);
            // Each request gets its own thread, so onStartCommand returns at once on the main
            // thread.
            new Thread(() -> download(intent)).start();
        }
        return START_NOT_STICKY;
    }

    private void download(Intent request) {
        String uri = request.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
        File target = new File(request.getStringExtra("cloud.torviria.alroqiacharia.extra.TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        String result = "cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADED";
        String error = null;
        // An existing target is kept unless OVERWRITE is set; in that case no connection is made
        // and DOWNLOADED is sent at once.
        if (!target.exists() || request.getBooleanExtra("cloud.torviria.alroqiacharia.extra.OVERWRITE", false)) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                String accept = request.getStringExtra("cloud.torviria.alroqiacharia.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                String contentType = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra("cloud.torviria.alroqiacharia.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before any parameters is compared, e.g. "text/html;
                // charset=UTF-8" is checked as "text/html".
                if (contentType != null && refused != null && refused.contains(contentType.split(";")[0].trim())) {
                    throw new IOException(getString(R.string.unacceptable_content_type, contentType));
                }
                // This is -1 when the server gives no length, and progress broadcasts clamp it to
                // 0.
                long total = connection.getContentLengthLong();
                send(request, "cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADING", null);
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[16384];
                    long read = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        // The flag is checked before writing, so a chunk read after a cancel is
                        // dropped and the result becomes CANCELLED.
                        if (Boolean.TRUE.equals(cancelled.get(uri))) {
                            result = "cloud.torviria.alroqiacharia.FileDownloader.broadcast.CANCELLED";
                            break;
                        }
                        out.write(buffer, 0, n);
                        read += n;
                        // One PROGRESS broadcast goes out per chunk, up to 16384 bytes each, with
                        // the running total read so far.
                        Intent progress = new Intent();
                        progress.putExtra("cloud.torviria.alroqiacharia.extra.PROGRESS_BYTES", read);
                        progress.putExtra("cloud.torviria.alroqiacharia.extra.TOTAL_BYTES", Math.max(total, 0));
                        send(request, "cloud.torviria.alroqiacharia.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
                // The rename happens only for a complete download; after a cancel it is skipped
                // and the finally block deletes the partial file.
                if (result.equals("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADED") && !partial.renameTo(target)) throw new IOException(target.getPath());
            } catch (IOException | RuntimeException e) {
                // Any failure inside, from a non-200 status to a refused type or a failed rename,
                // ends as ERROR, with the exception's message sent as ERROR_MESSAGE.
                result = "cloud.torviria.alroqiacharia.FileDownloader.broadcast.ERROR";
                error = e.getMessage();
            } finally {
                if (connection != null) connection.disconnect();
                partial.delete();
            }
        }
        // The entry is removed before the final broadcast, so a cancel sent after this is ignored.
        cancelled.remove(uri);
        Intent extras = new Intent();
        if (error != null) extras.putExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE", error);
        send(request, result, extras);
    }

    private void send(Intent request, String action, Intent extras) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras lets receivers tell which download a broadcast is about.
        broadcast.putExtras(request);
        if (extras != null) broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
