/*
 * A started service whose three actions, LOAD, SAVE and EXPAND, each set the shared static status
 * at once and then finish on a new thread. That thread writes the shared static playlist, updates
 * the status and sends a local broadcast. Screens read both fields through the static getters, so
 * the volatile fields are what the main thread and the worker threads share. SAVE and EXPAND
 * capture the playlist when the command arrives, and EXPAND keeps that playlist's settings while
 * replacing its items. The JSON that save writes is the format load reads back.
 */
package cloud.torviria.alroqiacharia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the podcast's playlist in the slot the screens share, and loads, saves and expands it in
 * the background: LOAD reads the JSON playlist file, SAVE writes the slot to it, and EXPAND builds
 * the playlist from the track arrays, a feed entry becoming the feed's episodes.
 */
public class Podcast26490_PlaylistManager extends Service {

    /**
     * Volatile, so a playlist published by a worker thread is visible to screens that call
     * getPlaylist.
     */
    private static volatile Playlist playlist;
    /**
     * Set to the busy state on the main thread before the worker starts, so isBusy is already true
     * when onStartCommand returns.
     */
    private static volatile PlaylistStatus status = PlaylistStatus.NONE;

    public static String getPrefix() {
        return "cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager";
    }

    public static Playlist getPlaylist() {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    public static PlaylistStatus getStatus(Context context) {
        return status;
    }

    /**
     * Only the three in-progress states count; NONE, the finished states and the error states are
     * idle.
     */
    public static boolean isBusy(Context context) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static boolean isExpanding(Context context) {
        return status == PlaylistStatus.EXPANDING;
    }

    public static boolean isSaving(Context context) {
        return status == PlaylistStatus.SAVING;
    }

    public static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.LOAD", null, context, Podcast26490_PlaylistManager.class);
        intent.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILENAME", filename);
        return intent;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // Every action resolves FILENAME to a file in the app's private files directory; intents
        // built by createLoadIntent carry it.
        final File file = getFileStreamPath(intent.getStringExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILENAME"));
        if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.LOAD".equals(action)) {
            status = PlaylistStatus.LOADING;
            // Without MAX_AGE_MILLISECS, a file of any age is accepted.
            final long maxAge = intent.getLongExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.MAX_AGE_MILLISECS", Long.MAX_VALUE);
            new Thread(() -> load(file, maxAge)).start();
        } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.SAVE".equals(action)) {
            status = PlaylistStatus.SAVING;
            // Captured now, so a playlist set after this command is not the one saved.
            final Playlist toSave = playlist;
            new Thread(() -> {
                boolean saved = save(toSave, file);
                // Each SAVE thread writes its own outcome, so when commands overlap the status
                // shows whichever finished last.
                status = saved ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING;
                broadcast(saved ? "cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_SAVED" : "cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.ERROR");
            }).start();
        } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.EXPAND".equals(action)) {
            status = PlaylistStatus.EXPANDING;
            // May be null when the slot is empty, and expand then starts from a new Playlist.
            final Playlist template = playlist;
            new Thread(() -> expand(intent, template, file)).start();
        }
        return START_NOT_STICKY;
    }

    private void load(File file, long maxAge) {
        Playlist loaded = null;
        // A missing file, or one older than maxAge (e.g. modified 2 hours ago with a maxAge of
        // 3600000 ms), counts as not loaded and is not read.
        if (file.exists() && System.currentTimeMillis() - file.lastModified() <= maxAge) {
            try {
                loaded = fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
            } catch (IOException | JSONException | IllegalArgumentException e) {
                loaded = null;
            }
        }
        if (loaded != null) {
            playlist = loaded;
            status = PlaylistStatus.LOADED;
            broadcast("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_LOADED");
        } else {
            status = PlaylistStatus.NOT_LOADED;
            broadcast("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        }
    }

    private void expand(Intent intent, Playlist template, File file) {
        try {
            Resources resources = getResources();
            // The four arrays are read in parallel by index, so titles, descriptions and types
            // need at least as many entries as files. A missing id extra defaults to 0; that
            // lookup fails and ends in the ERROR broadcast.
            String[] files = resources.getStringArray(intent.getIntExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILES_RES_ID", 0));
            String[] titles = resources.getStringArray(intent.getIntExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.TITLES_RES_ID", 0));
            String[] descriptions = resources.getStringArray(intent.getIntExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
            String[] types = resources.getStringArray(intent.getIntExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                // A type string that names no AudioType throws, and the whole expansion ends as
                // ERROR_EXPANDING.
                AudioItem.AudioType type = AudioItem.AudioType.valueOf(types[i]);
                if (type == AudioItem.AudioType.PODCAST_FEED) {
                    // A feed entry is replaced by its episodes, fetched over the network on this
                    // thread; its title and description entries are not used.
                    items.addAll(readFeed(files[i]));
                } else {
                    AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            // Keeps the template's id, modes and current index and swaps in the new items; the
            // current index is not recomputed against them.
            Playlist expanded = template != null ? template : new Playlist();
            expanded.items = items;
            expanded.timestamp = System.currentTimeMillis();
            // Published before the optional save, so a failed save still leaves the expanded
            // playlist in the slot.
            playlist = expanded;
            status = PlaylistStatus.EXPANDED;
            // A failed save is not reported on its own: the status stays EXPANDED and
            // PLAYLIST_EXPANDED is still sent.
            if (intent.getBooleanExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && save(expanded, file)) {
                status = PlaylistStatus.SAVED;
            }
            broadcast("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            status = PlaylistStatus.ERROR_EXPANDING;
            // Unlike the ERROR sent by SAVE, this one names ERROR_EXPANDING in STATUS, so
            // receivers can tell the two apart.
            Intent error = broadcastIntent("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.ERROR");
            error.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.STATUS", PlaylistStatus.ERROR_EXPANDING.name());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        }
    }

    /**
     * The feed's items, each with its title, description, enclosure, publication date, duration,
     * author and show; the channel's title is the show and its author the default author.
     */
    private static List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try (InputStream in = connection.getInputStream()) {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixes stay in tag names, which is why iTunes tags
            // are matched literally, as in "itunes:author".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            List<AudioItem> items = new ArrayList<>();
            String show = null;
            String author = null;
            AudioItem.AudioItemBuilder item = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    // A new item starts with the show and channel author read so far, so those
                    // tags apply only if they come before the item.
                    if (name.equals("item")) {
                        item = new AudioItem.AudioItemBuilder();
                        item.type = AudioItem.AudioType.PODCAST_EPISODE;
                        item.album = show;
                        item.artist = author;
                    } else if (name.equals("enclosure") && item != null) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if (name.equals("title") && item == null && show == null) {
                        show = parser.nextText().trim();
                    } else if (name.equals("itunes:author") && item == null) {
                        author = parser.nextText().trim();
                    } else if (item != null) {
                        if (name.equals("title")) item.title = parser.nextText().trim();
                        else if (name.equals("description") || (name.equals("itunes:summary") && item.description == null)) item.description = parser.nextText().trim();
                        else if (name.equals("pubDate")) item.date = parser.nextText().trim();
                        else if (name.equals("itunes:duration")) item.durationSeconds = parseDuration(parser.nextText());
                        else if (name.equals("itunes:author")) item.artist = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && item != null) {
                    // Items without an enclosure URL are dropped.
                    if (item.uri != null) items.add(item.build());
                    item = null;
                }
            }
            return items;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * "h:mm:ss", "m:ss" or whole seconds.
     */
    static int parseDuration(String text) {
        int seconds = 0;
        // Each colon part multiplies the total so far by 60, e.g. "1:02:03" gives (1*60+2)*60+3 =
        // 3723 and "45" gives 45; a part that is not a number throws NumberFormatException.
        for (String part : text.trim().split(":")) {
            seconds = seconds * 60 + Integer.parseInt(part.trim());
        }
        return seconds;
    }

    private static boolean save(Playlist toSave, File file) {
        // An empty slot means nothing is written and the result is false.
        if (toSave == null) return false;
        // FileOutputStream truncates the file, so it holds only the latest playlist.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toJson(toSave).toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    private static JSONObject toJson(Playlist list) throws JSONException {
        JSONArray items = new JSONArray();
        for (AudioItem item : list.items) {
            items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                    .put("album", item.album).put("artist", item.artist).put("date", item.date)
                    .put("type", item.type.name()).put("durationSeconds", item.durationSeconds));
        }
        // The current index is stored so that load can restore the selected track.
        return new JSONObject().put("id", list.id).put("type", list.type.name()).put("playOrder", list.playOrder.name())
                .put("repeatMode", list.repeatMode.name()).put("audioFolder", list.audioFolder)
                .put("activityClassName", list.activityClassName).put("activityClassSuffix", list.activityClassSuffix)
                .put("currentIndex", list.getCurrentIndex()).put("timestamp", list.timestamp).put("items", items);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist list = new Playlist();
        // id, type, playOrder, repeatMode, items, and each item's uri and type are required; a
        // missing one throws JSONException and the file counts as not loaded.
        list.id = json.getString("id");
        list.type = Playlist.PlaylistType.valueOf(json.getString("type"));
        list.playOrder = Playlist.PlayOrder.valueOf(json.getString("playOrder"));
        list.repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
        list.audioFolder = json.optString("audioFolder");
        list.activityClassName = json.optString("activityClassName");
        list.activityClassSuffix = json.optString("activityClassSuffix");
        list.timestamp = json.optLong("timestamp");
        JSONArray items = json.getJSONArray("items");
        list.items = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            AudioItem.AudioItemBuilder item = new AudioItem.AudioItemBuilder();
            item.uri = o.getString("uri");
            item.title = o.optString("title");
            // org.json's put drops a null value, so these null fallbacks restore such fields as
            // null rather than as empty text.
            item.description = o.optString("description", null);
            item.album = o.optString("album", null);
            item.artist = o.optString("artist", null);
            item.date = o.optString("date", null);
            item.type = AudioItem.AudioType.valueOf(o.getString("type"));
            item.durationSeconds = o.optInt("durationSeconds");
            list.items.add(item.build());
        }
        // Set after the items, so setCurrentIndex can check it against them; an out-of-range value
        // becomes -1.
        list.setCurrentIndex(json.optInt("currentIndex", -1));
        return list;
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(action));
    }

    private static Intent broadcastIntent(String action) {
        // A receiver's filter must include CATEGORY_DEFAULT for these broadcasts to match it.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
