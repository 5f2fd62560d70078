/*
 * Opens the track info dialog from the list's context menu and checks what it shows: tags read
 * from the episode's audio through the metadata retriever, and for a live stream the status page
 * the host serves. selectTrackInfo expects a progress dialog first and waits until another dialog
 * replaces it. shown returns a view's text only when the view is visible and null otherwise, so
 * hidden sections compare as null.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;

public class TrackInfoTest extends AppTest {
    private Podcast26490 list;

    @Before
    public void setUp() {
        list = services.openList(3).get();
    }

    private Dialog selectTrackInfo(int track) {
        // A menu item in group 6 whose item id is the track index.
        MenuItem item = new ContextMenuBuilder(list).add(6, track, 0, "info");
        list.onContextItemSelected(item);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The info dialog arrives only after the progress dialog, so the test waits for it instead
        // of checking at once.
        services.runUntil("the info dialog", () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoShowsTheTagsReadFromTheAudioAndHidesEmptySections() {
        String uri = ServiceHost.episodeUri(1);
        // The tags are registered under the episode's address, so they apply only to track 1.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Nets and knots");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ivo Brandt");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Harbour Evenings");
        Dialog info = selectTrackInfo(1);

        assertEquals("Nets and knots", shown(info, R.id.title_text));
        assertEquals("Ivo Brandt", shown(info, R.id.artist_text));
        assertEquals("Harbour Evenings", shown(info, R.id.album_text));
        assertEquals(null, shown(info, R.id.year_text));
        // No year tag is set, so the year text and its heading are both hidden.
        assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
        assertEquals(null, shown(info, R.id.shoutcast_text));
        // The description comes from the feed, not from the audio tags.
        assertEquals("About Beta", shown(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // The host serves 7.html as the stream's status page; its body holds the comma-separated
        // fields behind the lines checked below.
        Files.write(new File(folder.getRoot(), "7.html").toPath(),
                "<html><body>12,1,30,100,9,128,Sea shanties live</body></html>".getBytes());
        showLiveStream(list);
        Dialog info = selectTrackInfo(0);
        // The dialog joins lines with the platform separator, so the expected text is built the
        // same way.
        String lines = System.getProperty("line.separator");
        assertEquals("Harbour radio" + lines + lines + "Sea shanties live", shown(info, R.id.title_text));
        // From 12,1,30,100,9,128: 12 listeners, 1 shown as Online, a peak of 30, a maximum of 100,
        // 9 unique and 128 kbps.
        assertEquals(String.join(lines, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30", "Max listeners: 100", "Bitrate: 128 kbps"),
                shown(info, R.id.shoutcast_text));
    }
}
