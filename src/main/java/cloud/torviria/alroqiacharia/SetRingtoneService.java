/*
 * Handles each start request on its own thread. It copies the item's audio from the network, a
 * local file or the app's assets into the public folder for alarms, notifications or ringtones. It
 * then inserts a media-store row flagged for that one kind and makes it the system default for
 * that kind. It ends by sending one local broadcast, RINGTONE_SET or ERROR, and stopping itself
 * for that start id.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies an episode's audio into the shared folder for its kind of sound, registers it with the
 * media store and sets it as the ringtone, notification or alarm sound.
 */
public class SetRingtoneService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The network or file copy runs off the main thread; intent is final so the lambda can
        // capture it.
        new Thread(() -> {
            AudioItem item = (AudioItem) intent.getParcelableExtra("cloud.torviria.alroqiacharia.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("cloud.torviria.alroqiacharia.SetRingtoneService.AUDIO_FOLDER");
            // An intent without a type sets the ringtone.
            int type = intent.getIntExtra("cloud.torviria.alroqiacharia.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            // Built before the work so exactly one broadcast goes out; a failure only swaps its
            // action to ERROR.
            Intent result = new Intent("cloud.torviria.alroqiacharia.SetRingtoneService.RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
            try {
                // Any type other than alarm or notification goes to the ringtones folder.
                String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
                String name = item.uri.replaceAll("[?#].*$", "");
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name.substring(name.lastIndexOf('/') + 1));
                // The result of mkdirs is ignored; a folder that cannot be made shows up as an
                // IOException from the copy.
                target.getParentFile().mkdirs();
                try (InputStream in = open(item, folder)) {
                    // Setting the same episode again overwrites the earlier copy.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                // Exactly one of the three flags is true, matching the folder chosen above.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            } catch (IOException | RuntimeException e) {
                result.setAction("cloud.torviria.alroqiacharia.SetRingtoneService.ERROR");
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
            // stopSelf with this id stops the service only if no later start arrived, so
            // overlapping requests each finish.
            stopSelf(startId);
        }).start();
        // A killed service is not restarted with this intent.
        return START_NOT_STICKY;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) return new URL(item.uri).openStream();
        if (item.isLocalFile()) return new FileInputStream(item.uri.replaceFirst("^file://", ""));
        return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
