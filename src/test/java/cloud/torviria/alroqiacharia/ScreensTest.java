/*
 * Checks the options menus and the preferences screen. The list's menu holds the repeat, stop,
 * go-to, preferences and refresh items. Both the list and the episode screen open
 * PodcastPreferences, where the play_mode preference decides what PodcastPreferences.getPlayMode
 * returns.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    @Test
    public void theListOpensWithItsOptionsMenu() {
        Podcast26490 list = services.openList(3).get();
        Menu menu = shadowOf(list).getOptionsMenu();
        for (int id : new int[] {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.stop,
                R.id.goto_current_track, R.id.preferences, R.id.refresh}) {
            // The resource entry name is the assertion message, so a failure names the missing
            // item.
            assertNotNull(list.getResources().getResourceEntryName(id), menu.findItem(id));
        }
    }

    @Test
    public void thePreferencesOpenFromEitherMenuAndSetThePlayMode() {
        Podcast26490 list = services.openList(3).get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        ((ListView) list.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // The row click only records an intent, so the episode screen is built from it by hand.
        Podcast26490_Episode episode = Robolectric.buildActivity(Podcast26490_Episode.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(episode).clickMenuItem(R.id.preferences);
        Intent preferencesIntent = shadowOf(episode).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), preferencesIntent.getComponent().getClassName());

        // The mode reads STREAM until the ListPreference holds DOWNLOAD's name; read again through
        // the episode screen's context, it then gives DOWNLOAD.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(episode));
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, preferencesIntent).setup().get();
        ((ListPreference) preferences.findPreference("play_mode")).setValue(PlayMode.DOWNLOAD.name());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(episode));
    }
}
