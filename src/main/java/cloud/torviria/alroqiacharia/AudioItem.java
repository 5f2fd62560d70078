/*
 * Immutable description of one playable item, built through AudioItemBuilder. Its uri decides
 * where it plays from. http or https is remote, file: or an absolute path is a local file, and an
 * empty uri is a placeholder. Any other uri without a scheme separator is an asset. Identity for
 * playback is the uri alone, while equals also compares title and type.
 */
package cloud.torviria.alroqiacharia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or episode of a playlist. It travels in Bundles and Intents as a Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are those of the track types array; a feed entry expands into its episodes.
     */
    public enum AudioType {
        AUDIO_FILE,
        PODCAST_EPISODE,
        PODCAST_FEED,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared placeholder returned by empty(): uri and title are empty strings and the type is
     * AUDIO_FILE.
     */
    private static final AudioItem EMPTY = new AudioItemBuilder().build();

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String date;
    public final AudioType type;
    public final int durationSeconds;

    AudioItem(AudioItemBuilder builder) {
        // Only uri and title are turned from null into empty strings, and type defaults to
        // AUDIO_FILE; the other text fields may stay null.
        uri = builder.uri == null ? "" : builder.uri;
        title = builder.title == null ? "" : builder.title;
        description = builder.description;
        album = builder.album;
        artist = builder.artist;
        date = builder.date;
        type = builder.type == null ? AudioType.AUDIO_FILE : builder.type;
        durationSeconds = builder.durationSeconds;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    public boolean isLocalFile() {
        return uri.startsWith("file:") || uri.startsWith("/");
    }

    /**
     * A relative path names a file bundled with the app under the playlist's audio folder.
     */
    public boolean isAsset() {
        return !isPlaceholder() && !isRemote() && !isLocalFile() && !uri.contains("://");
    }

    public boolean isLocal() {
        return isLocalFile() || isAsset();
    }

    public boolean isPlaceholder() {
        return uri.isEmpty();
    }

    /**
     * A live stream has no end, so it can only be played from its address, never downloaded.
     */
    public boolean isRemoteOnly() {
        return type.isLiveStream();
    }

    public boolean isDownloadable() {
        return isRemote() && !isRemoteOnly();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    /**
     * False when a is null, and also false when b is null, since isSameAs checks its argument.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return uri.equals(other.uri) && title.equals(other.title) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone stays consistent with equals, because equal items always have
        // equal uris.
        return uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in this order and CREATOR reads them back in the same order;
        // changing one side alone corrupts every later field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        out.writeString(type.name());
        out.writeInt(durationSeconds);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItemBuilder builder = new AudioItemBuilder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.album = in.readString();
            builder.artist = in.readString();
            builder.date = in.readString();
            // valueOf throws for a type name that is not in the enum; a null uri or title read
            // back becomes an empty string again in the constructor.
            builder.type = AudioType.valueOf(in.readString());
            builder.durationSeconds = in.readInt();
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String date;
        public AudioType type;
        public int durationSeconds;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
