package cloud.torviria.alroqiacharia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part under Robolectric: runs the app's services, answers their binds with their
 * real binders, hands them every started intent, gives the media player each episode's duration
 * and mounts the external storage.
 */
final class ServiceHost {
    /**
     * Every source the media player opens reports this length: 60 s.
     */
    static final int EPISODE_MILLIS = 60_000;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        // The playlist is static and outlives a test, so each host starts with none.
        Podcast26490_PlaylistManager.setPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast26490_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source gets the 60 s length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
        bind(AudioService.class, "cloud.torviria.alroqiacharia.audio.action.START");
        bind(AudioService.class, "cloud.torviria.alroqiacharia.audio.action.PLAY");
        bind(AudioCacheService.class, "cloud.torviria.alroqiacharia.AudioCache.action.START");
    }

    /**
     * Makes a bind with this action connect to the same service instance that started intents
     * reach.
     */
    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, application, type);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /**
     * Writes a podcast into the folder the host serves: a feed with an episode per title, the first
     * the newest, published i + 1 days ago, each 1:30 long, and each episode's audio.
     */
    static void writePodcast(File folder, String... titles) throws IOException {
        // Locale.US keeps the day and month names English, as RFC 822 dates need.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Harbour Evenings</title><itunes:author>Mara Quell</itunes:author>");
        for (int i = 0; i < titles.length; i++) {
            feed.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
                    .append("</description><pubDate>").append(rfc822.format(System.currentTimeMillis() - (i + 1) * 86_400_000L))
                    .append("</pubDate><itunes:duration>1:30</itunes:duration><enclosure url=\"").append(episodeUri(i))
                    .append("\" type=\"audio/wav\"/></item>");
            // Each episode's audio is 40 000 zero bytes.
            Files.write(new File(folder, "ep" + i + ".wav").toPath(), new byte[40_000]);
        }
        Files.write(new File(folder, "feed.xml").toPath(), feed.append("</channel></rss>").toString().getBytes(StandardCharsets.UTF_8));
    }

    static String episodeUri(int index) {
        return "http://localhost:" + podcasthost.PodcastHost.PORT + "/ep" + index + ".wav";
    }

    /**
     * The list screen, started and shown, once it holds the given number of rows.
     */
    org.robolectric.android.controller.ActivityController<Podcast26490> openList(int rows) {
        org.robolectric.android.controller.ActivityController<Podcast26490> controller = Robolectric.buildActivity(Podcast26490.class).setup();
        android.widget.ListView list = controller.get().findViewById(R.id.recycler);
        // Waits for exactly this many rows; any other count times out after 15 s.
        runUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        // One instance per class, created on first use, so binds, starts and tests all see the
        // same service.
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Hands each started intent to its service and runs the main thread's work.
     */
    void idle() {
        deliverStarted();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void deliverStarted() {
        // Polls again after each delivery, so intents started by a service during this pass are
        // delivered too.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            // Each start gets a new, rising start id, as the system gives.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the services and the main thread, with their background work, until the condition holds.
     */
    void runUntil(String what, BooleanSupplier condition) {
        // A time limit in wall-clock time, since the feed and audio load on real threads.
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            // The condition is checked only after a round of idling, so even one that already
            // holds costs one round.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // Gives the background threads time between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
