package cloud.torviria.alroqiacharia;

/**
 * A live stream's status as its server's status page gives it.
 */
public class StreamStatus {
    /**
     * One instance shared by every caller of empty() and by parse for a short line.
     */
    private static final StreamStatus EMPTY = new StreamStatus();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static StreamStatus empty() {
        return EMPTY;
    }

    /**
     * The Shoutcast status line: current listeners, status, peak, max, unique, bitrate, song title.
     */
    static StreamStatus parse(String line) {
        // The limit of 7 keeps commas in the song title: "3,1,5,100,4,128,A, B" gives the title
        // "A, B".
        String[] fields = line.split(",", 7);
        // Fewer than seven fields give the empty status; a field that is not a number throws
        // NumberFormatException.
        if (fields.length < 7) return EMPTY;
        StreamStatus result = new StreamStatus();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.status = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
