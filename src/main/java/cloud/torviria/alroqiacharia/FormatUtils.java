package cloud.torviria.alroqiacharia;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as the player shows them and byte counts as the download status shows them.
 */
public class FormatUtils {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatTime(long millis) {
        // Negative times show as 0:00. 3,725,000 ms is 3725 s, which is 1 h, 2 min and 5 s, shown
        // as "1:02:05".
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatDuration(int seconds) {
        // Multiplied as long, so durations above about 24.8 days (the int limit in milliseconds)
        // don't overflow.
        return formatTime(seconds * 1000L);
    }

    public static String formatDownloadProgress(Context context, long bytes, long total, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, total));
    }

    public static String formatDownloadedBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Byte counts in kilobytes, so that a progress bar's int range holds them.
     */
    public static int scaleProgress(long bytes) {
        // Truncates, so under 1024 bytes gives 0; 1 GiB gives 1,048,576.
        return (int) (bytes / 1024);
    }
}
