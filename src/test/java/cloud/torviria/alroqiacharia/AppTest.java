package cloud.torviria.alroqiacharia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import podcasthost.PodcastHost;

/**
 * Each test runs with the podcast host serving a podcast of three episodes, Alpha, Beta and Gamma,
 * and with the services' host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Gives each test its own root folder, deleted after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected PodcastHost host;
    protected ServiceHost services;

    @Before
    public void startHost() throws Exception {
        // The feed files are written first, into the folder the host is then created to serve.
        ServiceHost.writePodcast(folder.getRoot(), "Alpha", "Beta", "Gamma");
        host = new PodcastHost(folder.getRoot());
        // A fresh ServiceHost per test, so no service state carries over between tests.
        services = new ServiceHost();
    }

    @After
    public void stopHost() {
        // Closes the host after each test, so the next test's host starts with no earlier one
        // still running.
        host.close();
    }

    /**
     * Taps the row, as a user does, and opens the episode screen the list asks for.
     */
    protected Podcast26490_Episode openEpisode(Podcast26490 list, int row) {
        ((ListView) list.findViewById(R.id.recycler)).getChildAt(row).performClick();
        // getNextStartedActivity returns the intent the click started; building the episode screen
        // from it and calling setup runs it through create, start and resume.
        Podcast26490_Episode episode = Robolectric.buildActivity(Podcast26490_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Lets the services the episode screen started run before the test goes on.
        services.idle();
        return episode;
    }

    /**
     * Has the list show a playlist of one live stream, Harbour radio.
     */
    protected void showLiveStream(Podcast26490 list) {
        AudioItem.AudioItemBuilder stream = new AudioItem.AudioItemBuilder();
        stream.uri = "http://localhost:" + PodcastHost.PORT + "/stream";
        stream.title = "Harbour radio";
        stream.type = AudioItem.AudioType.LIVE_STREAM;
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(list);
        builder.id = "Podcast26490/podcast_playlist_0";
        builder.items = new ArrayList<>(List.of(stream.build()));
        Podcast26490_PlaylistManager.setPlaylist(builder.build());
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(
                "cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        // The list updates only once it has handled the PLAYLIST_LOADED broadcast, so this waits
        // until the adapter holds exactly the one stream row.
        services.runUntil("the stream's row", () -> ((ListView) list.findViewById(R.id.recycler)).getAdapter().getCount() == 1);
    }

    /**
     * The list's context-menu entry of the group for the track, as a long press offers it.
     */
    protected static MenuItem listContextItem(Podcast26490 list, int track, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(list);
        // Fills the menu the same way a long press on that track would.
        list.populateContextMenu(menu, track);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        // Fails the calling test with the group and track it looked for.
        throw new AssertionError("no entry of group " + group + " for track " + track);
    }

    protected static String rowText(Podcast26490 list, int row, int id) {
        ListView rows = list.findViewById(R.id.recycler);
        // Builds the row's view from the adapter instead of reading a laid-out child, so it works
        // for rows that are not on screen.
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
