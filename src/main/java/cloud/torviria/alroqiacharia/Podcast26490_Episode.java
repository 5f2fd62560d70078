/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, stream,
 * download, share or delete it. onStart binds to an audio playback service and an audio cache
 * service and registers three local broadcast receivers; onStop unbinds both services and
 * unregisters the receivers. Each service has a connected or bound flag plus a pending flag, so a
 * bind is never requested twice. trackIndex picks the episode, and loadTrack fills the views and
 * then pulls status, seek position and menu state from whichever services are bound. Playback
 * commands go to the audio service as intents; download and delete actions go through the bound
 * cache service, or through a start-service intent when the cache service is not bound yet.
 */
package cloud.torviria.alroqiacharia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import cloud.torviria.alroqiacharia.CacheItem.CacheState;

public class Podcast26490_Episode extends AndromoActivity {

	/**
	 * Reconciles this screen's playlist with the service's copy once the bind completes. If the
	 * service has no list, or holds a different list that is not preparing, playing or paused, our
	 * list is handed over. If both describe the same playlist, the service's copy is adopted. If
	 * this screen has no list, it takes the service's list only when that list was recorded for
	 * this activity class.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {	
			// The binder carries only a reference to the service, which can already be cleared;
			// when it yields null the connection is left unmarked, and onStop still unbinds it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) return;
			
			audioServiceConnected = true;
			// setupSeekBar runs before the playlist is reconciled below, so its current-track test
			// uses whatever playlist this screen held at connect time.
			setupSeekBar();
			
			if (playlist != null) {				
				Playlist serviceList = audioService.getPlaylist();
				
				if (serviceList == null || serviceList.size() == 0) {
					// If service has an empty playlist but we've been passed a playlist, 
					// pass our playlist to the service
					audioService.setPlaylist(playlist);
					// The value 2 is also sent as PLAYER_TYPE in every intent this activity
					// builds, and AudioServiceReceiver ignores STATE_CHANGED broadcasts that carry
					// any other player type.
					audioService.playerType = 2;
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// If playlists match, use service's copy (may have a different current index, etc.)
						playlist = serviceList; 
					} else if (serviceList.playerState != AudioService.PlaybackState.Preparing
							&& serviceList.playerState != AudioService.PlaybackState.Playing
							&& serviceList.playerState != AudioService.PlaybackState.Paused) {
						// The service's playlist is not active, so pass ours
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Invalidating the menu makes onPrepareOptionsMenu run again now that audioService
				// is set, so the go-to-current-track item can appear.
				supportInvalidateOptionsMenu();
				
				// When the service is paused on the very item shown here, stopBlinking is called.
				// That starts titleBlinker, so the current-time view alternates between visible
				// and invisible while playback is paused.
				if (audioService != null && 
						playlist.getCurrentIndex() == trackIndex && 
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
	            // Preserve playlist across activity instance states
				Playlist serviceList = audioService.getPlaylist();				
				if (serviceList != null && serviceList.size() > 0 && audioService.playerType == 2) {
					String className = Podcast26490_Episode.this.getClass().getName();
					// The service's list is adopted only if its stored activity class name equals
					// this class's full name, or this name contains the stored suffix. A list set
					// up by another screen is left alone, and this screen keeps no playlist.
					if (className.equals(serviceList.activityClassName) || className.contains(serviceList.activityClassSuffix)) {
						playlist = serviceList;	
						// Moves this screen to the track the service is currently on, because no
						// track index came with the adopted list.
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// audioBindPending is not cleared here. onStop unbinds whenever either flag is still
			// set.
			audioServiceConnected = false;
			audioService = null;
		}
	};
	
	/**
	 * The cache service is flagged as bound even when the binder's reference has already been
	 * cleared. In that case the null check below skips all work, and onStart will not bind again
	 * until onStop resets the flag.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {	
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			
			if (audioCacheService != null) {
				// The same activate and mergeAndDelete pair runs again in onStart when the service
				// is already bound, so both cache file names are applied on every start.
				audioCacheService.activate("audio_cache.dat");
				audioCacheService.mergeAndDelete("Podcast26490_cache.dat");

				// Saved progress is restored into the seek bar only when this track is not the one
				// the audio service is on. For the live track, setupSeekBar and progressUpdater
				// read the position from the service instead.
				boolean isCurrentTrack = true;

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFromCache(item.uri);
						if (audioService == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
							isCurrentTrack = false;
						}
						if (!isCurrentTrack) {
							restoreCachedProgress(item.uri);
						}							
					}
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};
	
	// Parent class in activity hierarchy
	int parentIndex = -1;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	/**
	 * These three receivers are non-null exactly while they are registered. onStop unregisters
	 * them and sets them to null, and onStart then creates and registers new ones.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	
	/**
	 * Set only while the binding is live. The field is null before the first connection, after a
	 * disconnect and after onStop, so every user checks it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * The playlist shown here. It is fetched from Podcast26490_PlaylistManager in onStart and
	 * onNewIntent, and it may be swapped for the audio service's own copy when both describe the
	 * same playlist.
	 */
	private Playlist playlist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * -1 means no track is loaded. The value is saved under "Track" in onSaveInstanceState and
	 * read back in onCreate. loadTrack changes it only when the playlist has an item at the new
	 * index.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	private int toolbarColor;
	/**
	 * Replaced by applyThemeColor with either the resolved toolbar theme color or the swatch text
	 * color. The tint and text colors are always read from this field.
	 */
	private int themeColor = -536870913;
	
	/**
	 * Connected is set in onServiceConnected. Pending is set when a bind is requested and cleared
	 * only in onStop, so a started bind is released even if it never connected.
	 */
	private boolean audioServiceConnected;
	private boolean audioBindPending;

	private SeekBar seekBar;
	private ProgressBar downloadProgressBar;
	private TextView statusTextView, currentTimeView, totalTimeView;
	private boolean cacheServiceBound;
	private boolean cacheBindPending;
	/**
	 * These menu item fields stay null until onCreateOptionsMenu runs, so every method that
	 * touches them checks for null first.
	 */
	private MenuItem goToCurrentTrackItem;

