/*
 * Tests downloading in DOWNLOAD play mode with the list's three episodes. The tests download from
 * either screen through play or context entries, and they cancel and delete from either screen.
 * They also cover refusing an HTML response, keeping the cache across a restart, and downloads
 * whose cache file stops being active during the download. Each test drives the screens or
 * AudioCacheService directly. It then polls with services.runUntil until the cache state, the
 * files on disk or the shown status texts reach the expected value.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class DownloadsTest extends AppTest {
    private ActivityController<Podcast26490> listController;
    private Podcast26490 list;
    private AudioCacheService cache;

    @Before
    public void setUp() {
        // commit writes synchronously, so the list sees DOWNLOAD as soon as it opens;
        // PodcastPreferences.getPlayMode reads this key and maps the string to PlayMode.DOWNLOAD.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("play_mode", "DOWNLOAD").commit();
        // The same cache service instance the screens use, so tests can query it and call it
        // directly.
        cache = services.service(AudioCacheService.class);
    }

    private void start() {
        listController = services.openList(3);
        list = listController.get();
    }

    private static MenuItem episodeContextItem(Podcast26490_Episode episode, int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(episode);
        // Builds the episode screen's context menu as a long press on its play button would.
        episode.onCreateContextMenu(menu, episode.findViewById(R.id.play), null);
        // Fails with the entry id when the menu lacks it.
        if (menu.findItem(id) == null) throw new AssertionError("no context entry " + id);
        return menu.findItem(id);
    }

    private static String status(Podcast26490_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private List<String> recordStatus(Podcast26490_Episode episode) {
        List<String> shown = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // Keeps every text the status view ever shows, so passing states such as download
            // progress can be checked after the download has ended.
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return shown;
    }

    @Test
    public void playInDownloadModeDownloadsTheEpisodeAndThenPlaysItFromTheFile() {
        start();
        Podcast26490_Episode episode = openEpisode(list, 0);
        List<String> shown = recordStatus(episode);
        episode.findViewById(R.id.play).performClick();
        String uri = ServiceHost.episodeUri(0);
        // Waits for both the cache and the screen, since the status text updates apart from the
        // cache.
        services.runUntil("downloaded", () -> cache.isCached(uri) && "Downloaded".equals(status(episode)));

        // The assertion message lists all recorded texts when the progress line is absent.
        assertTrue(shown.toString(), shown.contains("Downloading 16 kB of 40 kB"));
        assertEquals(39, ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.getPath().startsWith(cache.getCacheDirectory()));
        // The whole 40,000-byte file was saved, shown above as 40 kB.
        assertEquals(40_000, file.length());
        assertTrue(cache.startDownload(uri, false));
        // Starting a download of a file already cached returns true and must leave the service out
        // of the foreground.
        assertTrue("a file already cached leaves no download notification", shadowOf(cache).isForegroundStopped());
        // The list row gets the Downloaded status on its own, after the episode screen does.
        services.runUntil("the row's status", () -> "Downloaded".equals(rowText(list, 0, R.id.status_text)));

        episode.findViewById(R.id.play).performClick();
        AudioService player = services.service(AudioService.class);
        services.runUntil("playing", () -> player.isPlaying());
        // The second play, with the file cached, plays locally rather than streaming.
        assertTrue(player.isLocalPlayback());
    }

    @Test
    public void theDownloadEntriesOfBothScreensDownloadTheEpisode() {
        start();
        // Selects the list's entry of group 12 for track 1, the second episode; the same group is
        // used on the episode screen below for episode 0.
        list.onContextItemSelected(listContextItem(list, 1, 12));
        services.runUntil("downloaded", () -> cache.isCached(ServiceHost.episodeUri(1)));
        Podcast26490_Episode episode = openEpisode(list, 0);
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        episode.onContextItemSelected(episodeContextItem(episode, 12));
        services.runUntil("downloaded", () -> cache.isCached(ServiceHost.episodeUri(0)));
    }

    @Test
    public void cancelStopsARunningDownloadFromEitherScreen() throws Exception {
        start();
        // Replaces the first two episodes with 100,000,000-byte files so each download is still
        // running when its cancel arrives.
        Files.write(new File(folder.getRoot(), "ep0.wav").toPath(), new byte[100_000_000]);
        Files.write(new File(folder.getRoot(), "ep1.wav").toPath(), new byte[100_000_000]);
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        // Cancels from the episode screen right after play started the download.
        episode.onContextItemSelected(episodeContextItem(episode, 13));
        services.runUntil("cancelled", () -> "Download cancelled".equals(status(episode)));
        // Neither a finished file nor any trace at the cached path remains after cancelling.
        assertFalse(new File(cache.getFilePath(ServiceHost.episodeUri(0))).exists());

        IntentFilter downloading = new IntentFilter("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        // The list's cancel is sent only once the DOWNLOADING broadcast shows the second download
        // has begun, then deliverStarted is called within the same receiver.
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                list.onContextItemSelected(listContextItem(list, 1, 13));
                services.deliverStarted();
            }
        }, downloading);
        cache.startDownload(ServiceHost.episodeUri(1), false);
        // The second cancel is checked through the cache state, since no episode screen shows the
        // second episode.
        services.runUntil("cancelled", () -> cache.getStatus(ServiceHost.episodeUri(1)) == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(ServiceHost.episodeUri(1))).exists());
    }

    @Test
    public void deleteRemovesTheDownloadedFileFromEitherScreen() {
        start();
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        String first = ServiceHost.episodeUri(0);
        services.runUntil("downloaded", () -> cache.isCached(first));
        File file = new File(cache.getFilePath(first));
        episode.onContextItemSelected(episodeContextItem(episode, 19));
        services.runUntil("deleted", () -> "Deleted".equals(status(episode)));
        assertFalse(file.exists());
        // Deleting also shows this toast.
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        String second = ServiceHost.episodeUri(1);
        cache.startDownload(second, false);
        services.runUntil("downloaded", () -> cache.isCached(second));
        File secondFile = new File(cache.getFilePath(second));
        // The menu entry is taken while the list is running, then selected after pause and stop,
        // so the delete must work from a stopped list.
        MenuItem delete = listContextItem(list, 1, 19);
        listController.pause().stop();
        list.onContextItemSelected(delete);
        services.runUntil("deleted", () -> !secondFile.exists());
        assertFalse(cache.isCached(second));
    }

    @Test
    public void aResponseOfTypeHtmlIsRefused() throws Exception {
        start();
        File feed = new File(folder.getRoot(), "feed.xml");
        // Rewrites the feed so the third episode points at an HTML file, which the refresh below
        // reloads.
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath())).replace("ep2.wav", "ep2.html").getBytes());
        Files.write(new File(folder.getRoot(), "ep2.html").toPath(), "<html>Not found</html>".getBytes());
        shadowOf(list).clickMenuItem(R.id.refresh);
        ListView rows = list.findViewById(R.id.recycler);
        // Waits until the refreshed feed reaches the adapter, seen by the third row's address
        // ending in .html.
        services.runUntil("the new feed", () -> ((AudioItem) rows.getAdapter().getItem(2)).uri.endsWith(".html"));

        Podcast26490_Episode episode = openEpisode(list, 2);
        List<String> shown = recordStatus(episode);
        episode.findViewById(R.id.play).performClick();
        // The download is refused by its content type rather than saved.
        services.runUntil("the error", () -> shown.contains("Error: Refused content of type text/html"));
        String path = cache.getFilePath(Podcast26490_PlaylistManager.getPlaylist().getUri(2));
        assertFalse(new File(path).exists());
        // Neither the finished file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void theCacheSurvivesARestartAndTheListsOwnCacheIsMergedAndDeleted() throws Exception {
        // Writes the list's own older cache file, with progress 5000 for the third episode, before
        // the list starts.
        AudioCacheMap listOwn = new AudioCacheMap(10, null);
        listOwn.setProgress(ServiceHost.episodeUri(2), 5000);
        File listOwnFile = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast26490_cache.dat");
        listOwn.save(listOwnFile);
        start();
        // The list merges that file into the shared cache and deletes it when it starts.
        services.runUntil("the merge", () -> !listOwnFile.exists());
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        services.runUntil("downloaded", () -> cache.isCached(ServiceHost.episodeUri(0)));
        cache.setProgress(ServiceHost.episodeUri(1), 3000);
        // Stopping the list is what gets the shared audio_cache.dat written, which the next line
        // waits for.
        listController.pause().stop();
        File shared = list.getFileStreamPath("audio_cache.dat");
        services.runUntil("the saved cache", () -> shared.exists());

        // A new ServiceHost and a new list stand in for a restart; the rows show state read back
        // from the saved cache, e.g. progress 3000 for the second episode shows as "0:03" and the
        // merged 5000 as "0:05".
        services = new ServiceHost();
        Podcast26490 restarted = services.openList(3).get();
        services.runUntil("the restored rows", () -> "Downloaded".equals(rowText(restarted, 0, R.id.status_text))
                && "0:03".equals(rowText(restarted, 1, R.id.status_text)) && "0:05".equals(rowText(restarted, 2, R.id.status_text)));
    }

    @Test
    public void aDownloadForACacheFileNoLongerActiveIsRecordedThroughTheUpdater() throws Exception {
        start();
        String uri = ServiceHost.episodeUri(1);
        cache.startDownload(uri, false);
        // Switches the service to another cache file while the download runs, so its result can
        // only reach audio_cache.dat through the updater.
        cache.activate("other_cache.dat");
        File shared = list.getFileStreamPath("audio_cache.dat");
        services.runUntil("the record in the shared file", () -> {
            AudioCacheMap saved = new AudioCacheMap(10, null);
            try {
                // A file that is absent or fails to load makes this check return false, so
                // runUntil keeps polling.
                saved.load(shared);
            } catch (Exception e) {
                return false;
            }
            return saved.isCached(uri) && saved.getStatus(uri) == CacheItem.CacheState.DOWNLOADED;
        });
        // The now-active cache file does not hold the download.
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aFailedDownloadForACacheFileNoLongerActiveEndsItsForeground() {
        start();
        // An address the test writes no file for, so this download fails.
        String missing = "http://localhost:" + podcasthost.PodcastHost.PORT + "/missing.wav";
        cache.startDownload(missing, false);
        cache.activate("other_cache.dat");
        // The failed download still ends the foreground, though its cache file is no longer
        // active.
        services.runUntil("the end of the download", () -> shadowOf(cache).isForegroundStopped());
        // The failed address is no longer pending after the failure.
        assertFalse(cache.isPendingDownload(missing));
    }
}
