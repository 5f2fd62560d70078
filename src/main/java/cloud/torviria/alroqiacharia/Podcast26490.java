/*
 * Runs the podcast episode screen: it shows a Playlist in a RecyclerView through PlaylistAdapter,
 * binds AudioService for playback and AudioCacheService for downloads, and keeps the rows in step
 * with both. The playlist is either built in onCreate from four resource arrays or, when
 * Playlist.isExpandable says so, loaded, expanded and saved by Podcast26490_PlaylistManager, whose
 * answers arrive as local broadcasts. onStart binds the two services and registers four receivers
 * on the LocalBroadcastManager, and onStop saves, unbinds and unregisters them. Per-track context
 * menu groups drive play, pause, stop, rewind, download, delete, share and ringtone requests, and
 * two managed dialogs fetch and show track details.
 */
package cloud.torviria.alroqiacharia;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast26490 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Shared by all instances of this screen; isParentReachable asks it whether up-navigation to a
     * parent screen is possible.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Static switch read by populateContextMenu: while true, remote uncached tracks that are not
     * queued, downloading, downloaded or playing get the download entries (groups 11 and 12).
     */
    private static boolean downloadOptionsEnabled = true;
    /**
     * Reloaded from PodcastPreferences.getPlayMode on every onStart.
     */
    private PlayMode playerMode = PlayMode.STREAM;
    /**
     * Request to start the first track once both the playlist and the audio service are available;
     * onServiceConnected and refreshPlaylistView consume it and reset it to false, and
     * autoPlayTrack takes priority over it.
     */
    private boolean startAtFirstTrack;
    /**
     * Found in onCreate; several methods cast its adapter to PlaylistAdapter, so any adapter set
     * on it must be of that type.
     */
    protected RecyclerView playlistView;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;
    private SeekBar seekBar;
    /**
     * Looked up lazily by showStatusText; playTrack and onStop set it to null so the next status
     * text looks the view up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Last status or error message shown in the title view; saved under "StatusText" so onCreate
     * can show it again after recreation.
     */
    private String statusText;
    /**
     * Toolbar color from onToolbarSwatchReady; a reported value of -1 leaves the previous color in
     * place.
     */
    private int toolbarColor;
    /**
     * These three flags gate the ringtone, notification-sound and alarm-sound context groups 1, 2
     * and 3 in onContextItemSelected; a disabled flag makes its group a no-op that still returns
     * true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both adding the share entry (group 4) to the track context menu and acting on it when
     * chosen.
     */
    private boolean shareContextEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed from the menu.
     */
    private boolean shareMenuVisible = false;
    /**
     * True when the playlist comes from Podcast26490_PlaylistManager rather than resource arrays;
     * then onStop saves it and onRestart reloads or re-expands it. Restored from instance state
     * under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; false removes it and clears refreshMenuItem.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean progressPending;
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track. Consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView handles it first.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast reused by setRepeatMode so repeated mode changes replace the visible text instead
     * of queueing new toasts.
     */
    private Toast toast = null;
    private int defaultFlagA = -536870913;
    private int defaultFlagB = -536870913;
    /**
     * Service instance obtained through the binder in onServiceConnected; it stays null until the
     * connection arrives, and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * audioBound is set only by the connection callback, while audioBindRequested is set as soon
     * as bindService is called; onStart checks both so it never binds twice, and onStop unbinds
     * when either is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Connection for AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds, runs a cache refresh and performs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds the service through serviceReference; get() can yield null, which
            // the check below tolerates.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioBound = true;
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives this screen's
                // playlist and turns its notification on.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setShowNotification(true);
                }
                else
                {
                    // If the service already holds this same playlist, the screen switches to the
                    // service's instance so the current index and playback state shown in the list
                    // match the service; a service holding some other playlist is left untouched.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setShowNotification(true);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cache states depend on what the service is playing, so they are reconciled again
                // now that the service is known.
                startCacheRefresh();
                // autoPlayTrack wins over startAtFirstTrack, and both are cleared so the start
                // happens only once even if the service reconnects.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startAtFirstTrack = false;
                }
                else
                {
                    if (startAtFirstTrack)
                    {
                        playTrack(0);
                        startAtFirstTrack = false;
                    }
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can re-evaluate goto_current_track
            // now that the service exists.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    /**
     * Created in onCreate; saveScrollPosition reads its first fully visible row and
     * restoreScrollPosition scrolls it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only while the refresh item is present in the options menu; the spinner methods set
     * its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Ringtone request held across permission prompts and the system settings screen: the request
     * code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in either means nothing
     * is pending; every decline, cancel or completed request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Bound cache service; null until cacheConnection connects and again after onStop. It is also
     * passed to the adapter so rows can show download state.
     */
    private AudioCacheService audioCacheService;
    /**
     * Same bound/requested pairing as the audio service flags: onStart uses both to avoid a second
     * bind, and onStop unbinds when either is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheManager cacheSource;
    /**
     * The latest CacheRefreshTask; onStop cancels it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Connection for AudioCacheService. On connect it activates the cache files, hands the service
     * to the adapter and runs a cache refresh.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is activated first and this screen's own cache file is then
            // passed to mergeAndDelete; onStart repeats the same two calls when the service is
            // already bound.
            audioCacheService.activate("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast26490_cache.dat");
            // Re-enables the audio notification when the service holds this playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setShowNotification(true);
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setCacheManager(audioCacheService);
            // Cache entries are now available, so their states are reconciled with the files on
            // disk and with playback.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // The adapter loses its cache manager so rows stop querying a service that has gone
            // away.
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheManager(null);
            }
        }
    };
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState while the dialog is
     * showing and re-applied after its description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog (id 2). Either fillTrackInfo or a metadata callback
     * fills them, onPrepareDialog hides each section whose text is null or empty, and all are
     * saved and restored across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3). Non-null means a fetch
     * is in progress; it is saved as "GettingTrackInfo" and cleared when a result is shown or the
     * fetch is cancelled.
     */
    AudioItem trackInfoItem;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each tick flips textBlinkOn and shows or hides the current-time view accordingly, so the
     * time display blinks while the timer runs.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (textBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    /**
     * Display rotation recorded at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    private boolean textBlinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; fetch callbacks use it to show
     * and remove dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel reset it,
     * and onCreate uses it to choose a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Running metadata task for the progress dialog; cancelled by that dialog's cancel and by
     * onDestroy.
     */
    LoaderTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Compared by isNewHtml against a live stream's uri; a match skips the status fetch. Kept
     * across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate fills it from ActivityTitles.getDefault; it is passed as the index to
     * ActivityTitles.getTitleForIndex for the fallback share text.
     */
    int themeColor = -1;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Local broadcast hub; onStart registers all four receivers on it and onStop unregisters them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Reads the service position, shows it on the seek bar and as formatted time, and reposts
     * itself on the seek bar every 1000 ms while the service is playing. It stops once playback
     * stops or the seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar == null)
                    return;
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 still goes to the seek bar, but the time text then shows 0:00
                // instead of a formatted time.
                if (seekPosition != -1)
                {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(FormatUtils.formatTime(seekPosition));
                }
                else
                {
                    seekBar.setProgress(seekPosition);
                    showCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps the play intent in a PendingIntent for AudioService. The caller supplies a fresh
     * request code because PendingIntents that differ only in extras would otherwise match each
     * other and reuse the first one's extras.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
    {
        Intent playIntent = createPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds the PLAY request for AudioService: track index, player type, playlist id, the
     * manager's prefix and an optional title. It also attaches a PendingIntent that starts
     * Podcast26490_PlaylistManager loading the saved playlist file, created with its own request
     * code from RequestCodeGenerator.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
        // A null playlist simply omits the playlist id extra.
        if (playlist != null)
            intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_MANAGER_PREFIX", Podcast26490_PlaylistManager.getPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty())
        {
            intent.putExtra("cloud.torviria.alroqiacharia.extra.TITLE", title);
        }

        Intent loadService = Podcast26490_PlaylistManager.createLoadIntent(context, "Podcast26490_playlist.json");
        PendingIntent pendingIntent = PendingIntent.getService(context, RequestCodeGenerator.nextRequestCode(), loadService, 0);
        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return intent;
    }

    /**
     * Builds the "listening to" share text for a track. With a title, the album, artist and date
     * that are present go in parentheses, separated by commas, and the uri follows after a space.
     * Example: title "Ep 1", album "A", artist "B", no date gives "Ep 1 (A, B) " plus the uri.
     * Without a title only the uri is used; with neither, the placeholder receives an empty
     * string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String trackName = audioItem.title;
            if (trackName != null && trackName.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each combination joins only the present parts: album first, then artist, then
                // the date formatted as an abbreviated calendar date from DateParser.
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackName += " (";
                    if (hasAlbum)
                    {
                        trackName += album;
                        if (hasArtist)
                            trackName += ", " + artist;
                        if (hasYear)
                            trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            trackName += artist;
                            if (hasYear)
                                trackName += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                        else
                        {
                            if (hasYear)
                                trackName += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    trackName += ")";
                }
                if (trackName.length() > 0)
                {
                    trackName += " ";
                }
                // trackName is never empty at this point, so the title part and the uri are
                // separated by one space.
                text = trackName + audioItem.uri;
            }
            else
            {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    text = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm sound (3) once
     * WRITE_EXTERNAL_STORAGE is granted. The request is stored in the pending fields first; if
     * permission is missing, the rationale dialog or the system prompt is shown and
     * onRequestPermissionsResult finishes the job. With permission already granted it calls
     * setRingtone at once with the matching RingtoneManager type.
     */
    private void setRingtoneWithPermission(int notificationType, int trackIndex)
    {
        pendingRequestCode = notificationType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The type doubles as the permission request code, so onRequestPermissionsResult's
            // cases 1 to 3 map straight back to the right sound type.
            final int requestCode = notificationType;

            // The explanation dialog is shown only when the platform says a rationale is due;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the stored pending code, which equals the type passed
                                    // in unless another request replaced it while the dialog was
                                    // open.
                                    ActivityCompat.requestPermissions(Podcast26490.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                }
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    // Declining in the dialog drops the request so no later result
                                    // acts on it.
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Back press or a tap outside the dialog counts as declining.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Types outside 1 to 3 match no case and are dropped along with the pending state.
            switch (notificationType)
            {
                case 1:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Podcast26490_PlaylistManager to load the saved playlist file, accepting a copy no older
     * than maxAgeMillis; zero rejects any saved copy. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED through PlaylistManagerReceiver, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.LOAD", null, this, Podcast26490_PlaylistManager.class);
        loadIntent.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILENAME", "Podcast26490_playlist.json");
        loadIntent.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * Shows the track info dialog for an item. The fetch fields are cleared first so the progress
     * dialog's cancel and onSaveInstanceState no longer see a fetch in progress; then, on the
     * handler's thread, the progress dialog (id 3) is removed, the text fields are filled and the
     * info dialog (id 2) is shown with its scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamStatus streamStatus)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamStatus);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, stores its enum name under
     * "REPEAT_MODE" in private shared preferences with a synchronous commit, and shows message in
     * the reused toast when it is non-empty. Options-menu callers pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = this.getSharedPreferences("cloud.torviria.alroqiacharia.SoundBoardActivity", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields from an item and an optional stream status. With a status, the
     * current song title is appended to the item title after a blank line, and a five-line block
     * lists online state (any non-zero status means online), current and unique listeners, peak
     * listeners, maximum listeners and bitrate. Artist, album and year are cleared, so those
     * sections are hidden.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStatus streamStatus)
    {
        String metadataText;
        // A null status or the value from StreamStatus.empty() yields only the item title and no
        // status block.
        if (streamStatus != null && streamStatus != StreamStatus.empty())
        {
            String lineBreak = System.getProperty("line.separator");
            if (streamStatus.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.title + lineBreak + lineBreak + streamStatus.getSongTitle();
            else
                trackInfoTitle = audioItem.title;

            boolean connected = streamStatus.status != 0;
            metadataText = getString(connected ? R.string.metadata_status_online : R.string.metadata_status_offline);
            metadataText += lineBreak;
            metadataText += getString(R.string.metadata_current_listeners, streamStatus.currentListeners, streamStatus.uniqueListeners);
            metadataText += lineBreak;
            metadataText += getString(R.string.metadata_peak_listeners, streamStatus.peakListeners);
            metadataText += lineBreak;
            metadataText += getString(R.string.metadata_max_listeners, streamStatus.maxListeners);
            metadataText += lineBreak;
            metadataText += getString(R.string.metadata_bitrate, streamStatus.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * False when there is no cache service or the name is null or empty; otherwise checks that the
     * file exists on disk.
     */
    private boolean cachedFileExists(AudioCacheService service, String fileName)
    {
        return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * True only when the uri is non-null and differs from lastBadHtml; a null uri gives false.
     * onPrepareDialog uses it to decide whether a live stream's status is fetched or the empty
     * status is shown at once.
     */
    private boolean isNewHtml(String lastHtml)
    {
        boolean newHtml = false;
        if (lastHtml != null)
        {
            newHtml = !lastHtml.equals(lastBadHtml);
        }
        return newHtml;
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener, which tells them apart
     * by the which argument; the cancel listener covers dismissal by back press or touching
     * outside.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Since Android 6.0, changing system sounds needs the WRITE_SETTINGS grant, which is given on
     * the system settings screen opened here. After storing the pending request, an explanation
     * dialog offers to open that screen for this package with request code 50; onActivityResult
     * then checks the grant and resumes the ringtone flow.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:cloud.torviria.alroqiacharia"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            Podcast26490.this.pendingRequestCode = -1;
                            Podcast26490.this.pendingTrackIndex = -1;
                            break;
                        }
                    default:
                        {
                            Podcast26490.this.pendingRequestCode = -1;
                            Podcast26490.this.pendingTrackIndex = -1;
                            break;
                        }
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Podcast26490.this.pendingRequestCode = -1;
                Podcast26490.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the service's current track when the reloaded playlist is the one the service is playing.
    private void applyServicePlaylist(Playlist localPlaylist)
    {
        if (audioService != null && localPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // When the service holds this very playlist object, no index reconciliation is
                // needed and only the playback state is copied.
                if (!servicePlaylist.equals(this.playlist))
                {
                    // A service holding another playlist is left alone; the method returns without
                    // handing this one over.
                    if (!servicePlaylist.isSamePlaylist(localPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted when it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the reloaded list,
                    // first by equals and then by uri; for example, a playing item now at position
                    // 5 of the reloaded list gives index 5. No playing item gives -1.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            serviceIndex = -1;
                            if (localPlaylist.items != null)
                            {
                                int size = localPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(localPlaylist.items.get(i)))
                                    {
                                        serviceIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (serviceIndex == -1)
                            {
                                serviceIndex = localPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid in the reloaded list leaves its current index
                    // unchanged.
                    if (localPlaylist.isValidIndex(serviceIndex))
                    {
                        localPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The reloaded list inherits the service's playback state, which
                // populateContextMenu reads through playlist.playerState.
                localPlaylist.playerState = audioService.getPlaybackState();
            }
            // Even when the service had no playlist at all, it now holds the reloaded one.
            audioService.setPlaylist(localPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the message for instance state and shows it in the track title view, looking the view
     * up only when the cached reference is null.
     */
    private void showStatusText(String status)
    {
        this.statusText = status;
        if (titleView == null)
        {
            titleView = this.findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(status);
        }
    }

    /**
     * Starts playback of a track through AudioService. The playlist's current index moves even
     * when nothing plays, and without an adapter no item is found and nothing starts. With the
     * service bound, the playlist goes to the service, a play intent carries the index and any
     * stored resume position from the cache service, and the service is started; it is also bound
     * with the same intent if not yet bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setShowNotification(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                int progress = audioCacheService.getProgress(audioItem.uri);
                // Only a non-negative stored position is sent as SEEK_TO, so the track resumes
                // where it was left.
                if (progress >= 0)
                {
                    intent.putExtra("cloud.torviria.alroqiacharia.extra.SEEK_TO", progress);
                }
            }
            this.startService(intent);
            // Forces showStatusText to look the title view up again.
            titleView = null;
            if (!audioBound)
            {
                audioBindRequested = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends a track to SetRingtoneService as the given RingtoneManager sound type. Each failed
     * precondition shows its own toast and stops: external storage must be mounted, a playlist
     * must exist, the index must be valid, the track must not be a live stream, and a plain
     * ringtone needs a device with phone service.
     */
    private void setRingtone(int trackIndex, int notificationType)
    {
        if (Podcast26490.isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(notificationType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else
                    {
                        // notificationType here is a RingtoneManager constant, so 1 is
                        // TYPE_RINGTONE; devices reporting PHONE_TYPE_NONE are refused a ringtone
                        // but can still set notification and alarm sounds.
                        if (!this.hasPhoneService() && notificationType == 1)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("cloud.torviria.alroqiacharia.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("cloud.torviria.alroqiacharia.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("cloud.torviria.alroqiacharia.SetRingtoneService.RINGTONE_TYPE", notificationType);
                            this.startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(notificationType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts and throws
     * IllegalArgumentException for anything else; every caller in this class passes one of the
     * three constants.
     */
    private String getRingtoneTypeName(int notificationType)
    {
        int notificationName = 0;
        switch (notificationType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                notificationName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                notificationName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                notificationName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + notificationType);
        }
        return this.getString(notificationName);
    }

    /**
     * Lower-cases the activity type word and appends "_event", giving "podcast_event".
     */
    private static String buildEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion of the playlist. An empty manual playlist template with this
     * screen's fixed id is handed to the manager through its static setter, then the manager is
     * started with the four track resource arrays, the playlist file name and the flag to save
     * after expanding. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist()
    {
        Intent expandService = new Intent("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast26490_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Podcast26490/podcast_playlist_0";
        playlistBuilder.type = Playlist.PlaylistType.MANUAL;
        playlistBuilder.playOrder = this.getPlayMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.detailClassName = "cloud.torviria.alroqiacharia.Podcast26490_Episode";
        Podcast26490_PlaylistManager.setPlaylist(playlistBuilder.build());
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26490_track_files);
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26490_track_titles);
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26490_track_descriptions);
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26490_track_types);
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILENAME", "Podcast26490_playlist.json");
        expandService.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandService);
        this.startRefreshSpinner();
    }

    /**
     * Shows the current playlist in the list. The first call creates the PlaylistAdapter; later
     * calls swap in the playlist and, when bound, the cache service. The saved scroll position is
     * re-applied, then a pending autoplay or first-track start is handled, but the track starts
     * only when the service is stopped or paused on a different playlist, so running playback is
     * not interrupted. Once the service is available the request is cleared whether or not the
     * track started.
     */
    private void refreshPlaylistView()
    {
        if (this.playlistView == null)
        {
            return;
        }
        else
        {
            if (this.playlistView.getAdapter() == null)
            {
                this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
            }
            else
            {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                    {
                        playlistAdapter.setCacheManager(audioCacheService);
                    }
                }
            }
            restoreScrollPosition();
            if (playlist != null)
            {
                if (audioService != null)
                {
                    if (autoPlayTrack >= 0)
                    {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                        {
                            this.playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        startAtFirstTrack = false;
                    }
                    else
                    {
                        if (startAtFirstTrack)
                        {
                            boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                            {
                                this.playTrack(0);
                            }
                            startAtFirstTrack = false;
                        }
                    }
                }
            }
            return;
        }
    }

    private Playlist.PlayOrder getPlayMode()
    {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null)
        {
            if (playlist != null)
            {
                playOrder = playlist.playOrder;
            }
            else
            {
                if (audioService != null)
                {
                    playOrder = audioService.getPlayOrder();
                }
                else
                {
                    playOrder = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }
        return playOrder;
    }

    /**
     * Scrolls the list to the row index saved under "listIndex" in this activity's private
     * preferences, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int scrollIndex = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Writes the time text, looking up the time_current view only while the cached reference is
     * null.
     */
    private void showCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Saves the first fully visible row under "listIndex" (0 when the layout manager reports -1
     * because no row is fully visible) together with the playlist's playback state name and
     * current index. Runs on every onPause and before a refresh, so restoreScrollPosition can
     * return to the same row.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same
     * playlist; prev/next use it to choose between service actions and stepping the local
     * playlist, and AudioServiceReceiver uses it to ignore other playlists' broadcasts.
     */
    private boolean isPlayingThisPlaylist()
    {
        boolean playingThisPlaylist = false;
        if (audioService != null && playlist != null)
        {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                playingThisPlaylist = true;
        }
        return playingThisPlaylist;
    }

    /**
     * Below Android 6.0 there is no separate WRITE_SETTINGS grant, so the answer is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Starts a new reconciliation pass over the cache entries; called when either service connects
     * and when a cache file finishes loading.
     */
    private void startCacheRefresh()
    {
        cacheTask = new CacheRefreshTask();
        if (cacheTask != null)
            cacheTask.execute();
    }

    /**
     * Reports false only when the telephony manager says the device has no phone radio type; when
     * no telephony manager is available the device is assumed to have phone service.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasPhoneService = true;
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Only a fully mounted state counts here, unlike CacheRefreshTask, which also accepts
     * read-only mounts.
     */
    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * With the refresh item present its action view becomes the spinner layout; otherwise
     * progressPending records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.refresh_spinner);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }
    }

    /**
     * Also clears progressPending so a later menu rebuild does not restart the spinner.
     */
    private void stopRefreshSpinner()
    {
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Hands the current playlist to the manager through its static setter and starts a SAVE of the
     * playlist file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.action.SAVE", null, this, Podcast26490_PlaylistManager.class);
        saveIntent.putExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.FILENAME", "Podcast26490_playlist.json");

        Podcast26490_PlaylistManager.setPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Opens the episode detail screen for a track, passing the index as TRACK_INDEX and sharing
     * this playlist through the manager's static setter. CLEAR_TOP brings an existing detail
     * screen to the front instead of stacking another, and the start is handed to
     * AdHelper.showInterstitial as a runnable. Negative indexes are ignored.
     */
    @Override
    public final void openEpisode(int trackIndex)
    {
        if (trackIndex >= 0)
        {
            Intent intent = new Intent(this, Podcast26490_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", trackIndex);
            Podcast26490_PlaylistManager.setPlaylist(playlist);
            AdHelper.showInterstitial(this, new StartActivityRunnable(this, intent));
        }
    }

    /**
     * Fills a track's context menu. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries the track index. Remote tracks that are
     * neither local files nor cached get download, cancel, stream and transport entries; other
     * tracks get play, transport and delete entries. Only the header and share entry are added
     * while the cache service is unbound.
     */
    @Override
    public final void populateContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = this.playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null)
            {
                // Starts true and is cleared below unless the service holds this playlist and the
                // track is its current one.
                boolean playingThis = true;
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !this.audioCacheService.isCached(audioItem.uri))
                {
                    if (Podcast26490.downloadOptionsEnabled)
                    {
                        boolean canDownload = false;
                        if (this.audioCacheService != null)
                        {
                            CacheItem.CacheState cacheState = this.audioCacheService.getStatus(audioItem.uri);
                            // Downloading is offered only when the track is not queued,
                            // downloading, downloaded or playing; download-and-play is
                            // additionally hidden while the track is streaming.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload)
                        {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING)
                            {
                                contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING)
                    {
                        contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    boolean canStream = false;
                    if (this.audioCacheService != null)
                    {
                        CacheItem.CacheState cacheState = this.audioCacheService.getStatus(audioItem.uri);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream)
                    {
                        contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_stream);
                    }
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex))
                    {
                        playingThis = false;
                    }
                    // For remote tracks the live service state decides pause and stop, and inside
                    // the stop case rewind appears when the service position is past zero.
                    if (playingThis && this.audioService.isPlaying())
                    {
                        contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playingThis && (this.audioService.isPlaying() || this.audioService.isPaused()))
                    {
                        contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0)
                        {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        // For a track that is not the one playing, rewind is offered when the
                        // cache service has a stored position above zero, so that position can be
                        // reset.
                        int mediaPosition = this.audioCacheService.getProgress(audioItem.uri);
                        if (mediaPosition > 0)
                        {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrent(trackIndex))
                    {
                        playingThis = false;
                    }
                    // Local or cached tracks use the playlist's playback state, which
                    // applyServicePlaylist copies from the service. Play is offered unless this
                    // track is current and playing; pause while playing or preparing; stop unless
                    // stopped.
                    AudioService.PlaybackState playbackState = this.playlist.playerState;
                    if (!playingThis || playbackState != AudioService.PlaybackState.Playing)
                    {
                        contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (playingThis)
                    {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
                        {
                            contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped)
                        {
                            contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getCurrentPosition() > 0)
                        {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else
                    {
                        int mediaPosition = this.audioCacheService.getProgress(audioItem.uri);
                        if (mediaPosition > 0)
                        {
                            contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for tracks with a cached copy.
                    if (audioItem != null && this.audioCacheService.isCached(audioItem.uri))
                    {
                        contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareContextEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Podcast26490_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the WRITE_SETTINGS screen (request code 50). If the grant is now
     * present and a request is pending, the ringtone flow restarts and goes on to the storage
     * permission check; otherwise the pending request is dropped. Every result still reaches the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport controls. Play hands the playlist to the service and starts the
     * current track (0 without a playlist); pause and stop forward to the service. Previous and
     * next go to the service when it holds this playlist, otherwise they only move the local
     * playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch(view.getId())
            {
                case R.id.play:
                {
                    // Without a bound service the play button does nothing.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null)
                            trackIndex = playlist.getCurrentIndex();
                        intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
                        this.startService(intent);
                        Podcast26490.buildEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev:
                {
                    if (this.isPlayingThisPlaylist())
                    {
                        this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            // Moving the local index only changes which row is marked current;
                            // nothing starts playing.
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.next:
                {
                    if (this.isPlayingThisPlaylist())
                    {
                        this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                {
                    if (getPlayMode() == Playlist.PlayOrder.SEQUENTIAL)
                    {
                        Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                    }
                    else
                    {
                        Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                }
                case R.id.indicator_repeat:
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                        {
                            Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                            String text = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(mode, text);
                            break;
                        }
                        case ONE_TRACK:
                        {
                            Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                            String text = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(mode, text);
                            break;
                        }
                        case ALL_TRACKS:
                        {
                            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                            String text = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(mode, text);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id holding the track index; an
     * item id of -1 or an unknown group goes to the superclass. Groups 1 to 3 set sounds, 4
     * shares, 11 and 12 download, 13 cancels, 14 and 15 play, 16 and 17 pause and stop, 18
     * rewinds, 19 deletes, and group 6 opens track info. Every handled group returns true even
     * when its preconditions stop it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem baseMenuItem)
    {
        int itemId = baseMenuItem.getItemId();
        if (itemId != -1)
        {
            int groupId = baseMenuItem.getGroupId();
            if (groupId != 6)
            {
                Intent intent = null;
                switch (groupId)
                {
                    case 1:
                        // Each sound group first checks WRITE_SETTINGS: granted goes straight to
                        // the storage permission step, otherwise the settings screen is offered
                        // with the request saved for later.
                        if (ringtoneEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                setRingtoneWithPermission(1, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                setRingtoneWithPermission(2, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled)
                        {
                            if (this.canWriteSettings())
                            {
                                setRingtoneWithPermission(3, itemId);
                            }
                            else
                            {
                                requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        if (shareContextEnabled)
                        {
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null)
                                {
                                    // The text from describeItem is sent with ACTION_SEND as plain
                                    // text; an empty result falls back to "listening to" with the
                                    // activity title.
                                    String text = describeItem(audioItem);
                                    if (text.length() == 0)
                                    {
                                        text = this.getString(R.string.listening_to, ActivityTitles.getTitleForIndex(this, themeColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    case 11:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // A fresh request code keeps this track's play PendingIntent
                                // distinct from those made for other tracks, so each download
                                // carries its own track index.
                                int requestCode = RequestCodeGenerator.nextRequestCode();
                                PendingIntent pendingIntent = Podcast26490.createPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
                                if (pendingIntent == null)
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                                else if (audioCacheService != null)
                                {
                                    audioCacheService.startDownloadWithOptions(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // When the cache service is not bound, the download is
                                    // requested by starting it with the DOWNLOAD action and the
                                    // uri, AUTOPLAY set and the play PendingIntent as extras.
                                    Intent downloadIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT", pendingIntent);
                                    this.startService(downloadIntent);
                                }
                                Podcast26490.buildEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                            {
                                // Without a bound cache service the download is still requested by
                                // starting the service with a DOWNLOAD intent and AUTOPLAY false.
                                if (audioCacheService == null)
                                {
                                    Intent downloadIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                }
                                else
                                {
                                    audioCacheService.startDownload(audioItem.uri, false);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (this.playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;
                    // Stream (14) and play (15) both start the track through playTrack.
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        Podcast26490.buildEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                    {
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen track is its current one; otherwise the choice is ignored.
                        boolean isPlayingPlaylistTrack = false;
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                        {
                            isPlayingPlaylistTrack = true;
                        }
                        if (isPlayingPlaylistTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setShowNotification(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    }
                    case 17:
                    {
                        boolean isPlayingPlaylistTrack = false;
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                        {
                            isPlayingPlaylistTrack = true;
                        }
                        if (isPlayingPlaylistTrack)
                        {
                            audioService.playerType = 2;
                            audioService.setShowNotification(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                        break;
                    }
                    case 18:
                        if (audioService != null && playlist != null)
                        {
                            // For the playing track the service seeks to 0 and the stored position
                            // is cleared; for any other track only the stored position is cleared,
                            // which needs the cache service. The list is redrawn whenever
                            // something was reset.
                            boolean resetForPlayingTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId);
                            if (resetForPlayingTrack)
                            {
                                audioService.playerType = 2;
                                audioService.setShowNotification(true);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                }
                            }
                            else
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(itemId), 0);
                                    resetForPlayingTrack = true;
                                }
                            }
                            if (resetForPlayingTrack)
                            {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null)
                            {
                                // As with downloads, an unbound cache service is reached by
                                // starting it with a DELETE intent carrying the uri.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                }
                                else
                                {
                                    Intent deleteIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", audioItem.uri);
                                    this.startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(baseMenuItem);
                }
            }
            else if (playlist != null)
            {
                // Group 6: remembers the item and shows the progress dialog (id 3);
                // onPrepareDialog then starts the fetch for trackInfoItem.
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null)
                {
                    trackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(baseMenuItem);
    }

    /**
     * Sets up the list, restores saved dialog, status and refresh state, reads the autoplay
     * request and obtains the playlist. When the manager is idle, an expandable playlist is
     * requested from it and any other playlist is built here from four parallel resource arrays;
     * when it is busy, a fresh start only recomputes the flags, and the spinner is resumed if the
     * manager is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // This local starts from the saved flag but also becomes true when a fetch was in
        // progress, so it can differ from the field of the same name.
        boolean showingTrackInfo;
        super.onCreate(savedInstanceState);
        // Obtained here so it exists before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast26490_activity_title);
        playlistView = this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = ActivityTitles.getDefault(this);
        }
        if (savedInstanceState != null)
        {
            // The keys read here must match the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                this.showStatusText(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null)
        {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.startAtFirstTrack = false;
        // While the manager is busy no second load or build is started.
        if (!Podcast26490_PlaylistManager.isBusy(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable)
            {
                refreshNeeded = true;
                long maxAgeMs;
                // Either form of the track-info flag forces a max age of zero, which makes the
                // manager accept no cached copy. Otherwise a saved playlist up to one day old is
                // reused.
                if (!this.showingTrackInfo && !showingTrackInfo)
                    maxAgeMs = DateUtils.DAY_IN_MILLIS;
                else
                    maxAgeMs = 0L;
                this.loadPlaylist(maxAgeMs);
            }
            else
            {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Podcast26490/podcast_playlist_0";
                playlistBuilder.stage = Playlist.PlaylistBuilder.BuildStage.STARTED;
                Resources resources = this.getResources();
                // The four arrays are read in parallel: entry i of each gives the file, title,
                // description and AudioType name of track i.
                String[] trackFiles = resources.getStringArray(R.array.Podcast26490_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Podcast26490_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Podcast26490_track_descriptions);
                String[] trackTypeNames = resources.getStringArray(R.array.Podcast26490_track_types);
                playlistBuilder.items = null;
                playlistBuilder.stage = Playlist.PlaylistBuilder.BuildStage.STARTED;
                buildTracks:
                {
                    // The arrays must all exist and have equal lengths; otherwise items stays
                    // null. For example, three files with only two titles leaves items null.
                    if (trackFiles != null && trackTitles != null && trackDescriptions != null && trackTypeNames != null && trackFiles.length == trackTitles.length && trackFiles.length == trackDescriptions.length && trackFiles.length == trackTypeNames.length)
                    {
                        playlistBuilder.items = new ArrayList<>(trackFiles.length);
                        for (int i = 0; i < trackFiles.length; i++)
                        {
                            // The labelled break skips stamping the build as finished if its stage
                            // has become CANCELLED.
                            if (playlistBuilder.stage == Playlist.PlaylistBuilder.BuildStage.CANCELLED)
                                break buildTracks;
                            String filePath = trackFiles[i];
                            // AudioType.valueOf throws IllegalArgumentException when a type name
                            // matches no constant.
                            AudioItem.AudioType audioType = AudioItem.AudioType.valueOf(trackTypeNames[i]);
                            AudioItem.AudioItemBuilder audioItemBuilder = new AudioItem.AudioItemBuilder();
                            audioItemBuilder.uri = filePath;
                            audioItemBuilder.title = trackTitles[i];
                            audioItemBuilder.description = trackDescriptions[i];
                            audioItemBuilder.type = audioType;
                            AudioItem audioItem = audioItemBuilder.build();
                            playlistBuilder.items.add(audioItem);
                        }
                    }
                    // Reached after the loop or when the array check fails, so the playlist is
                    // still stamped and finished in that case.
                    playlistBuilder.timestamp = System.currentTimeMillis();
                    playlistBuilder.stage = Playlist.PlaylistBuilder.BuildStage.FINISHED;
                }
                playlistBuilder.type = Playlist.PlaylistType.MANUAL;
                playlistBuilder.playOrder = this.getPlayMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.detailClassName = "cloud.torviria.alroqiacharia.Podcast26490_Episode";
                playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags; a recreated activity keeps the values
            // restored from its bundle.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Podcast26490_PlaylistManager.isExpanding(this))
            {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Creates the managed dialogs: id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog to fill, and id 3 is an indeterminate progress dialog
     * shown while details are fetched. The system caches each created dialog, so removeDialog(3)
     * is used to discard the progress dialog before it is shown again.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog either way clears showingTrackInfo so it is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a fetch is running: it aborts the task,
                        // forgets the item and discards the dialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and adjusts it to the screen's flags: the share item is pinned
     * with an icon or removed, and the refresh item is kept and remembered only while
     * refreshNeeded, starting its spinner if a request was queued before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Aborts any running metadata fetch and drops the item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices apply only with a playlist and show no toast;
     * goto_current_track opens the detail screen for the service's current track of this playlist
     * or shows a toast; refresh saves the scroll position and re-expands the playlist; share
     * builds text from the service's now-playing data or from the current playlist item. Unhandled
     * items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem baseItem)
    {
        boolean handled = false;
        switch (baseItem.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.PlayOrder mode = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                if (playlist != null && audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingPlaylist && trackIndex != -1)
                    {
                        Intent intent = new Intent(this, Podcast26490_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast26490_PlaylistManager.setPlaylist(playlist);
                        this.startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                saveScrollPosition();
                expandPlaylist();
                Podcast26490.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";
                // Uses the service's now-playing text unless it equals the no_track placeholder,
                // then appends the current item's uri after a space.
                if (this.audioService != null && this.audioService.hasNowPlaying())
                {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(this.getString(R.string.no_track)))
                    {
                        text = this.getString(R.string.listening_to, trackName);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else
                {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                    {
                        text = this.describeItem(this.playlist.getCurrentItem());
                    }
                }
                // Empty text falls back to "listening to" with the activity title chosen through
                // themeColor.
                if (text.length() == 0)
                {
                    text = this.getString(R.string.listening_to, ActivityTitles.getTitleForIndex(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(baseItem);
    }

    /**
     * Saves the scroll position on every pause and resets the configuration-change marker.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        this.saveScrollPosition();
        this.configChanging = false;
    }

    /**
     * Fills a managed dialog before each showing. For the info dialog (id 2) the title falls back
     * to a placeholder, and each of the artist, album, year, status and description sections shows
     * its heading, divider and text only when its text is non-empty, hiding all three otherwise.
     * For the progress dialog (id 3) it starts the details fetch for trackInfoItem, choosing the
     * task by track type.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String infoTitle;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        infoTitle = trackInfoTitle;
                    else
                        infoTitle = getString(R.string.track_has_no_title);
                    titleText.setText(infoTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posting delays the scroll until the dialog has laid out the
                            // description, so the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            if (dialogId == 3)
            {
                final AudioItem audioItem = this.trackInfoItem;
                if (audioItem != null)
                {
                    // Live streams fetch the stream status only when isNewHtml allows it;
                    // otherwise the info dialog opens at once with the empty status.
                    if (audioItem.type.isLiveStream())
                    {
                        if (this.isNewHtml(audioItem.uri))
                        {
                            this.trackInfoItem = audioItem;
                            MetadataFetchTask.Callback callback = new MetadataFetchTask.Callback() {
                                @Override
                                public void onStatusLoaded(StreamStatus streamStatus) {
                                    showTrackInfo(audioItem, streamStatus);
                                }
                            };
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = metadataFetchTask;
                            metadataFetchTask.execute(audioItem.uri);
                            return;
                        }
                        showTrackInfo(audioItem, StreamStatus.empty());
                        return;
                    }
                    // Other tracks read their title, artist, album and year; the callback clears
                    // the fetch fields and posts the dialog change to the handler's thread.
                    this.trackInfoItem = audioItem;
                    LoaderTask.Callback callback = new LoaderTask.Callback() {
                        @Override
                        public void onMetadataLoaded(final String title, final String artist, final String album, final String year) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty fetched title falls back to the playlist's
                                        // title; null artist, album or year become empty strings
                                        // so their sections are hidden.
                                        if (title != null && title.length() > 0)
                                            trackInfoTitle = title;
                                        else
                                            trackInfoTitle = audioItem.title;
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets, prefixed by the playlist's
                    // audio folder when one is set; for example folder "audio" and uri "ep1.mp3"
                    // open "audio/ep1.mp3".
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try
                        {
                            String filePath = audioItem.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                filePath = audioFolder + "/" + filePath;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then shows the item's own title and description instead.
                            assetMetadataTask.execute(getAssets().openFd(filePath));
                            return;
                        }
                        catch (IOException exception)
                        {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        fillTrackInfo(audioItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any remaining track is read from its uri.
                    RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                    trackInfoTask = remoteMetadataTask;
                    remoteMetadataTask.execute(audioItem.uri);
                    return;
                }
                // With no item to fetch, the progress dialog is removed again on the handler's
                // thread.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and the playlist has
     * a current index, the same test onOptionsItemSelected applies before opening the detail
     * screen.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            boolean visible = false;
            if (playlist != null && audioService != null)
            {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playingPlaylist && trackIndex != -1)
                    visible = true;
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from setRingtoneWithPermission: request codes 1, 2 and
     * 3 map to ringtone, notification and alarm, and the sound is set only when the first result
     * is granted. Other codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the activity restarts after being stopped, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED triggers a new expansion and SAVED a load accepting a copy
     * up to one day old; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Podcast26490_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else {
                if(status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change before delegating.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The track info scroll offset
     * is captured from the dialog's scroll view only while the dialog is showing; otherwise no
     * offset is written and onCreate falls back to 0. A fetch in progress is saved as its item so
     * onCreate can tell that a fetch was running.
     */
    @Override
    public void onSaveInstanceState(Bundle outBundle)
    {
        View scrollView;
        super.onSaveInstanceState(outBundle);
        if (trackInfoItem != null)
        {
            outBundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outBundle.putString("LastBad7Html", lastBadHtml);
        outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outBundle.putString("TrackInfoTitle", trackInfoTitle);
        outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
        outBundle.putString("TrackInfoArtist", trackInfoArtist);
        outBundle.putString("TrackInfoYear", trackInfoYear);
        outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outBundle.putString("TrackInfoDescription", trackInfoDescription);
        outBundle.putBoolean("StartProgressWhenActionReady", progressPending);
        outBundle.putBoolean("NeedRefreshAction", refreshNeeded);
        outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outBundle.putString("StatusText", statusText);
    }

    /**
     * Connects to the services and broadcasts each time the screen becomes visible. The audio
     * service is bound only, while the cache service is both started and bound, so it stays
     * running after onStop unbinds it. When the cache service is already bound its files are
     * activated again. Each receiver is registered only if its field is null, and onStop
     * unregisters and clears all four.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerMode = PodcastPreferences.getPlayMode(this);
        if (!audioBound && !audioBindRequested)
        {
            audioBindRequested = true;
            Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.START", null, this, AudioService.class);
            intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            Intent intent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else
        {
            if (cacheBound && audioCacheService != null)
            {
                audioCacheService.activate("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast26490_cache.dat");
            }
        }
        if (cacheReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DELETED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.LOADED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cloud.torviria.alroqiacharia.broadcast.STATE_CHANGED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.broadcast.POSITION_CHANGED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.broadcast.TRACK_CHANGED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cloud.torviria.alroqiacharia.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("cloud.torviria.alroqiacharia.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * Releases what onStart acquired. An expandable playlist is saved unless the manager is
     * already saving; the cache pass is cancelled; the audio service is unbound; the adapter drops
     * the cache service, which is asked to save before being unbound and cleared; all four
     * receivers are unregistered; the cached views are dropped and the spinner stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast26490_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = ((PlaylistAdapter)this.playlistView.getAdapter());
        if (adapter != null)
            adapter.setCacheManager(null);
        // Called before the unbind below, while audioCacheService still holds the bound instance.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int alpha) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keeps the list in step with cache broadcasts: status changes redraw the rows, deletion of a
     * track in this playlist shows a toast, a finished load of either cache file re-runs the
     * reconciliation and redraws, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String extraValue;
            if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADED".equals(action) || "cloud.torviria.alroqiacharia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                extraValue = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                if (extraValue != null && extraValue.length() > 0 && playlist != null)
                    playlist.indexOf(extraValue);
            }
            else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.DELETED".equals(action))
            {
                extraValue = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
                if (extraValue != null && extraValue.length() > 0 && playlist != null && playlist.indexOf(extraValue) != -1)
                    Toast.makeText(Podcast26490.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
            else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.LOADED".equals(action))
            {
                extraValue = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
                // Only this screen's two cache files trigger a refresh; loads of other files are
                // ignored.
                if (extraValue != null && (extraValue.equals("audio_cache.dat") || extraValue.equals("Podcast26490_cache.dat")))
                {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.CANCELLED".equals(action))
            {

            }
            else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR".equals(action))
            {
                extraValue = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE");
                if (extraValue != null && extraValue.length() > 0)
                    Toast.makeText(Podcast26490.this, extraValue, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what AudioService is playing. It returns whether any record changed, and
     * onPostExecute then redraws the list on the main thread. The loops stop early once the task
     * is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask()
        {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The services are read once, since onStop and onDestroy clear the fields while this
            // pass may still run.
            AudioCacheService audioCacheService = Podcast26490.this.audioCacheService;
            AudioService audioService = Podcast26490.this.audioService;
            boolean changed = false;
            if (playlist != null && audioCacheService != null)
            {
                // A read-only mount still counts, since the pass only checks that cached files
                // exist.
                String state = Environment.getExternalStorageState();
                boolean storageMounted = false;
                if(Environment.MEDIA_MOUNTED.equals(state))
                    storageMounted = true;
                else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    storageMounted = true;
                // Queued downloads are started only while the network is available.
                boolean connected = ConnectivityChecker.isNetworkAvailable();
                String fileName;
                if(audioService != null)
                {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist an empty item stands in, so no row
                    // counts as playing.
                    AudioItem serviceItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = playlist.size();
                    for(int i = 0; i < listSize && !this.isCancelled(); ++i) {
                        AudioItem listItem = playlist.getItem(i);
                        if(listItem != null) {
                            fileName = listItem.uri;
                            boolean trackIsPlaying = listItem.isSameAs(serviceItem);
                            if(audioCacheService.contains(fileName)) {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                // A kept entry loses its keep flag when storage is unmounted or
                                // its file is gone; a downloaded entry not yet kept is marked kept
                                // if its file exists and reset to NONE otherwise. Example: a kept
                                // file removed from storage becomes unkept and changed turns true.
                                if(cacheItem.keep) {
                                    if(!(storageMounted && cachedFileExists(audioCacheService, fileName))) {
                                        audioCacheService.setKeep(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageMounted && cachedFileExists(audioCacheService, fileName)) {
                                        audioCacheService.setKeep(fileName, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheStatus = cacheItem.status;
                                // A queued remote, non-live track is started downloading here when
                                // connected.
                                if(connected && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if(listItem.isRemote() && !listItem.type.isLiveStream()) {
                                        audioCacheService.startDownload(listItem.uri, false);
                                    }
                                }
                                else if((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !trackIsPlaying)) {
                                    // An entry still marked playing or streaming whose track is no
                                    // longer the service's current one is set to STOPPED.
                                    audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if(playingPlaylist && trackIsPlaying) {
                                CacheItem.CacheState status;
                                if(audioService.isPlaying()) {
                                    if(audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(fileName, status);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the keep and downloaded checks run; playback
                    // states are left untouched.
                    int listSize = playlist.size();
                    for (int i = 0; i < listSize && !this.isCancelled(); ++i)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if(audioItem != null)
                        {
                            fileName = audioItem.uri;
                            if(audioCacheService.contains(fileName))
                            {
                                CacheItem cacheItem = audioCacheService.getItem(fileName);
                                if(cacheItem.keep)
                                {
                                    if(storageMounted && cachedFileExists(audioCacheService, fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setKeep(fileName, false);
                                }
                                else
                                {
                                    if(cacheItem.status != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(storageMounted && cachedFileExists(audioCacheService, fileName))
                                    {
                                        audioCacheService.setKeep(fileName, true);
                                    } else {
                                        audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Redraws only for an uncancelled pass that changed something and while the list view
            // exists.
            if(!this.isCancelled() && changed && playlistView != null) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to AudioService broadcasts only while the service holds this playlist: state changes
     * redraw the rows, position changes move the seek bar and time text, and errors show their
     * message as status text.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("cloud.torviria.alroqiacharia.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("cloud.torviria.alroqiacharia.extra.STATE");
                intent.getIntExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("cloud.torviria.alroqiacharia.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    showCurrentTime(FormatUtils.formatTime(seekPosition));
                }
            } else if ("cloud.torviria.alroqiacharia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.torviria.alroqiacharia.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("cloud.torviria.alroqiacharia.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Reacts to Podcast26490_PlaylistManager broadcasts. A loaded or expanded playlist replaces
     * the current one with repeat OFF and the current play order, is reconciled with the service
     * and shown; a loaded one is also saved back. A missing saved copy triggers an expansion, and
     * an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playIfStopped = false;
            if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new playlist
                // afterwards when it had none or held the previous one.
                playIfStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayMode();

                Playlist loadedPlaylist = Podcast26490_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (playIfStopped)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playIfStopped = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = getPlayMode();

                Playlist loadedPlaylist = Podcast26490_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    applyServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playIfStopped)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshSpinner();
            } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("cloud.torviria.alroqiacharia.Podcast26490.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("cloud.torviria.alroqiacharia.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"cloud.torviria.alroqiacharia.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "cloud.torviria.alroqiacharia.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
