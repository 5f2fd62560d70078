/*
 * Checks the list screen against the feed the local podcast host serves: the first start, reuse of
 * the saved playlist, a refresh with its spinner, and opening one episode. Each test opens the
 * list through services.openList, which waits for the given number of rows, and reads rows back
 * through the adapter. Tests that stop a screen wait until Podcast26490_PlaylistManager is no
 * longer busy saving before they touch the saved file or start again.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

public class FeedTest extends AppTest {

    /**
     * Builds every row from the adapter rather than reading the ListView's children, so rows
     * outside the laid-out area count too; passing no view to reuse gives a fresh row view for
     * each index.
     */
    private static List<String> rows(Podcast26490 activity) {
        ListView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.title_text)).getText().toString());
        }
        return titles;
    }

    @Test
    public void theFirstStartShowsTheFeedsEpisodesAndSavesThePlaylist() {
        Podcast26490 activity = services.openList(3).get();
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows(activity));
        // The first start writes the playlist into the app's private files under this name.
        assertTrue(activity.getFileStreamPath("Podcast26490_playlist.json").exists());
    }

    @Test
    public void aSecondStartWithinADayShowsTheSavedListAndAnOlderFileIsNotUsed() throws Exception {
        ActivityController<Podcast26490> first = services.openList(3);
        // Pausing and stopping the first screen starts the save, and waiting for it keeps the
        // later feed write and the second start from overlapping it.
        first.pause().stop();
        services.runUntil("the save", () -> !Podcast26490_PlaylistManager.isBusy(first.get()));
        // The feed now has a fourth episode, so a second start that still shows three rows must
        // have read the saved file and not the feed.
        ServiceHost.writePodcast(folder.getRoot(), "Alpha", "Beta", "Gamma", "Delta");

        ActivityController<Podcast26490> second = services.openList(3);
        assertEquals(List.of("Alpha", "Beta", "Gamma"), rows(second.get()));
        second.pause().stop();
        services.runUntil("the save", () -> !Podcast26490_PlaylistManager.isBusy(second.get()));

        File saved = second.get().getFileStreamPath("Podcast26490_playlist.json");
        // Backdating the file by two days (2 × 86,400,000 ms) makes it older than a day, so the
        // next start reads the feed again; openList(4) would time out if the saved three-row list
        // were used.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L));
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Delta"), rows(services.openList(4).get()));
    }

    @Test
    public void refreshReadsTheFeedAgainWithTheSpinnerAndKeepsTheListWhenTheFeedIsUnreachable() throws Exception {
        Podcast26490 activity = services.openList(3).get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        ServiceHost.writePodcast(folder.getRoot(), "Alpha", "Beta", "Gamma", "Delta");

        activity.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item carries an action view, the spinner, and it is
        // cleared once the fourth row has arrived.
        assertNotNull(refresh.getActionView());
        services.runUntil("the new episode", () -> rows(activity).size() == 4);
        assertNull(refresh.getActionView());

        // Closing the host makes the feed unreachable; the second refresh must still end with the
        // spinner gone and the four rows kept.
        host.close();
        MenuItem again = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(again);
        assertNotNull(again.getActionView());
        services.runUntil("the spinner to stop", () -> again.getActionView() == null);
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Delta"), rows(activity));
        // Reopens a host on the same folder and stores it back in the field, so the field again
        // refers to a running host when the test ends.
        host = new PodcastHost(folder.getRoot());
    }

    @Test
    public void tappingARowOpensThatEpisodeWithItsDateAndDuration() {
        Podcast26490 activity = services.openList(3).get();
        ListView list = activity.findViewById(R.id.recycler);
        // Child 1 is Beta, the second episode. The click only records the started intent, so the
        // episode screen is built from that intent by hand.
        list.getChildAt(1).performClick();
        Podcast26490_Episode episode = Robolectric.buildActivity(Podcast26490_Episode.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        services.idle();

        assertEquals("Beta", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        // writePodcast dates episode i as i + 1 days old and gives each one 1:30, so Beta at index
        // 1 reads 2 days ago, is track 2 of 3 and shows 1:30 as its total time.
        assertEquals("2 days ago", ((TextView) episode.findViewById(R.id.date_text)).getText().toString());
        assertEquals("About Beta", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        assertEquals("1:30", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
    }
}