	private final Handler handler = new Handler();
	/**
	 * Flipped after every tick, so the view alternates between VISIBLE and INVISIBLE.
	 */
	private boolean titleBlinkVisible;
	// Toggles the current time view on every tick
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	
	// Options menu preference
	private static boolean downloadsEnabled = true;
	
	// Seek Bar
	private SeekBar getSeekBar() {
		// Looks the view up lazily. onStop sets seekBar to null, so the next call finds the view
		// again.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	// Cached preference
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Runs every 1000 ms while the service is playing. It moves the bar only when the service's
	 * playlist and track index match this screen. Once the service is paused or stopped, or onStop
	 * clears seekBar, the runnable stops reposting itself and the loop ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null) {
				if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
					boolean isCurrentTrack = true;

					if (playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || audioService.currentTrackIndex != trackIndex) {
						isCurrentTrack = false;
					}

					if (isCurrentTrack) {
						int position = audioService.getCurrentPosition();
						// A position of 0 or less shows the bar at its start with "0:00". For
						// example, a service that has not started decoding yet shows 0:00.
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(FormatUtils.formatTime(position));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// Button listeners
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Button views
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the receiver registration in onStart and the matching unregistration in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
		        
		setToolbarTitle(R.string.Podcast26490_activity_title);

		// The controls stub is inflated with the episode_controls layout. If inflation yields no
		// view, the stub is hidden so it takes no space.
		ViewStub controls = findViewById(R.id.music_controls);
		if (controls != null) {
			controls.setLayoutResource(R.layout.episode_controls);
			// NO_ID leaves the inflated layout without a new id, so lookups by the ids inside
			// episode_controls still work.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

        // Would be great if there were findViewsById(View, ids...), too
        if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, pause button or button strip opens the menu built
			// in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

        if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

        if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {			
			registerForContextMenu(buttonsView);
		}

        // Each name in the parent class array gets the package name and a dot in front, and is
        // compared with the parent's full class name. For example, the entry "Podcast26490"
        // becomes "cloud.torviria.alroqiacharia.Podcast26490", and parentIndex takes its position
        // j. If no entry matches, parentIndex stays -1.
        if (parentIndex == -1) {
	    	int[] parentArrayResourceIds = new int[] {
				R.array.activity_000_classes,
				};

	        for (int i = 0; i < parentArrayResourceIds.length; i++) {
				String[] parentClassNames = getResources().getStringArray(parentArrayResourceIds[i]);

				String packageName = getPackageName() + ".";

				int classCount = parentClassNames.length;
				for (int j = 0; j < classCount; j++) {
					String parentClassName = packageName + parentClassNames[j];
					if ("cloud.torviria.alroqiacharia.Podcast26490".equals(parentClassName)) {
						parentIndex = j;
						break;
					}
				}

				if (parentIndex != -1) {
					break;
				}
			}
        }

        // Only the index is restored here. onStart fetches the playlist and then loads trackIndex,
        // because the index is no longer -1.
        if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
            Intent data = getIntent();
            if (data != null) {
                int index = data.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast26490_PlaylistManager.getPlaylist();
                loadTrack(index);
            }
        }

        // The same banner load is repeated in onDelayedAdLoad.
        AdHelper.loadBanner(this,  findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 tells applyThemeColor to resolve the color from the toolbar theme attribute.
		applyThemeColor(-1);
    }

	/**
	 * -1 is a marker: the toolbar_theme attribute is resolved and its color is stored. If the
	 * attribute resolves to 0, the field keeps its previous value. Any other argument is stored
	 * directly. The stored color then tints the play and pause icons and colors five text views.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
				themeColor = ThemeUtils.resolveColor(ThemeUtils.resolveThemeResource(this, toolbarThemeAttr));
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}

		ImageView playButton = findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN keeps the icon's alpha shape and replaces only its color with themeColor.
			playButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeTextView = findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.themeColor);
		}

		TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(this.themeColor);
		}

		TextView totalTimeTextView = findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.themeColor);
		}

		TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(this.themeColor);
		}

		TextView dateTextView = findViewById(R.id.date_text);
		if (dateTextView != null) {
			dateTextView.setTextColor(this.themeColor);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
	protected boolean isDetailActivity() {
		return true;
	}

    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A backgroundColor of -1 means no swatch background, so the control and header
		// backgrounds stay as they are. The text color is applied either way, and a textColor of
		// -1 falls back to the theme color.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
	
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
	        }
	
			LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
			if (episodeHeaderLayout != null) {
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
	        }
		}
		
		applyThemeColor(textColor);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Adds an item only when none with this id exists yet, so an id already placed in the menu,
	 * for example by the superclass call, is not added twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, titleId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
        if (audioCacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			// Example: a downloadable item that is not in the cache takes this branch and can
			// offer download, cancel, stream, pause and stop. A cached or non-downloadable item
			// takes the else branch and offers play, pause and stop.
			if (item != null && item.isDownloadable() && !audioCacheService.hasEntry(getCurrentFileUrl())) {
				if (downloadsEnabled && canDownload(getCurrentFileUrl())) {
					addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
				}
		        if (isQueuedOrDownloading(getCurrentFileUrl())) {
		    		addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentFileUrl();
				boolean canStream = false;
				if (audioCacheService != null) {
					CacheState cacheState = audioCacheService.getStatus(url);
					// Stream is offered only when the cache status is not STREAMING, DOWNLOADING,
					// DOWNLOADED, PLAYING or PAUSED. For example, NONE or CANCELLED allows it,
					// while DOWNLOADING does not.
					canStream = cacheState != CacheState.STREAMING && cacheState != CacheState.DOWNLOADING
							&& cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING
							&& cacheState != CacheState.PAUSED;
				}
				if (canStream) {
		    		addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
				}
				// isCurrentTrackPlaying returns false when audioService is null, so the && stops
				// before audioService is used.
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
				}

			} else {
				// With no service, isCurrentTrackPlaying is false, so its negation is true and
				// isPlaying is never reached. Play is therefore always added in this branch.
				if (audioService == null) {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			// Rewind is offered only when the bar is past 0. The seekBar field may be null after
			// onStop.
			if (seekBar != null && seekBar.getProgress() > 0) {
	    		addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
    		}
	    	if (audioCacheService.hasEntry(getCurrentFileUrl())) {
	    		addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
	    	}
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	// Item 15 uses the preferred playMode; item 14 below forces STREAM whatever the
	    	// preference is.
	    	case 15: {
	    		playWithMode(playMode);
	    		getActivityTitleForAnalytics();
				return true;
	    	}
	    	case 14: {
	    		playWithMode(PlayMode.STREAM);
	    		getActivityTitleForAnalytics();
				return true;
	    	}
	    	// While the cache service is not bound, the same download is requested through a
	    	// start-service intent, so it can start before the bind completes.
	    	case 12: {
	    		if (audioCacheService != null) {
				    audioCacheService.startDownload(getCurrentFileUrl(), false);
	    		} else {
		    		Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", getCurrentFileUrl());
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
		    		startService(cacheIntent);
	    		}
				return true;
	    	}
	    	case 13: {
	    		// Cancel acts only on a bound cache service. Without one, the selection is
	    		// consumed and nothing happens.
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentFileUrl()); 
	    		}
				return true;
	    	}
	    	// Download and play: a PendingIntent for playing this track, built with a new request
	    	// code, is passed to the cache service with the download. It goes either as a direct
	    	// argument or as the AUTOPLAY_INTENT extra of a start-service intent.
	    	case 11: {
	    		if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodeGenerator.nextRequestCode();
				        PendingIntent pendingIntent = Podcast26490.createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
			    		if (audioCacheService != null) {
							audioCacheService.startDownloadWithOptions(getCurrentFileUrl(), false, true, pendingIntent);    			
			    		} else {
				    		Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", getCurrentFileUrl());
				    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", true);
				    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY_INTENT", pendingIntent);
				    		startService(cacheIntent);
			    		}
			    		getActivityTitleForAnalytics();
					}
	    		}
				return true;
		    }
	    	case 16: {
		    	if (isCurrentTrackPlaying()) {
					pausePlayback();
				}
		    	return true;
			}
	    	case 17: {
				// Stop is sent only when the service holds this screen's playlist. Otherwise the
				// item is still consumed and nothing happens.
				if (isPlaylistLoaded()) {
					Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
				}
	            return true;
	    	}
	    	case 18: {
		    	// Seeks the service to 0 and clears the saved progress of the playlist's current
		    	// item. The visible bar is reset only if the track shown here is the service's
		    	// track.
		    	if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						getSeekBar().setProgress(0);
						setCurrentTime("0:00");
						return true;
					}
				}
	    		return true;
	    	}
	    	// Same split as download: a direct call when the cache service is bound, otherwise a
	    	// DELETE start-service intent.
	    	case 19: {
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteCachedFile(getCurrentFileUrl()); 
	    		} else {
		    		Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", getCurrentFileUrl());
		    		startService(cacheIntent);
	    		}
				return true;
		    }
	    	default: {
	    		return super.onContextItemSelected(item);
	    	}
		}
	}

    @Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast26490_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The same array resource that onCreate searches to set parentIndex.
		String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.canNavigateToParent(this, "material");
	}	
	
    @Override
	public void onDestroy() {
		// Stops titleBlinker so it no longer toggles the time view once the activity is being
		// destroyed.
		titleBlinker.stop();
        super.onDestroy();
	}

    @Override
	public void onNewIntent(Intent intent) {   
    	if (intent != null) {
    		setIntent(intent);
        	
    		Playlist detailPlaylist = Podcast26490_PlaylistManager.getPlaylist();
            if (detailPlaylist != null) {
            	playlist = detailPlaylist;
        	}

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
    	    	loadTrack(index);	    	
            }
    	}
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();			
				goToCurrentTrackItem.setVisible(playlistMatches && currentTrack != -1 && currentTrack != this.trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadsEnabled && audioCacheService != null && playlist != null) {
    		String url = getCurrentFileUrl(); 
				
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			// canDownload here means downloadable and not yet in the cache. The download and
			// cancel items are gated on it; the delete item shows for a cached file.
			if (item != null && item.isDownloadable()) {
				if (!audioCacheService.hasEntry(url)) {
					canDownload = true;
				}
			}
						
			if (downloadItem != null) {
				if (canDownload && canDownload(url)) {
					downloadItem.setVisible(true);
				} else {
					downloadItem.setVisible(false);
				}
			}
			
			if (cancelDownloadItem != null) {
				// Here a QUEUED download also shows Cancel. updateDownloadMenuItems shows Cancel
				// only while the status is DOWNLOADING.
				if (canDownload && isQueuedOrDownloading(url)) {
					cancelDownloadItem.setVisible(true);
				} else {
					cancelDownloadItem.setVisible(false);
				}			
			}
			
			if (deleteItem != null) {
				if (audioCacheService.hasEntry(getCurrentFileUrl())) {
					deleteItem.setVisible(true);
				} else {
					deleteItem.setVisible(false);
				}			
			}
		} else {
			// Without the cache service, a playlist or the downloads setting, none of the three
			// download items can act, so all are hidden.
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
	    	case R.id.download: {
	    		if (audioCacheService != null) {
				    audioCacheService.startDownload(getCurrentFileUrl(), false);
	    		} else {
		    		Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", getCurrentFileUrl());
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.AUTOPLAY", false);
		    		startService(cacheIntent);
	    		}
				return true;
	    	}
	    	case R.id.cancel_download: {
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentFileUrl()); 
	    		}
				return true;
	    	}
	    	case R.id.delete: {
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteCachedFile(getCurrentFileUrl()); 
	    		} else {
		    		Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		cacheIntent.putExtra("cloud.torviria.alroqiacharia.extra.FROM_URI", getCurrentFileUrl());
		    		startService(cacheIntent);
	    		}
				return true;
		    }
	    	// Jumps to the playlist's current index. With no playlist the toast shows
	    	// error_no_playlist; with index -1 it shows no_current_track.
	    	case R.id.goto_current_track: {
	    		int messageId = R.string.error_no_playlist;
	    		if (playlist != null) {
		    		int currentTrack = playlist.getCurrentIndex();
		    		if (currentTrack != -1) {
					    loadTrack(currentTrack);
		    			return true;
		    		}
		    		messageId = R.string.no_current_track;
	    		}
	            Toast.makeText(Podcast26490_Episode.this, messageId, Toast.LENGTH_LONG).show();
	            return true;
	    	}
	    	// Same steps as context item 18.
	    	case R.id.rewind: {
		    	if (isPlaylistLoaded()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackPlaying()) {
						getSeekBar().setProgress(0);
						setCurrentTime("0:00");
					}
				}
		    	return true;
			}
	    	case R.id.stop: {
	            if (isPlaylistLoaded()) {
					Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
					return true;
	            }
	            return true;
	    	}
	    	case R.id.preferences: {
	            Intent intent = new Intent(this, PodcastPreferences.class);
	            startActivity(intent);
	            return true;
	    	}
	    	// Builds "title (artist, show, date) url" from whichever parts are non-empty. Example:
	    	// artist A, show S and a parseable date give "Ep (A, S, <date>) url", and only a show
	    	// gives "Ep (S) url". A date that fails to parse is dropped. Without a playlist, the
	    	// activity title is used instead.
	    	case R.id.share: {
				String title = getTitle().toString();
				
				if (playlist != null) {
					String shareText = "";
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String itemTitle = audioItem.title;
						String artist = audioItem.artist;
						String show = audioItem.album;
						String date = audioItem.date;
						
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasShow = (show != null && show.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						
						if (hasArtist || hasShow || hasDate) {
							itemTitle += " (";
							if (hasArtist) {
								itemTitle += artist;
								if (hasShow) {
									itemTitle += ", " + show;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasShow) {
								itemTitle += show;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										itemTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									itemTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							itemTitle += ")";
						}
						// The space separates the text in front from the item URI appended next.
						itemTitle += " ";
						shareText = itemTitle + audioItem.uri;
					}
					title = shareText;
				}

	    		Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	        	// The final text is wrapped in the listening_to string and sent to any app that
	        	// accepts plain text.
	        	intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
	            startActivity(intent);
	    		
		    	return true;
	    	}	    	
	    	default: {
	    		return super.onOptionsItemSelected(item);
	    	}
    	}
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
	@Override
	public void onResume() {
		super.onResume();
	}
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Read back in onCreate, which keeps the index until onStart loads it.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

    @Override
    public void onStart() {
        super.onStart();

        // The playlist is fetched only once per instance. A trackIndex from saved state or an
        // earlier load wins over the intent's TRACK_INDEX.
        if (playlist == null) {
        	playlist = Podcast26490_PlaylistManager.getPlaylist();
        }

        if (playlist != null) {
			if (trackIndex != -1) {
		    	loadTrack(trackIndex);
			} else {
		        Intent intent = getIntent();
		        if (intent != null) {
	                int index = intent.getIntExtra("TRACK_INDEX", -1);
	                if (index != -1) {
	    		    	loadTrack(index);
	                }
		        }
			}
        }
        
        this.playMode = PodcastPreferences.getPlayMode(this);
		
		// The pending flag stops a second bind while the first one has not yet connected. onStop
		// unbinds and clears it, whether or not the connection completed.
		if (!audioServiceConnected && !audioBindPending) {
			audioBindPending = true;
	        Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.START", null, getApplicationContext(), AudioService.class);
	        // The bind intent carries player type 2, the same value that the connection callback
	        // writes into audioService.playerType.
	        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
	        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound && !cacheBindPending) {
			cacheBindPending = true;
			Intent cacheIntent = new Intent("cloud.torviria.alroqiacharia.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
	    	// The cache service is started as well as bound, so it keeps running after onStop
	    	// unbinds. BIND_IMPORTANT asks for the bound service's priority to be raised while
	    	// this binding exists.
	    	startService(cacheIntent);
        	bindService(cacheIntent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
    		audioCacheService.activate("audio_cache.dat");
    		audioCacheService.mergeAndDelete("Podcast26490_cache.dat");
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
        // the audio service are routed to AudioServiceReceiver.
        if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.broadcast.STATE_CHANGED");
	        filter.addAction("cloud.torviria.alroqiacharia.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("cloud.torviria.alroqiacharia.broadcast.POSITION_CHANGED");
	        filter.addAction("cloud.torviria.alroqiacharia.broadcast.TRACK_CHANGED");
	        filter.addAction("cloud.torviria.alroqiacharia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
		}
		
        if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.PROGRESS");
	        filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("cloud.torviria.alroqiacharia.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
		}
		
        if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.DELETED");
	        filter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.CANCELLED");
	        filter.addAction("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
		}
		
		// onStop set seekBar to null, so the bar is looked up again and filled from the service or
		// the cache.
		setupSeekBar();
    }

	@Override
	public void onStop() {
		super.onStop();
        
		// Called before the unbind below clears audioCacheService, so the instance bound at that
		// moment is passed.
		AudioCacheService.requestSave(this, audioCacheService);
		
    	// A bind that has not connected yet is released as well, because the pending flag alone
    	// also triggers the unbind.
    	if (audioServiceConnected || audioBindPending) {
			unbindService(audioServiceConnection);

    		audioServiceConnected = false;
			audioBindPending = false;
			audioService = null;
		}
		
    	if (cacheServiceBound || cacheBindPending) {
			unbindService(audioCacheServiceConnection);
			
			cacheServiceBound = false;
			cacheBindPending = false;
			audioCacheService = null;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Dropping these view references makes the lazy lookups find the views again after the
		// next onStart.
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * A tap plays with the preferred mode. updateControlButtons also installs this listener on the
	 * whole button strip while nothing is playing.
	 */
	final class PlayClickListener implements View.OnClickListener {
		@Override
	    public final void onClick(View v) {
	    	playWithMode(playMode);
	    	getActivityTitleForAnalytics();
	    }
	}	

	final class PauseClickListener implements View.OnClickListener {
		@Override
	    public final void onClick(View v) {
	    	pausePlayback();
	    }
	}	
	
	/**
	 * A state change is applied only for player type 2, and only when the playlist's current index
	 * equals trackIndex and the broadcast item matches the playlist's current item. Any other
	 * state change means the service is on a different track, so the bar resets and the play
	 * button shows. Example: the service plays track 4 while the screen shows track 2.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("cloud.torviria.alroqiacharia.broadcast.STATE_CHANGED".equals(action)) {
            	String stateString = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.STATE");
            	int playerType = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 0);            	
            	AudioItem currentItem = intent.getParcelableExtra("cloud.torviria.alroqiacharia.extra.CURRENT_ITEM");
        		if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
        			// stateString must be a PlaybackState constant name; a missing or unknown name
        			// makes valueOf throw.
        			onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateString));
    				if (AudioService.PlaybackState.valueOf(stateString) == AudioService.PlaybackState.Playing) {
    					updateGoToCurrentTrackItem();
    				}            				
    				return;
        		}
            	resetSeekBar();
				updateControlButtons(false);
            	startBlinking();
    		} else if ("cloud.torviria.alroqiacharia.broadcast.POSITION_CHANGED".equals(action)) {
    			String fileName = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILE");
    			// Only positions for the file shown here move the bar. Each one is also saved to
    			// the cache, so reopening the episode restores it through restoreCachedProgress.
    			if (isCurrentFile(fileName)) {
    				int seekPosition = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.SEEK_POSITION", 0);
    				if (getSeekBar() != null) {
	    				seekBar.setProgress(seekPosition);
	    				setCurrentTime(FormatUtils.formatTime(seekPosition));
    				}
    				if (audioCacheService != null) {
    					audioCacheService.setProgress(fileName, seekPosition);
    				}
    			}
            } else if ("cloud.torviria.alroqiacharia.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			// Nothing to update for now-playing text
            } else if ("cloud.torviria.alroqiacharia.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", -1);
                // The index is compared first, so a broadcast for the track already shown does not
                // reload the view. An index in another playlist than this screen's is not loaded.
                if (newTrackIndex != trackIndex && audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            		loadTrack(newTrackIndex);
                }
            } else if ("cloud.torviria.alroqiacharia.broadcast.ERROR".equals(action)) {
            	// The error label is shown only while the audio service is bound.
            	if (audioService != null) {
            		updateStatusView(CacheState.ERROR);
            	}
        	}            
        }
    }	

	/**
	 * Each branch acts only when the broadcast's FROM_URI equals the current file URL.
	 * STATUS_CHANGE uses the FILE extra instead, and empty values are rejected before comparing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            // Menu items are refreshed only when the loaded file is one of the two cache files
            // that this activity activates and merges.
            if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.LOADED".equals(action)) {
	    		String filename = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILENAME");
	    		if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26490_cache.dat"))) {
	    			updateDownloadMenuItems();	    			
	    		}
    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADING".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
				    	updateDownloadMenuItems();	    			
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"cloud.torviria.alroqiacharia.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						hideDownloadProgress();
				    	updateDownloadMenuItems();
				    	updateStatusView(CacheState.DOWNLOADED);
				    	saveCacheStatus(fromUrl, CacheState.DOWNLOADED);
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.DELETED".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
				    	// "Deleted" is shown first, and 4500 ms later it is replaced by the
				    	// playing, paused or cache status.
				    	setStatusMessage(context.getString(R.string.status_deleted));
				    	
				    	if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The choice looks only at the service's overall state. When
									// the service is neither playing nor paused, or is not bound,
									// the cache status of the track shown at that moment is used.
									if (audioService != null) {
										if (audioService.isPlaying()) {
											updateStatusView(CacheState.PLAYING);
										} else if (audioService.isPaused()) {
											updateStatusView(CacheState.PAUSED);										
										} else {
											if (audioCacheService != null) {
										    	updateStatusView(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}								
									} else {
										if (audioCacheService != null) {
									    	updateStatusView(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									updateDownloadMenuItems();	    											
								}
							}, 4500);
		            	}
				    	
				    	Toast.makeText(Podcast26490_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.CANCELLED".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						updateStatusView(CacheState.CANCELLED);
	    				updateDownloadMenuItems();
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.ERROR".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						String message = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE");
						// A non-empty error text from the service is shown inside the
						// error_message string; otherwise the generic ERROR label is used.
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							updateStatusView(CacheState.ERROR);
						}
	    				updateDownloadMenuItems();
					}
	    		}

    		} else if ("cloud.torviria.alroqiacharia.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {	            
	    		String file = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FILE");
	    		if (file != null && file.length() > 0) {
					if (file.equals(getCurrentFileUrl())) {
						String statusString = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.STATUS");
						if (statusString != null) {
							// The STATUS extra must be a CacheState constant name; an unknown name
							// makes valueOf throw.
							CacheState status = CacheState.valueOf(statusString);
							updateStatusView(status);
		    				updateDownloadMenuItems();
						}
					}
	    		}
        	}
        }
    }

	/**
	 * Shows download progress for the current file. With a known total the status reads "x of y"
	 * and both byte counts pass through FormatUtils.scaleProgress to fit the int-based
	 * ProgressBar. With a total of 0 only the downloaded byte count is shown and the bar is left
	 * untouched.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.PROGRESS".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						long progressBytes = intent.getLongExtra("cloud.torviria.alroqiacharia.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("cloud.torviria.alroqiacharia.extra.TOTAL_BYTES", 0);
						if (totalBytes > 0) {
					        String status = FormatUtils.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)); 
					        setStatusMessage(status);
					        
					        int displayProgressBytes = FormatUtils.scaleProgress(progressBytes);
					        int displayTotalBytes = FormatUtils.scaleProgress(totalBytes);
					        
					        showDownloadProgress(displayProgressBytes, displayTotalBytes);
						} else {
					        String status = FormatUtils.formatDownloadedBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)); 
					        setStatusMessage(status);
						}
						
				    	updateDownloadMenuItems();
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.CANCELLED".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						updateStatusView(CacheState.CANCELLED);
						hideDownloadProgress();
						
	    				updateDownloadMenuItems();
					}
	    		}
    		} else if ("cloud.torviria.alroqiacharia.FileDownloader.broadcast.ERROR".equals(action)) {	            
	    		String fromUrl = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.FROM_URI");
	    		if (fromUrl != null && fromUrl.length() > 0) {
					if (fromUrl.equals(getCurrentFileUrl())) {
						String message = intent.getStringExtra("cloud.torviria.alroqiacharia.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, message));
						} else {
							updateStatusView(CacheState.ERROR);
						}
						hideDownloadProgress();
						
	    				updateDownloadMenuItems();
					}
	    		}
        	}
        }
    }

	/**
	 * The bar stays visible while progress is below max and hides once they are equal. Example: 50
	 * of 100 is visible, 100 of 100 is gone, and 0 of 0 is gone.
	 */
	private void showDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null) {
			downloadProgressBar = findViewById(R.id.download_progress);
		}
        if (downloadProgressBar != null) {
			downloadProgressBar.setMax(max);
			downloadProgressBar.setProgress(progress);
			downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
	}

	/**
	 * Maps a playback state to buttons, seek bar, blinking and status text. Playing shows the
	 * cache status if it is not NONE, otherwise PLAYING. Paused starts titleBlinker through
	 * stopBlinking. Preparing shows "buffering" only for a downloadable, uncached item and then
	 * returns, so the status text is not replaced. Any other state returns with no status change.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {
		updateControlButtons(state == AudioService.PlaybackState.Playing);
		CacheState status;
		if (state == AudioService.PlaybackState.Playing) {
			setupSeekBar();
			startBlinking();
			status = resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING);
		} else if (state == AudioService.PlaybackState.Paused) {
			stopBlinking();
			status = CacheState.PAUSED;
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetSeekBar();
			startBlinking();
			status = resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED);
		} else {
			if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasEntry(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
			return;
		}
		updateStatusView(status);
	}

	/**
	 * When the audio service is bound, its current position is stored together with the status.
	 * Otherwise position stays -1 and only the status is saved.
	 */
	private void saveCacheStatus(String fileName, CacheState status) {
		if (fileName != null && audioCacheService != null && playlist != null) {
    		int position = -1;
			if (audioService != null) {
				position = audioService.getCurrentPosition();
			}
			if (position != -1) {
				audioCacheService.setProgressAndStatus(fileName, position, status);
				return;
			}
			audioCacheService.setStatus(fileName, status);
		}
	}

    /**
     * Exactly one of play or pause is visible, and the whole button strip gets the listener that
     * matches, so tapping anywhere on it toggles playback.
     */
    private void updateControlButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}		
	}

	/**
	 * false while the cache service is unbound. Otherwise a new download is allowed unless the
	 * status is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING; for example, NONE, ERROR or CANCELLED
	 * allow it.
	 */
	private boolean canDownload(String url) {
		if (audioCacheService == null) return false;
		CacheState cacheState = audioCacheService.getStatus(url);
		
		return cacheState != CacheState.QUEUED && cacheState != CacheState.DOWNLOADING && 
	    cacheState != CacheState.DOWNLOADED && cacheState != CacheState.PLAYING;
	}

	/**
	 * Only compares playlists. isCurrentTrackPlaying below also requires the service's track index
	 * to equal trackIndex, and neither method checks whether audio is actually playing.
	 */
	private boolean isPlaylistLoaded() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrackPlaying() {
		if (audioService == null) return false;
		return (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	private boolean isDownloading(String url) {
		if (audioCacheService == null) return false;
		CacheState cacheState = audioCacheService.getStatus(url);
		
		return cacheState == CacheState.DOWNLOADING; 
	}

	private boolean isQueuedOrDownloading(String url) {
		if (audioCacheService == null) return false;
		CacheState cacheState = audioCacheService.getStatus(url);
		
		return cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING; 
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. The receivers reject empty
	 * incoming URLs before comparing, so "" never matches a broadcast.
	 */
	private String getCurrentFileUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}
	
	private boolean isCurrentFile(String fileName) {
		return (fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUrl()));
	}

	/**
	 * Stops titleBlinker and forces the time view visible, so a tick that had hidden it does not
	 * leave it hidden. Nothing happens while currentTimeView has not been looked up yet.
	 */
	private void startBlinking() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts titleBlinker, whose runnable toggles the time view's visibility on each tick.
	 */
	private void stopBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	/**
	 * Always looks the bar up again. If the service has a duration and is on this track, the bar
	 * takes the service's duration and position and progressUpdater starts when playing. Otherwise
	 * the bar shows the progress saved in the cache. In both cases a drag listener is installed.
	 */
	private void setupSeekBar() {
		seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
			boolean currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (audioService.hasDuration() && currentTrack) {
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getCurrentPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(FormatUtils.formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				setTotalTime(duration > 0 ? FormatUtils.formatTime(duration) : "0:00");
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				// The bar's max is not set on this path; loadTrack sets it from the item's
				// duration.
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					int offset = audioCacheService.getProgress(item.uri);
					if (offset > 0) {
						seekBar.setProgress(offset);
						setCurrentTime(FormatUtils.formatTime(offset));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// A user drag seeks the service only on the live track, but it always saves the
			// progress to the cache. That saved value becomes the SEEK_TO position through
			// getSeekPosition when the track is played later.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean currentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (currentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (audioCacheService != null) {
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing this very track.
			updateControlButtons(audioService.isPlaying() && currentTrack);
		}
	}

	/**
	 * The time text is reset even when the bar view cannot be found.
	 */
	private void resetSeekBar() {
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Reads the playback state directly from the service and maps it the same way
	 * onPlaybackStateChanged does. Unlike the STATE_CHANGED receiver, it does not check that the
	 * service's track is the one shown here.
	 */
	private void syncWithService() {		
    	if (audioService != null) {
		    boolean isPlaying = audioService.isPlaying();
    		updateControlButtons(isPlaying);

    		CacheState status = CacheState.NONE;
    		AudioService.PlaybackState state = audioService.getPlaybackState();
			if (state == AudioService.PlaybackState.Playing) {
				setupSeekBar();
				startBlinking();
				status = resolveCacheStatus(getCurrentFileUrl(), CacheState.PLAYING);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				status = CacheState.PAUSED;
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				startBlinking();
				status = resolveCacheStatus(getCurrentFileUrl(), CacheState.STOPPED);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						if (item.isDownloadable() && (audioCacheService == null || !audioCacheService.hasEntry(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
				return;
    		} else {
    			return;
    		}

    		updateStatusView(status);
		}
	}
	
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	private void setStatusMessage(String message) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(message);
		}
	}

	/**
	 * The cache status wins when it is not NONE. Example: PLAYING with a DOWNLOADED entry shows
	 * DOWNLOADED, while an unbound cache service or NONE falls back to defaultStatus.
	 */
	private CacheState resolveCacheStatus(String file, CacheState defaultStatus) {
        CacheState status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheState.NONE;
        if (status != CacheState.NONE) {
        	return status;
        }
		return defaultStatus;
	}
	
	/**
	 * STOPPED and READY clear the text; every other state shows its own label.
	 */
	private void updateStatusView(CacheState cacheState) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * Changes visibility and invalidates the menu only when the computed visibility differs.
	 * onPrepareOptionsMenu then recomputes the item with its own rule.
	 */
	private void updateGoToCurrentTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean showGotoCurrentTrack = goToCurrentTrackItem.isVisible();
			boolean toShow = audioService != null && trackIndex != -1 && isPlaylistLoaded() && !isCurrentTrack();
			if (showGotoCurrentTrack != toShow) {
				goToCurrentTrackItem.setVisible(toShow);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
    private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Applies the same rules as onPrepareOptionsMenu, except that Cancel shows only while
	 * DOWNLOADING. The menu is invalidated only when at least one item changed. With no cache
	 * service or playlist, all three items are hidden.
	 */
	private void updateDownloadMenuItems() {
		boolean needInvalidate = false;
    	
    	if (audioCacheService != null && playlist != null) {
	    	String url = getCurrentFileUrl(); 
			
			boolean canDownload = false;
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable()) {
				if (!audioCacheService.hasEntry(url)) {
					canDownload = true;
				}
			}
						
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean needVisible = canDownload && canDownload(url);
				if (wasVisible != needVisible) {
					downloadItem.setVisible(needVisible);
					needInvalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean needVisible = canDownload && isDownloading(url);				
				if (wasVisible != needVisible) {
					cancelDownloadItem.setVisible(needVisible);
					needInvalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean needVisible = audioCacheService.hasEntry(getCurrentFileUrl());
				if (wasVisible != needVisible) {
					deleteItem.setVisible(needVisible);
					needInvalidate = true;
				}			
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				needInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				needInvalidate = true;
			}
		}
		
		if (needInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Does nothing without a playlist or with an invalid trackIndex. Otherwise this playlist is
	 * handed to the service with autoplay. Local or placeholder items play directly, and cached
	 * items play from the cache. Uncached items stream in STREAM mode or when they are not
	 * downloadable, and are otherwise downloaded with autoplay. Without the cache service, only
	 * local and placeholder items can play.
	 */
	private void playWithMode(PlayMode mode) {
    	if (playlist == null || !playlist.isValidIndex(trackIndex)) return;
    	
    	if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);    		
    	}

    	AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
    		if (item.isLocal() || item.isPlaceholder()) {
				Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
	            intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
	    		// The start position is the bar's progress, which may be restored cache progress
	    		// or a user drag. It is also written back to the cache.
	    		int seekPosition = getSeekPosition();
				intent.putExtra("cloud.torviria.alroqiacharia.extra.SEEK_TO", seekPosition);
				if (audioCacheService != null) {
					audioCacheService.setProgress(item.uri, seekPosition);
				}
				updateStatusView(CacheState.PLAYING);
				startAudioService(intent);
				return;
			} else {
			    if (audioCacheService != null) {
			    	if (audioCacheService.hasEntry(item.uri)) {
				        Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				        intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
				        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
					    int seekPosition = getSeekPosition();		
					    intent.putExtra("cloud.torviria.alroqiacharia.extra.SEEK_TO", seekPosition);
					    audioCacheService.setProgress(item.uri, seekPosition);
					    // Shows STREAMING when the service's current item is this file and is
					    // streaming; otherwise PLAYING.
					    updateStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?  CacheState.STREAMING : CacheState.PLAYING);
						startAudioService(intent);
						return;
			    	} else {
						// In stream mode, or when it can't be downloaded, an uncached item plays
						// from its URL. Otherwise it is downloaded with autoplay, as long as the
						// cache allows a new download.
						if (mode == PlayMode.STREAM || !item.isDownloadable()) {
							Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					        intent.putExtra("cloud.torviria.alroqiacharia.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("cloud.torviria.alroqiacharia.extra.PLAYER_TYPE", 2);
						    int seekPosition = getSeekPosition();
						    intent.putExtra("cloud.torviria.alroqiacharia.extra.SEEK_TO", seekPosition);
						    audioCacheService.setProgress(item.uri, seekPosition);
						    
						    // The reverse choice: PLAYING only when the service's current item is
						    // this file and plays locally, otherwise STREAMING.
						    updateStatusView(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isLocalPlayback() ?  CacheState.PLAYING : CacheState.STREAMING);
							startAudioService(intent);
							return;
						} else {
							String url = item.uri;
							// A queued, downloading, downloaded or playing item gets no new
							// download, and the call returns without further action.
							if (canDownload(url)) {
								if (url != null && url.length() > 0) {
									if (ConnectivityChecker.isNetworkAvailable()) {
									    audioCacheService.setProgress(item.uri, getSeekPosition());
								    	// Passed true here, while the plain Download items pass
								    	// false. The seek position was saved just before, so
								    	// playback resumes from the bar's position.
								    	boolean started = audioCacheService.startDownload(url, true);
								    	if (!started) {
								            Toast.makeText(Podcast26490_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								    	}
										return;
									} else {
							            Toast.makeText(Podcast26490_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();									
									}
								}
								return;
							}
						}
				    }
	    		} else {
		            Toast.makeText(Podcast26490_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
		    	}
        	}
    	}
    }

	/**
	 * startService delivers the command. If the service is not connected yet, the same intent is
	 * also bound so that onServiceConnected will set up the seek bar; otherwise the bar is set up
	 * right away.
	 */
	private void startAudioService(final Intent intent) {
		startService(intent);
		if (!audioServiceConnected) {
			audioBindPending = true;				
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			setupSeekBar();
		}
	}

	/**
	 * Returns the bar's progress as the start position for playback, or 0 when the bar cannot be
	 * found.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		} else {
			return 0;
		}
	}

	/**
	 * Acts only on the live track. The cache records PAUSED before the PAUSE command is sent to
	 * the service.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
			if (isCurrentTrack) {
				if (audioCacheService != null) {
					String fromUri = getCurrentFileUrl();
					audioCacheService.setStatus(fromUri, CacheState.PAUSED);
				}
				Intent intent = new Intent("cloud.torviria.alroqiacharia.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
					
			}
		}
	}

	/**
	 * Returns without change when there is no playlist or no item at position, so trackIndex is
	 * updated only for a real item. The status is read from the cache first and then overridden by
	 * syncWithService with the live playback state when the service is bound.
	 */
	private void loadTrack(int position) {
		if (playlist == null) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			trackIndex = position;
			
			String title = item.title;
			String description = item.description;
			String date = "";
			if (item.date != null && item.date.length() > 0) {
				Date parsedDate = DateParser.parse(item.date);
				if (parsedDate != null) {
					// Shown as an abbreviated relative time with minute resolution. A date that
					// fails to parse is shown as its raw text.
					date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
				} else {
					date = item.date;
				}
			}
			
			TextView t = findViewById(R.id.title_text);
			if (t != null) {
				t.setText(title);
			}
			
			t = findViewById(R.id.track_text);
			if (trackIndex != -1 && playlist != null) {
				// The count is 1-based. Example: index 0 in a 12-item playlist shows the x_of_y
				// string with 1 and 12.
				String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
				if (t != null) {
					t.setText(trackText);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			
			t = findViewById(R.id.date_text);
			if (date != null && date.length() > 0) {
				if (t != null) {
					t.setText(date);
					t.setVisibility(View.VISIBLE);
				}
			} else {
				if (t != null) {
					t.setVisibility(View.GONE);
				}
			}
			
			t = findViewById(R.id.description_text);
			if (t != null) {
				// A null description shows the no_description string instead.
				t.setText(description == null ? getString(R.string.no_description) : description);
			}
			
			t = findViewById(R.id.artist_heading);
			View v = findViewById(R.id.artist_line);
			TextView artistTextView = findViewById(R.id.artist_text);
			
			String artist = "";
			if (artist.length() > 0) {
				if (t != null) {
					t.setVisibility(View.VISIBLE);
				}
				if (v != null) {
					v.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(artist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (t != null) {
					t.setVisibility(View.GONE);
				}
				if (v != null) {
					v.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			
			updateStatusFromCache(item.uri);
			// The progress bar stays visible only while this item is DOWNLOADING, so after a
			// switch away from a downloading track it does not remain on screen.
			if (getCacheStatus(item.uri) != CacheState.DOWNLOADING) {
				hideDownloadProgress();
			}
			// A saved progress of 0 leaves the bar as it was.
			restoreCachedProgress(item.uri);

			// The seek bar's max is the duration in seconds times 1000. Example: 1800 s gives a
			// max of 1800000.
			if (item.durationSeconds > 0) {
				setTotalTime(FormatUtils.formatDuration(item.durationSeconds));
				if (getSeekBar() != null) {
					seekBar.setMax(item.durationSeconds * 1000);
				}
			}
					
			updateGoToCurrentTrackItem();
			updateDownloadMenuItems();
			syncWithService();

			getActivityTitleForAnalytics();
			new StringBuilder("Podcast (").append(ActivityTitles.getTitleForIndex(this, parentIndex)).append(")");
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the status text keeps its previous
	 * value.
	 */
	private void updateStatusFromCache(String fileName) {
		if (audioCacheService != null) {
			CacheState status = audioCacheService.getStatus(fileName);
	    	updateStatusView(status);
		}
	}
	
	private void restoreCachedProgress(String fileName) {
		if (audioCacheService != null) {
	    	int progress = audioCacheService.getProgress(fileName);
			if (progress > 0 && getSeekBar() != null) {
				seekBar.setProgress(progress);
				setCurrentTime(FormatUtils.formatTime(progress));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = findViewById(R.id.download_progress);
		}		
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * NONE while the cache service is unbound, so callers treat an unbound cache like an item with
	 * no entry.
	 */
	private CacheState getCacheStatus(String fileName) {
		if (audioCacheService != null) {
			return audioCacheService.getStatus(fileName);
		}
		return CacheState.NONE;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
        AdHelper.loadBanner(this, findViewById(R.id.contentAdLayout));
	}
}
