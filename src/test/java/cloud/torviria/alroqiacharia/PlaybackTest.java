/*
 * Drives playback from the list and episode screens through AudioService and AudioCacheService,
 * which ServiceHost creates once and hands every started intent. setUp opens a three-row list and
 * fetches the player. Each step is a click, a menu item or a list context item, followed by
 * runUntil, which delivers intents and runs the main looper until the player reaches the awaited
 * state. ServiceHost gives every episode a 60-second duration, so elapsing 61 seconds carries a
 * track past its end.
 */
package cloud.torviria.alroqiacharia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;


import org.junit.Before;
import org.junit.Test;

import java.time.Duration;

public class PlaybackTest extends AppTest {
    private Podcast26490 list;
    private AudioService player;

    @Before
    public void setUp() {
        list = services.openList(3).get();
        player = services.service(AudioService.class);
    }

    /**
     * Moves the main looper's clock forward by the given seconds, then delivers started intents
     * and runs pending work. The player's position and the screens' timers therefore advance
     * together.
     */
    private void elapse(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        services.idle();
    }

    @Test
    public void thePlayButtonStreamsAnEpisodeAndTheCacheKeepsItsPosition() {
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        services.runUntil("playing", () -> player.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

        elapse(3);
        assertEquals("0:03", text(episode, R.id.time_current));
        int position = ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress();
        // After three seconds of looper time the seek bar's progress must be 3000 ms, give or take
        // 200.
        assertEquals(3000, position, 200);
        AudioCacheService cache = services.service(AudioCacheService.class);
        // The cache holds the same position under the episode's address.
        assertEquals(position, cache.getProgress(ServiceHost.episodeUri(0)));

        // Context item 14 on row 1 moves playback to track 1. Reopening episode 0 afterwards shows
        // the 0:03 the cache kept for it.
        list.onContextItemSelected(listContextItem(list, 1, 14));
        services.runUntil("the next episode", () -> player.isPlaying() && player.currentTrackIndex == 1);
        Podcast26490_Episode reopened = openEpisode(list, 0);
        assertEquals("0:03", text(reopened, R.id.time_current));
    }

    @Test
    public void thePlayButtonStreamsALiveStream() {
        showLiveStream(list);
        openEpisode(list, 0).findViewById(R.id.play).performClick();
        services.runUntil("playing", () -> player.isPlaying());
        assertTrue(player.isStreaming());
    }

    @Test
    public void theEpisodeScreenKeepsItsEpisodeWhileThePlayerMovesInAnotherPlaylist() {
        Podcast26490_Episode episode = openEpisode(list, 0);
        // Gives the player a playlist with another id but the same items, then starts track 1
        // through a play intent; the open episode screen must still show Alpha.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(list);
        other.id = "another player's playlist";
        other.items = Podcast26490_PlaylistManager.getPlaylist().items;
        player.setPlaylist(other.build());
        list.startService(new Intent(player.getPlayAction(), null, list, AudioService.class).putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", 1));
        services.runUntil("playing", () -> player.isPlaying() && player.currentTrackIndex == 1);
        assertEquals("Alpha", text(episode, R.id.title_text));
    }

    @Test
    public void pauseAndPlayResumeWhereTheyWereAndStopReturnsToTheStart() {
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        services.runUntil("playing", () -> player.isPlaying());
        elapse(2);
        episode.findViewById(R.id.pause).performClick();
        services.runUntil("paused", () -> player.isPaused());
        int pausedAt = player.getCurrentPosition();
        // While paused, five more seconds of looper time must leave the position exactly where it
        // was.
        elapse(5);
        assertEquals(pausedAt, player.getCurrentPosition());

        episode.findViewById(R.id.play).performClick();
        services.runUntil("playing", () -> player.isPlaying());
        elapse(1);
        // One second after resuming, the position is 1000 ms past the paused one, within 200 ms.
        assertEquals(pausedAt + 1000, player.getCurrentPosition(), 200);

        shadowOf(episode).clickMenuItem(R.id.stop);
        services.runUntil("stopped", () -> player.isStopped());
        // After stop, the episode screen shows the start again.
        assertEquals("0:00", text(episode, R.id.time_current));
    }

    @Test
    public void draggingTheSeekBarSeeksAndRewindGoesBackOnBothScreens() {
        Podcast26490_Episode episode = openEpisode(list, 0);
        episode.findViewById(R.id.play).performClick();
        services.runUntil("playing", () -> player.isPlaying());
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, to seek to 30 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        services.idle();
        assertEquals(30_000, player.getCurrentPosition(), 200);

        shadowOf(episode).clickMenuItem(R.id.rewind);
        services.idle();
        assertEquals(0, player.getCurrentPosition(), 200);
        // The rewind menu item brings both the player and the episode screen's time back to 0.
        assertEquals("0:00", text(episode, R.id.time_current));

        elapse(4);
        // Context item 18 on row 0, given after four seconds of play, must again leave the
        // position at 0 within 200 ms.
        list.onContextItemSelected(listContextItem(list, 0, 18));
        services.idle();
        assertEquals(0, player.getCurrentPosition(), 200);
    }

    @Test
    public void theListsContextMenuActsOnItsRowAndGoToCurrentTrackOpensThePlayingEpisode() {
        list.onContextItemSelected(listContextItem(list, 1, 14));
        // Waits on row 1's status text rather than on the player, so the list's own view of that
        // row is what is checked.
        services.runUntil("streaming row 2", () -> "Streaming".equals(rowText(list, 1, R.id.status_text)));
        assertEquals(1, player.currentTrackIndex);

        list.onContextItemSelected(listContextItem(list, 1, 16));
        services.runUntil("paused row 2", () -> "Paused".equals(rowText(list, 1, R.id.status_text)));
        list.onContextItemSelected(listContextItem(list, 1, 17));
        services.runUntil("stopped", () -> player.isStopped());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // With playback stopped, going to the current track still opens the episode screen, with
        // index 1, the last track played.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(Podcast26490_Episode.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void theTransportButtonsAndTheRepeatModesChooseWhatPlays() {
        list.findViewById(R.id.play).performClick();
        services.runUntil("the first episode", () -> player.isPlaying() && player.currentTrackIndex == 0);
        list.findViewById(R.id.next).performClick();
        services.runUntil("the second episode", () -> player.isPlaying() && player.currentTrackIndex == 1);
        list.findViewById(R.id.prev).performClick();
        services.runUntil("the first episode again", () -> player.isPlaying() && player.currentTrackIndex == 0);
        list.findViewById(R.id.pause).performClick();
        services.runUntil("paused", () -> player.isPaused());
        list.findViewById(R.id.stop).performClick();
        services.runUntil("stopped", () -> player.isStopped());
        // After stop, row 1, played earlier in this test, shows Stopped.
        assertEquals("the episode playback left", "Stopped", rowText(list, 1, R.id.status_text));
        listContextItem(list, 1, 14);

        list.onContextItemSelected(listContextItem(list, 2, 14));
        services.runUntil("the last episode", () -> player.isPlaying() && player.currentTrackIndex == 2);
        // Track 2 is the last of three and lasts 60 s, so 61 s runs it to its end; with repeat off
        // the player then stops.
        elapse(61);
        assertTrue("repeat off stops after the last episode", player.isStopped());

        // One click on the repeat indicator moves to repeating one track, so the end of track 2
        // starts track 2 again.
        list.findViewById(R.id.indicator_repeat).performClick();
        list.onContextItemSelected(listContextItem(list, 2, 14));
        services.runUntil("the last episode", () -> player.isPlaying());
        elapse(61);
        assertEquals("repeat one plays it again", 2, player.currentTrackIndex);
        assertTrue(player.isPlaying());

        // With repeat all, the end of the last track wraps round to index 0.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        elapse(61);
        assertEquals("repeat all wraps round", 0, player.currentTrackIndex);
        assertTrue(player.isPlaying());
    }

    @Test
    public void thePlayIntentHasThePlaylistLoadedWhenThePlayerHoldsNone() throws Exception {
        Playlist playlist = Podcast26490_PlaylistManager.getPlaylist();
        assertNotNull(playlist);
        // With no playlist in the player, sending the pending intent for index 2 must still start
        // track 2. The player then holds a playlist with the manager's id.
        player.setPlaylist(null);
        Podcast26490.createPlayPendingIntent(list, playlist, 2, "Gamma", 7).send();
        services.runUntil("the third episode", () -> player.isPlaying() && player.currentTrackIndex == 2);
        assertEquals(playlist.id, player.getPlaylist().id);
    }
}
