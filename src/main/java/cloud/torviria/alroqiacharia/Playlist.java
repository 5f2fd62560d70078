package cloud.torviria.alroqiacharia;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one screen, with the current track and the repeat mode that chooses what plays
 * next.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { MANUAL }

    /**
     * MANUAL is a user's next or previous; TRACK_ENDED is the player reaching a track's end, the
     * only case in which ONE_TRACK repeats the same track.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public List<AudioItem> items;
    public PlaylistType type = PlaylistType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String audioFolder = "";
    public String activityClassName = "";
    public String activityClassSuffix = "";
    public long timestamp;
    /**
     * Either -1 for no current track or an index that was valid when it was set.
     */
    private int currentIndex = -1;

    /**
     * Nothing to set up: equals and isSamePlaylist need no initialization.
     */
    public static void ensureInitialized() {
    }

    /**
     * True when the track types name a feed, which the playlist manager expands into episodes.
     */
    public static boolean isExpandable(Context context) {
        // Looks for the PODCAST_FEED name in the Podcast26490_track_types array resource.
        for (String type : context.getResources().getStringArray(R.array.Podcast26490_track_types)) {
            if (AudioItem.AudioType.PODCAST_FEED.name().equals(type)) return true;
        }
        return false;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? "" : item.uri;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            // The first match wins when a uri appears more than once.
            if (items.get(i).uri.equals(uri)) return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track rather than being clamped.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 never counts as current, not even when no track is selected.
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the track that follows and returns its index, or -1, leaving the current track as
     * it was, when repeat is off and the last track is reached.
     */
    public int next(AdvanceReason reason) {
        int count = size();
        if (count == 0) return -1;
        int index;
        // ONE_TRACK replays only when a track ends by itself; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            index = currentIndex;
        } else if (currentIndex + 1 < count) {
            index = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            // Returns before the assignment, so the last track stays current.
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the track before, wrapping to the last one only when all tracks repeat.
     */
    public int previous() {
        int count = size();
        if (count == 0) return -1;
        // At the first track it stays there unless ALL_TRACKS wraps to the last. From -1 it goes
        // to 0, or to the last track under ALL_TRACKS.
        if (currentIndex > 0) currentIndex--;
        else if (repeatMode == RepeatMode.ALL_TRACKS) currentIndex = count - 1;
        else currentIndex = 0;
        return currentIndex;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity is the id alone. A playlist with a null id matches no playlist, not even
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) return false;
        Playlist other = (Playlist) o;
        // Equal needs the same id, current index and items. hashCode uses only the id, which equal
        // playlists always share.
        return isSamePlaylist(other) && currentIndex == other.currentIndex
                && (items == null ? other.items == null : items.equals(other.items));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public static class PlaylistBuilder {
        public enum BuildStage { STARTED, CANCELLED, FINISHED }

        public String id;
        public PlaylistType type = PlaylistType.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailClassName;
        public BuildStage stage = BuildStage.STARTED;
        public List<AudioItem> items;
        public long timestamp;

        public PlaylistBuilder(Context context) {
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.type = type;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            // The builder's list is used as given, not copied; null becomes an empty list.
            playlist.items = items == null ? new ArrayList<>() : items;
            playlist.timestamp = timestamp;
            if (detailClassName != null) {
                playlist.activityClassName = detailClassName;
                // The part after the last dot: "a.b.DetailActivity" gives "DetailActivity". A name
                // with no dot is kept whole.
                playlist.activityClassSuffix = detailClassName.substring(detailClassName.lastIndexOf('.') + 1);
            }
            return playlist;
        }
    }
}
