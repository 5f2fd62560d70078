/*
 * Checks the app's rules without the services: AudioCacheMap's capacity, eviction, status events
 * and merging; Playlist's next and previous under each repeat mode; parsing of feed dates,
 * durations and stream status lines; and how an AudioItem's address and type decide how it plays.
 * The playlist helper builds a list whose tracks carry their index in their address, with the
 * given repeat mode.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * No context is passed to the builder, and the id is fixed.
     */
    private static Playlist playlist(int tracks, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null);
        builder.id = "list";
        builder.items = new ArrayList<>();
        for (int i = 0; i < tracks; i++) {
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = "http://localhost/" + i + ".mp3";
            builder.items.add(item.build());
        }
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    @Test
    public void theCacheDropsItsEldestUnkeptRecordAndItsFilePastItsCapacity() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The removal listener records each evicted key and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, gone) -> deleted.add(key + (gone ? " deleted" : " kept")));
        map.setFileName("a", map.generateFileName("http://localhost/a.mp3"));
        // Because a is kept, adding c evicts b, the eldest unkept record, even though a is older.
        map.setKeep("a", true);
        map.setFileName("b", "b.mp3");
        new File(map.getCacheDirectory()).mkdirs();
        File fileOfB = new File(map.getFilePath("b"));
        assertTrue(fileOfB.createNewFile());
        assertTrue(map.isCached("a") && map.contains("b") && !map.isCached("b"));

        // The third record goes past the capacity. b is removed, its file is deleted, and the
        // listener hears of it once.
        map.setProgress("c", 10);
        assertFalse(map.contains("b"));
        assertFalse(fileOfB.exists());
        assertEquals(List.of("b deleted"), deleted);
        assertTrue(map.contains("a") && map.contains("c"));
        assertTrue(map.getFilePath("a").endsWith(".mp3"));
        // c has progress but no file name, so its path comes back empty.
        assertEquals("", map.getFilePath("c"));
    }

    @Test
    public void theCacheTellsOnlyOfChangedStatesAndAMergeKeepsItsOwnRecords() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        // The second QUEUED is no change and isn't reported. setProgressAndStatus reports only the
        // move to PLAYING.
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setStatus("a", CacheItem.CacheState.QUEUED);
        map.setProgressAndStatus("a", 500, CacheItem.CacheState.PLAYING);
        assertEquals(List.of("a QUEUED", "a PLAYING"), changes);

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("a", 9);
        other.setProgress("b", 7);
        // The merge adds b from other but keeps this map's own 500 for a instead of other's 9.
        map.merge(other);
        assertEquals(500, map.getProgress("a"));
        assertEquals(7, map.getProgress("b"));
        // An unknown key gives NONE and progress -1 rather than failing.
        assertSame(CacheItem.CacheState.NONE, map.getStatus("unknown"));
        assertEquals(-1, map.getProgress("unknown"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat off, next from the last index returns -1 and leaves the index at 2; previous
        // from 0 stays at 0.
        assertEquals(-1, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(0, off.previous());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // Repeat all wraps both ways: previous from 0 gives 2, then next from 2 gives 0.
        assertEquals(2, all.previous());
        assertEquals(0, all.next(Playlist.AdvanceReason.MANUAL));

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Repeat one still moves on for a manual next (1 to 2), but when the track ends it returns
        // the same index (2 stays 2).
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, one.next(Playlist.AdvanceReason.TRACK_ENDED));

        assertNull(off.getItem(3));
        // An index past the end, 7 of 3 tracks, leaves the current index at -1.
        off.setCurrentIndex(7);
        assertEquals(-1, off.getCurrentIndex());
    }

    @Test
    public void feedDatesDurationsAndStatusLinesAreReadOrRefused() {
        // A numeric offset and the GMT zone name give the same instant. Text that isn't a date
        // gives null rather than throwing.
        assertEquals(1_765_476_000_000L, DateParser.parse("Thu, 11 Dec 2025 18:00:00 +0000").getTime());
        assertEquals(1_765_476_000_000L, DateParser.parse("Thu, 11 Dec 2025 18:00:00 GMT").getTime());
        assertNull(DateParser.parse("next Tuesday"));

        // h:mm:ss is read as seconds (1·3600 + 2·60 + 3 = 3723), and a bare number is taken as
        // seconds. formatTime takes milliseconds and shows hours only when there are some.
        assertEquals(3723, Podcast26490_PlaylistManager.parseDuration("1:02:03"));
        assertEquals(95, Podcast26490_PlaylistManager.parseDuration("95"));
        assertEquals("1:02:05", FormatUtils.formatTime(3_725_000));
        assertEquals("1:05", FormatUtils.formatTime(65_000));

        // A status line of only three fields gives the shared empty status. In a longer one, all
        // text after the sixth comma is the song title, commas included.
        assertSame(StreamStatus.empty(), StreamStatus.parse("12,1,30"));
        assertEquals("a, b", StreamStatus.parse("1,0,2,3,4,64,a, b").getSongTitle());
    }

    @Test
    public void anItemsAddressTellsHowItPlays() {
        AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
        item.uri = "http://localhost/live";
        item.type = AudioItem.AudioType.LIVE_STREAM;
        AudioItem stream = item.build();
        // A live stream's address is remote only and not downloadable. A relative path counts as a
        // local asset, not remote and not downloadable, and the empty item is a placeholder.
        assertTrue(stream.isRemote() && stream.isRemoteOnly() && !stream.isDownloadable());
        item.uri = "jingles/intro.mp3";
        item.type = AudioItem.AudioType.AUDIO_FILE;
        AudioItem asset = item.build();
        assertTrue(asset.isAsset() && asset.isLocal() && !asset.isRemote() && !asset.isDownloadable());
        assertTrue(AudioItem.empty().isPlaceholder() && !AudioItem.empty().isAsset());
    }
}
