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

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part under Robolectric: runs the app's services, answers their binds with their
 * real binders, hands them every started intent, gives the media player each episode's duration
 * and mounts the external storage.
 */
final class ServiceHost {
    static final int EPISODE_MILLIS = 60_000;
    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    ServiceHost() {
        Podcast26490_PlaylistManager.setPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache("Podcast26490_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(EPISODE_MILLIS, 0));
        bind(AudioService.class, "cloud.torviria.alroqiacharia.audio.action.START");
        bind(AudioService.class, "cloud.torviria.alroqiacharia.audio.action.PLAY");
        bind(AudioCacheService.class, "cloud.torviria.alroqiacharia.AudioCache.action.START");
    }

    private void bind(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, application, type);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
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
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the services and the main thread, with their background work, until the condition holds.
     */
    void runUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
