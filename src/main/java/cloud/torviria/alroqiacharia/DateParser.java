package cloud.torviria.alroqiacharia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as feeds give them: RFC 822.
 */
public class DateParser {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z"
    };

    /**
     * Null when the text fits none of the formats.
     */
    public static Date parse(String text) {
        if (text == null) return null;
        for (String pattern : PATTERNS) {
            try {
                // A new format each try, since SimpleDateFormat is not thread-safe. Locale.US
                // keeps English day and month names parsing on any device.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // Strict, so an out-of-range day or hour fails and falls through to the next
                // pattern instead of rolling over.
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
