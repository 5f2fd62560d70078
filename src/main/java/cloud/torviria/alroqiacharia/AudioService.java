/*
 * Plays one playlist track at a time in a MediaPlayer that is created for each track and released
 * when playback moves on, stops or fails. Start commands carry the play, pause, stop, previous and
 * next actions. A play request that names another playlist and carries a load intent is parked
 * until the playlist manager broadcasts a loaded playlist with that id. play picks the data
 * source: a kept downloaded file from the map registered as audio_cache.dat, a bundled asset, or
 * the uri itself. It then prepares asynchronously. onPrepared, onCompletion and onError feed into
 * setState, which updates the playlist, cache record, position ticker, notification and the
 * screens' broadcasts.
 */
package cloud.torviria.alroqiacharia;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player both screens bind and start. It plays the current track of its playlist with
 * MediaPlayer, from the downloaded file when the shared cache holds one, and tells the screens
 * of its state, position and track with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Only Playing and Paused count as prepared; while Preparing, the player exists but position
     * and duration read as 0.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Name under which AudioCacheService is asked for the map whose records follow download and
     * playback status.
     */
    private static final String SHARED_CACHE = "audio_cache.dat";
    private static final int NOTIFICATION_ID = 26490;

    /**
     * Copied from the PLAYER_TYPE extra when present and echoed in every state broadcast.
     */
    public int playerType;
    public int currentTrackIndex = -1;
    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * Position in milliseconds to seek to once preparation finishes; zero or less starts from the
     * beginning.
     */
    private int seekOnPrepare;
    /**
     * True when the track plays from a source that is neither a cached file nor a local uri; it
     * makes the cache record show STREAMING instead of PLAYING.
     */
    private boolean streaming;
    /**
     * True when the track plays from a kept downloaded file; stopping then returns its record to
     * DOWNLOADED.
     */
    private boolean localPlayback;
    private boolean showNotification;
    /**
     * When false, a prepared track is left Paused instead of started.
     */
    private boolean autoPlay = true;
    /**
     * Play request waiting for its playlist to load; a newer deferred request replaces it.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistLoadedReceiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while Playing; setState removes it before any new
            // post, so at most one chain runs.
            if (state == PlaybackState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return "cloud.torviria.alroqiacharia.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "cloud.torviria.alroqiacharia.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "cloud.torviria.alroqiacharia.audio.action.STOP";
    }

    public String getPreviousAction() {
        return "cloud.torviria.alroqiacharia.audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return "cloud.torviria.alroqiacharia.audio.action.NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) playlist.playerState = state;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isLocalPlayback() {
        return localPlayback;
    }

    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getCurrentPosition() {
        // The player is null when stopped and not usable while preparing, hence 0 outside Playing
        // and Paused.
        return isPrepared() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public boolean hasDuration() {
        return getDuration() > 0;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // The requested position is broadcast at once instead of waiting for the next tick.
            broadcastPosition(position);
        }
    }

    /**
     * Never null: an empty item while there is no current track.
     */
    public AudioItem getCurrentItem() {
        AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
        return item != null ? item : AudioItem.empty();
    }

    public boolean hasNowPlaying() {
        // Unlike getCurrentItem, this also requires a state other than Stopped.
        return state != PlaybackState.Stopped && playlist != null && playlist.getItem(currentTrackIndex) != null;
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? getCurrentItem().title : getString(R.string.no_track);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A start with no intent, or an intent without an action, does nothing.
        if (action == null) return START_NOT_STICKY;
        if (intent.hasExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE")) playerType = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            onPlay(intent);
        } else if (action.equals(getPauseAction())) {
            // Pause acts only while Playing; a track still preparing or already paused is left as
            // it is.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPreviousAction())) {
            // A -1 from the playlist leaves playback as it is; otherwise the playlist's new
            // current index is played from the start.
            if (playlist != null && playlist.previous() != -1) play(playlist.getCurrentIndex(), 0);
        } else if (action.equals(getNextAction())) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL) != -1) play(playlist.getCurrentIndex(), 0);
        }
        return START_NOT_STICKY;
    }

    /**
     * A play request for a playlist this service does not hold has the playlist manager load it
     * first, and is carried out once the manager says it is loaded.
     */
    private void onPlay(final Intent intent) {
        String playlistId = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_ID");
        PendingIntent loadIntent = (PendingIntent) intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_LOAD_INTENT");
        // Deferring needs both an id and a load intent, and only happens when the held playlist is
        // missing or has another id; without a load intent the request goes straight to the held
        // playlist.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlay = intent;
            // The receiver is registered once, with its action built from the manager prefix of
            // the first deferred request, and stays registered until onDestroy.
            if (playlistLoadedReceiver == null) {
                String prefix = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_MANAGER_PREFIX");
                playlistLoadedReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent broadcast) {
                        Playlist loaded = Podcast26490_PlaylistManager.getPlaylist();
                        Intent request = pendingPlay;
                        // Only a loaded playlist whose id matches the waiting request is taken.
                        // pendingPlay is cleared first, and the repeated onPlay takes the normal
                        // path because the held playlist now has the requested id.
                        if (request != null && loaded != null && loaded.id != null && loaded.id.equals(request.getStringExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_ID"))) {
                            pendingPlay = null;
                            setPlaylist(loaded);
                            onPlay(request);
                        }
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + ".broadcast.PLAYLIST_LOADED");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(this).registerReceiver(playlistLoadedReceiver, filter);
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the waiting request.
                pendingPlay = null;
            }
            return;
        }
        if (playlist == null) return;
        int index = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", -1);
        // A missing TRACK_INDEX means the playlist's current track, or the first one when it has
        // none (-1 becomes 0).
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        int seekTo = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.SEEK_TO", -1);
        // Playback resumes in place only when paused on the same track the playlist still points
        // to; anything else rebuilds the player, with a negative SEEK_TO treated as 0.
        if (state == PlaybackState.Paused && index == currentTrackIndex && playlist.getCurrentIndex() == index) {
            if (seekTo >= 0) player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index, Math.max(seekTo, 0));
        }
    }

    private void play(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The leaving track's cache record gets its stopped status here, while getCurrentItem and
        // localPlayback still describe it, because both change below.
        if (index != currentTrackIndex && isPrepared()) setCacheStatus(getCurrentItem(), PlaybackState.Stopped);
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        seekOnPrepare = seekTo;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
        // The cached file is used only when the record is kept and the file still exists;
        // otherwise the item's own source is used.
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
        localPlayback = !cachedPath.isEmpty() && new File(cachedPath).exists();
        // A remote uri, or any uri that is neither a local file nor an asset, counts as streaming.
        streaming = !localPlayback && !item.isLocal();
        try {
            if (localPlayback) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // An asset uri is relative to the playlist's audio folder when one is set: folder
                // "audio" and uri "one.mp3" open "audio/one.mp3".
                String path = playlist.audioFolder == null || playlist.audioFolder.isEmpty() ? item.uri : playlist.audioFolder + "/" + item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.isLocalFile() ? item.uri.replaceFirst("^file://", "") : item.uri);
            }
            // Screens learn the new index before the Preparing state; prepareAsync then reports
            // back through onPrepared or onError.
            broadcastTrackChanged();
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed setup leaves the new index current, so the Stopped status lands on the new
            // track's cache record; the error text falls back to the uri when the exception has no
            // message.
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The saved seek is applied before starting, so playback begins at that position.
        if (seekOnPrepare > 0) mediaPlayer.seekTo(seekOnPrepare);
        if (autoPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * At a track's end the repeat mode chooses what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        // When the playlist gives -1, playback stops; otherwise the next index plays from the
        // start.
        if (next == -1) stop();
        else play(next, 0);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Keeps the playlist, the shared cache's record of the track and the notification in step
     * with the player, and tells the screens.
     */
    private void setState(PlaybackState newState) {
        // Order matters: the playlist and the cache see the new state before the screens are told,
        // and the ticker is removed first, so entering Playing restarts exactly one chain.
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        AudioItem item = getCurrentItem();
        setCacheStatus(item, newState);
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            if (showNotification) showPlayingNotification(item);
        } else if (newState == PlaybackState.Stopped) {
            // Stopped drops the foreground notification; Paused and Preparing leave it as it is.
            stopForeground(true);
        }
        Intent intent = broadcastIntent("cloud.torviria.alroqiacharia.broadcast.STATE_CHANGED");
        intent.putExtra("cloud.torviria.alroqiacharia.extra.STATE", newState.name());
        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", playerType);
        // The item travels as a Parcelable; with no current track it is the empty placeholder.
        intent.putExtra("cloud.torviria.alroqiacharia.extra.CURRENT_ITEM", item);
        send(intent);
        // Sent after every state change, with no extras.
        send(broadcastIntent("cloud.torviria.alroqiacharia.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    /**
     * The shared cache's record of the track follows the player; a track that playback leaves gets
     * what stopping gives it.
     */
    private void setCacheStatus(AudioItem item, PlaybackState newState) {
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE);
        if (cache != null && !item.isPlaceholder()) {
            // Preparing changes nothing, and the update is skipped for a placeholder item or when
            // no map is registered.
            if (newState == PlaybackState.Playing) cache.setStatus(item.uri, streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
            else if (newState == PlaybackState.Paused) cache.setStatus(item.uri, CacheItem.CacheState.PAUSED);
            else if (newState == PlaybackState.Stopped) cache.setStatus(item.uri, localPlayback ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.STOPPED);
        }
    }

    private void showPlayingNotification(AudioItem item) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not add a second one, so this can run
        // each time playback starts.
        manager.createNotificationChannel(new NotificationChannel("audio_playback", getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        Intent open = new Intent(this, Podcast26490.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // startForeground with the same id replaces the notification each time a track starts
        // playing; tapping it opens Podcast26490 without a second copy when that screen is already
        // on top.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(item.title)
                .setContentText(getString(R.string.Podcast26490_activity_title))
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build());
    }

    private void broadcastPosition(int position) {
        Intent intent = broadcastIntent("cloud.torviria.alroqiacharia.broadcast.POSITION_CHANGED");
        // FILE names the uri the position belongs to, or is empty when there is no current track.
        intent.putExtra("cloud.torviria.alroqiacharia.extra.FILE", getCurrentItem().uri);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.SEEK_POSITION", position);
        send(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = broadcastIntent("cloud.torviria.alroqiacharia.broadcast.TRACK_CHANGED");
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", currentTrackIndex);
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcastIntent("cloud.torviria.alroqiacharia.broadcast.ERROR");
        intent.putExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private Intent broadcastIntent(String action) {
        // Every broadcast carries the default category, so a receiver's filter must include it to
        // match.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The ticker, the playlist receiver and the player are all released here, so none of them
        // outlives the service.
        handler.removeCallbacks(positionUpdater);
        if (playlistLoadedReceiver != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistLoadedReceiver);
        releasePlayer();
        super.onDestroy();
    }
}
