/*
 * Plays a fixed list of audio tracks through a bound playback service, with download and cache
 * bookkeeping handled by a bound cache service. In onCreate the list is either built at once from
 * four string-array resources, or, when the list is expandable, requested from a playlist manager
 * service whose broadcasts later deliver the loaded or expanded list to PlaylistManagerReceiver.
 * onStart binds both services and registers three receivers, and onStop reverses all of that, so
 * service references and broadcasts are live only between those two calls. Playback broadcasts
 * drive the play/pause buttons, the seek bar, the title text and a blinking time label. Shuffle
 * and repeat modes are stored in a shared preferences file and pushed to both the local playlist
 * and the service's. Context menu entries lead to ringtone setting through permission steps,
 * sharing, track info dialogs, and cache download or delete requests.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class Audio281937 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {	
	/**
	 * Shows the playlist rows. Its adapter is created lazily in refreshAdapter, and several
	 * methods cast getAdapter() to PlaylistAdapter, so it must not be given another adapter type.
	 */
	protected RecyclerView recyclerView = null;
	/**
	 * Read in savePreferences to record the first fully visible row, and used in refreshAdapter to
	 * scroll back to that row.
	 */
	protected LinearLayoutManager layoutManager = null;

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }
	
	/**
	 * Delegates to the single static ParentChecker shared by every instance of this screen,
	 * passing the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	
	@Override
	protected boolean isDetailActivity() { return false; }
	
	private static boolean sEnabled = true;
	
	/**
	 * Static, so one checker serves all instances of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	@Override
	public String[] getParentClassNamesArray() {
		// The candidate parent screens come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Stays -1 until onCreate resolves it through ThemeResolver. Both share paths use it to fall
	 * back to the theme's name when there is no track text.
	 */
	int themeIndex = -1;
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio281937_activity_title);
	}

	/**
	 * Replaced wholesale whenever the playlist manager broadcasts a load or an expansion. When the
	 * bound service holds the same list, onServiceConnected swaps this reference for the service's
	 * own instance, so both then share one object and its current position.
	 */
	private Playlist playlist = null; // current playlist
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCache pendingCacheInfo = null;
	
	// Restore these so the right dialog will show
	boolean showingTrackInfo = false;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState
	 * while the dialog is showing and reapplied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * trackTitle through trackDescription hold the text for dialog 2. showTrackInfo fills them,
	 * onPrepareDialog copies them into the views, and they survive recreation through the saved
	 * instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info lookup (dialog 3) is in progress. A non-null value in the saved state marks
	 * onCreate as a restore. It is cleared when the lookup finishes, fails to open, is cancelled,
	 * or the activity is destroyed.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Lookup currently running for dialog 3. Cancelling the progress dialog or destroying the
	 * activity cancels it and drops the reference.
	 */
	@SuppressWarnings("rawtypes")
	TrackInfoTask trackInfoTask;
	/**
	 * hasNewHtml compares a live stream's uri against this value, and the metadata fetch for
	 * dialog 3 runs only when they differ. It is kept across recreation under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	
	/**
	 * Background colour taken from the toolbar swatch and applied to the music controls bar.
	 */
	private int toolbarColor;
	
	/////////////////////////////////////////////////////////////////////
	// Premium features

	private boolean ringtoneMenuEnabled = true;
	/**
	 * These flags decide which context menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them. shareActionEnabled instead controls whether the toolbar
	 * share action is pinned or removed.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Both tints are overwritten by applyToolbarColors during onCreate. primaryColor tints the
	 * transport controls and the active shuffle/repeat state, and shuffleRepeatTint tints their
	 * inactive state.
	 */
	private int primaryColor = -536870913;
	private int shuffleRepeatTint = -536870913;
	
	/////////////////////////////////////////////////////////////////////
	// Start/stop service

	private boolean serviceBound = false;
	/**
	 * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
	 * serviceStarting blocks a second bindService call in onStart while a bind is still pending,
	 * and onStop resets it.
	 */
	private boolean serviceStarting = false;
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
    private TextView titleText;
    private TextView totalTimeText;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick, so the time label alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false; // hide progress text during playback?
    
    /**
     * Last text passed to setTitleText, kept even when the view is missing. The receiver compares
     * it with the no_track string to decide whether to blank the title on stop, and it is restored
     * from the saved state in onCreate.
     */
    private String statusText;
    
    private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * On connection this takes the service from the binder, refreshes the seek bar, and reconciles
	 * playlists. If the service already holds this list, the screen adopts the service's instance.
	 * If the service holds no list or an empty one, it is given this screen's list. If it holds
	 * some other list, it is left alone.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			// The binder carries a reference to the service, read with get().
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			// Blinking is otherwise started only by a Paused broadcast. A service that was already
			// paused before binding sends none, so the blink starts here.
			if( audioService.getState() == AudioService.PlaybackState.Paused ) {
				startBlinking();
			}
			
			if( playlist != null && audioService != null ) {
				// Get a new playlist from the service, if it fits
				Playlist temp = audioService.getPlaylist();
				if( temp != null && temp.size() != 0 ) {
					// Adopting the service's instance keeps this screen's current index and
					// shuffled order identical to what is actually playing.
					if( playlist.isSamePlaylist(temp) ) {
						playlist = temp;
						
						// Clearing the start position and the resume flag means the next play
						// request starts at the beginning instead of resuming an old position.
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.setPlaylist(temp);
						}
					}
				} else {
					// The service playlist is empty or new; update service
					// with our playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				}

				// When a refresh asked for playback before the service was bound, the first track
				// starts now and the request is dropped.
				if( pendingRefresh ) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
			// preferences before looking at any playlist.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	/**
	 * On connection this makes the cache service load the cache file of this screen. If nothing is
	 * loaded, it loads the file directly. If a different file is loaded, it records this one as
	 * pending and saves the loaded file. If the same file is loaded, it clears any pending name. A
	 * CacheSyncTask is then started, because it needs the bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			AudioCacheService cacheService = audioCacheService;
			String pendingCache = "Audio281937_cache.dat";
			if( pendingCache.length() > 0 ) {
				if( cacheService.loadedFile == null || cacheService.loadedFile.length() == 0 ) {
					cacheService.loadCache(pendingCache);
				} else if( !pendingCache.equals(cacheService.loadedFile) ) {
					cacheService.pendingFile = pendingCache;
					cacheService.saveCache(cacheService.loadedFile);
				} else {
					cacheService.pendingFile = "";
				}
			}
			// The task reads the playlist and both services through this activity reference, so
			// the reference is set before execute().
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio281937.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingCacheInfo = null;
		}
	};
	
	/////////////////////////////////////////////////////////////////////
	// Playback state receiver
	
	public class AudioServiceReceiver extends BroadcastReceiver  {
		/**
		 * Every action is ignored unless the service is playing this screen's playlist, so
		 * broadcasts about another screen's list never touch these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( isPlayingThisPlaylist() ) {
				if( "com.galrimex.ya.syahidan.sholawat.broadcast.STATE_CHANGED".equals(action) ) {
					String value = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.STATE");
					@SuppressWarnings("unused")
					int playerType = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.extra.PLAYER_TYPE", 0);

			    	// Enum.valueOf throws on a missing or unknown state name, so the service must
			    	// always send a valid constant name as the STATE extra.
			    	switch( AudioService.PlaybackState.valueOf(value) ) {
		    			// Preparing resets progress to 0:00 and already shows the pause button, so
		    			// the user can interrupt loading.
		    			case Preparing:
		    				if( audioService != null ) {
		    					setTitleText(audioService.getNowPlayingText());
		    				}
		    				updatePlayPauseButtons(true);
		    				stopBlinking();
		    	    		if( seekBar != null ) {
		    					seekBar.setProgress( 0 );
		    				}
		    	    		setCurrentTimeText("0:00");
		    				break;
		    			case Playing:
		    				updateSeekBar();
		    				updatePlayPauseButtons(true);
		    				stopBlinking();
			    	    	break;
		    			case Paused:
		    				updatePlayPauseButtons(false);
		    				startBlinking();
		    				break;
		    			case Stopped:
		    				// onStop nulls seekBar, so a Stopped broadcast that arrives before the
		    				// next updateSeekBar looks the view up again.
		    				if( seekBar == null ) {
		    					seekBar = (SeekBar)findViewById(R.id.seekbar);
		    				}
		    	    		if( seekBar != null ) { 
		    					seekBar.setProgress( 0 );
		    				}
		    	    		setCurrentTimeText("0:00");
		    				updatePlayPauseButtons(false);
		    				stopBlinking();
		    				// A stop keeps the "no track" message but blanks any other title, such
		    				// as a track name or an error.
		    				if( statusText != null && !statusText.equals(Audio281937.this.getString(R.string.no_track)) ) {
		    					setTitleText("");
		    				}
			    	    	break;
			    	}
			    	
					// Rows are redrawn after every state change so that each row's playing or
					// paused indicator follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();					
					if( adapter != null ) {
						adapter.notifyDataSetChanged();
			 		}
				} else if( "com.galrimex.ya.syahidan.sholawat.broadcast.POSITION_CHANGED".equals(action) ) {
					if( seekBar != null ) {
			    		// Position updates move the bar and the time label together. Without a
			    		// seek bar the broadcast is ignored, label included.
			    		int seekPosition = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
			    		setCurrentTimeText( TimeFormatter.format(seekPosition) );
					}
				} else if( "com.galrimex.ya.syahidan.sholawat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
			    	String nowPlayingText = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.NOW_PLAYING_TEXT");
			    	// An empty or missing text becomes the no_track string. A real text is blanked
			    	// when the service is stopped, unless the title currently shows no_track.
			    	if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
			    		nowPlayingText = Audio281937.this.getString(R.string.no_track);
			    	} else if( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped ) {
		    			if( statusText != null && !statusText.equals(Audio281937.this.getString(R.string.no_track)) ) {
		    				nowPlayingText = "";
		    			}
			    	}
			    	setTitleText(nowPlayingText);
				} else if( "com.galrimex.ya.syahidan.sholawat.broadcast.TRACK_CHANGED".equals(action) ) {
				} else if( "com.galrimex.ya.syahidan.sholawat.broadcast.ERROR".equals(action) ) {
					// Playback errors replace the title text. A broadcast without a message leaves
					// the title unchanged.
					String msg = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.extra.ERROR_MESSAGE");
					if( msg != null ) {
	   	    			setTitleText(msg);
					}
				}
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Below Android M the system-settings write permission needs no runtime grant, so the method
	 * returns true. From M on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean rc = true;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			rc = Settings.System.canWrite(this);
		}
		return rc;
	}
	
	/**
	 * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE. The
	 * result hides the ringtone menu entry and refuses ringtone requests on devices without
	 * telephony.
	 */
	private boolean hasPhone() {
		boolean rc = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		if( telephony != null ) {
			int phoneType = telephony.getPhoneType();
	        if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
	            rc = false;
	        }
		}
		return rc;
	}
	
	/////////////////////////////////////////////////////////////////////
	// Set ringtone (If permission fine)
	
    final static int REQUEST_SET_RINGTONE = 1;
    /**
     * The three REQUEST_SET_* codes serve both as request codes for the storage permission and as
     * the keys that onRequestPermissionsResult uses to pick the ringtone type.
     */
    final static int REQUEST_SET_NOTIFICATION_SOUND = 2;
    final static int REQUEST_SET_ALARM = 3;
    /**
     * The pending type and row survive the permission dialogs so the request can be finished
     * later. -1 means nothing is pending, and every outcome (grant, refusal, cancel, done) resets
     * both values.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;

	/**
	 * Only MEDIA_MOUNTED counts. Read-only external storage is rejected because the sound file has
	 * to be written.
	 */
	private boolean canSetRingtone() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Maps a RingtoneManager type to its user-facing label for the toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String rc = null;
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				rc = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rc = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				rc = this.getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return rc;
	}
	
	/**
	 * Records the pending request and then takes one of three paths. Without
	 * WRITE_EXTERNAL_STORAGE, it either shows a rationale dialog whose OK button requests the
	 * permission, or it requests the permission directly. Both requests answer in
	 * onRequestPermissionsResult. With the permission already granted, it sets the sound at once
	 * and clears the pending state.
	 */
	private void requestPermissionAndSet(final int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingRequestValue = position;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    	if( ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ) {
            
            // Should we show an explanation?
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ) {
            	// Show an explanation to the user; the permission is requested
            	// once the user confirms.
        		showConfirmDialog(
	        	this.getString(R.string.file_save_permission_request),
	        		new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch( which ) {
								case DialogInterface.BUTTON_POSITIVE:
						            ActivityCompat.requestPermissions(
						                Audio281937.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
					            	break;
					            // The Cancel button arrives here with which == BUTTON_NEGATIVE,
					            // because showConfirmDialog uses one listener for both buttons.
					            default:
					            	pendingRequestType = -1;
					            	pendingRequestValue = -1;
					            	break;
							}
						}
	        		},
	        		new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
			            	pendingRequestValue = -1;
						}
	        		}
	        	);
            } else {
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
        	// We have permission; go ahead and set
        	switch( requestCode ) {
	        	case REQUEST_SET_RINGTONE:
	        		setRingtone(position, RingtoneManager.TYPE_RINGTONE);
	        		break;
	        	case REQUEST_SET_NOTIFICATION_SOUND:
	        		setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
	        		break;
	        	case REQUEST_SET_ALARM:
	        		setRingtone(position, RingtoneManager.TYPE_ALARM);
	        		break;
        	}
        	
        	// The pending state is cleared only on the granted path. The other paths leave it for
        	// the dialog or the permission result to use.
        	pendingRequestType = -1;
        	pendingRequestValue = -1;
        }
	}
	
	/**
	 * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
	 * and telephony present for the TYPE_RINGTONE case. Only then are the item, the playlist
	 * folder and the type handed to SetRingtoneService. For example, on a device without telephony
	 * TYPE_NOTIFICATION proceeds while TYPE_RINGTONE only shows a toast.
	 */
	private void setRingtone(int position, int type) {
		if( canSetRingtone() ) {
			if( playlist != null ) {
				AudioItem item = null;
				if( playlist.isValidIndex(position) ) {
					item = playlist.getItem(position);
				}
				if( item != null ) {
					if( item.type.isLiveStream() ) {
						Toast.makeText(
						this,
						this.getString(R.string.unable_to_set_live_stream, getTypeName(type)),
						Toast.LENGTH_LONG
						).show();
					} else if( !hasPhone() && type == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(
						this,
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.galrimex.ya.syahidan.sholawat.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.galrimex.ya.syahidan.sholawat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.galrimex.ya.syahidan.sholawat.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG
						).show();
				}
			} else {
				Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG
					).show();
			}
		} else {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
				Toast.LENGTH_LONG
				).show();
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			} else if( "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.ERROR".equals(action) ) {
			}
		}
	}
	private SetRingtoneReceiver ringtoneReceiver;
	
	/////////////////////////////////////////////////////////////////////
	// Save/load/expand playlist receiver
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * A LOADED broadcast adopts the manager's list, and NOT_LOADED falls back to expanding the
		 * list from resources. EXPANDED adopts the list and stops the refresh progress. An ERROR
		 * of type ERROR_EXPANDING also stops the progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if( "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// Computed before playlist is replaced, because it compares the service's list
				// with the old one. The service is handed the new list only when it has none or
				// was holding this screen's list, so another screen's playback is not overwritten.
				boolean refreshService = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are captured first so the user's current choice carries over to the
				// incoming list instead of whatever it was stored with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio281937_PlaylistManager.getPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Sync with service
					syncServicePlaylist(playlist);
					refreshAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded list is written back here. Expanded lists are saved by the manager
					// itself, because expandPlaylist sets SAVE_AFTER_EXPANDING.
					savePlaylist();
					if( refreshService ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
			    	updateSeekBar();
			    	if( audioService != null ) {
						if( isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
							startBlinking();
			    		}
			    	}
				}
			} else if( "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// Loading failed, for example because no saved file exists or it is older than the
				// allowed age, so the list is rebuilt from resources.
				expandPlaylist();
			} else if( "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same adoption steps as for a loaded list, except that the file is not saved here
				// and the seek bar is not refreshed.
				boolean refreshService = (audioService != null && 
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio281937_PlaylistManager.getPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Sync with service
					syncServicePlaylist(playlist);
					refreshAdapter();
					
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if( refreshService ) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hidden whether or not the manager produced a list, so the progress indicator
				// cannot stay stuck.
				hideRefreshMenu();
			} else if( "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
				// No-op
			} else if( "com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.ERROR".equals(action) ) {
				String stringStatus = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.STATUS");
				if( stringStatus != null ) {
					// valueOf throws if the status string is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
					switch( status ) {

						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	private PlaylistManagerReceiver playlistReceiver;
	
	/////////////////////////////////////////////////////////////////////
	// Caching service receiver
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * The stored name wins, with SEQUENTIAL as the default when nothing is stored yet. valueOf
	 * throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode rc = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ya.syahidan.sholawat.AudioActivity", Context.MODE_PRIVATE);
		if( prefs != null ) {
			rc = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if( rc == null ) {
			// Assume activity playlist first; it won't be shuffled,
			// but we can get the mode
			if( playlist != null ) {
				rc = playlist.shuffleMode;
			} else if( audioService != null ) {
				rc = audioService.getShuffleMode();
			} else {
				rc = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return rc;
	}

	/**
	 * The stored name wins, with OFF as the default when nothing is stored yet. valueOf throws if
	 * the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode rc = null;
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ya.syahidan.sholawat.AudioActivity", Context.MODE_PRIVATE);
		if( prefs != null ) {
			rc = Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if( rc == null ) {
			if( playlist != null ) {
				rc = playlist.repeatMode;
			} else if( audioService != null ) {
				rc = audioService.getRepeatMode();
			} else {
				rc = Playlist.RepeatMode.OFF;
			}
		}
		return rc;
	}
	
	/**
	 * Writes to this activity's own preferences: the first fully visible row (0 when none is fully
	 * visible), plus the player state and current index when a playlist exists. refreshAdapter
	 * reads listIndex back to restore the scroll position.
	 */
	private void savePreferences() {
		if( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( listIndex == RecyclerView.NO_POSITION ) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor ed = prefs.edit();
				if( ed != null ) {
					ed.putInt("listIndex", listIndex);
					if( playlist != null ) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}
	
	/**
	 * Checks the radio item that matches each stored mode before the menu shows. Any shuffle mode
	 * other than SEQUENTIAL checks shuffle_mode_on.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null ) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = subMenu.findItem(
						(mode==Playlist.ShuffleMode.SEQUENTIAL)?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
				if( menuItem != null ) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu();
			if( subMenu != null ) {
				Playlist.RepeatMode temp = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch( temp ) {
					case OFF:
						menuId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(menuId);
				if( menuItem != null ) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	///////////////////////////////////////////////////////////////////////////
	// Expand playlist only if past cache period
	
	private boolean playlistExpandable = false;
	/**
	 * playlistExpandable is decided in onCreate and survives recreation. It selects the
	 * manager-based load and save paths in onRestart and onStop.
	 */
	private boolean pendingRefresh = false;
	
	/**
	 * Puts a playlist descriptor with no items (source, modes, class name) into the manager's
	 * static slot. It then sends EXPAND with the resource IDs of the four track arrays and the
	 * file name to save to. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the refresh
	 * progress is shown until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio281937_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(Audio281937.this);
		builder.source = "Audio281937/playlist_767857_495624_281937";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = this.getClass().getName();
		Audio281937_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio281937_track_files);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio281937_track_titles);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio281937_track_descriptions);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio281937_track_types);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", "Audio281937_playlist.json");
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenu();
	}
	
	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist. It then
	 * scrolls to the row saved by savePreferences, or row 0. A pending play request starts track 0
	 * only if the service is stopped, or paused on a different list, so playback of this list is
	 * not restarted.
	 */
	private void refreshAdapter() {
		if( this.recyclerView != null ) {
			if( this.recyclerView.getAdapter() == null ) {
				this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.setPlaylist(this.playlist);
				}
			}
			int listIndex = 0;
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if( prefs != null ) {
				listIndex = prefs.getInt("listIndex", listIndex);
				if( this.layoutManager != null ) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Handle play action
			if( pendingRefresh && this.playlist != null && this.audioService != null ) {
				Playlist temp = this.audioService.getPlaylist();
				boolean samePlaylist = this.playlist.isSamePlaylist(temp);
				if( this.audioService.isStopped() || 
					(this.audioService.isPaused() && !samePlaylist) ) {
	        		playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * If the service's list differs field by field from this.playlist and is a different list
	 * altogether, the method returns without touching the service. If it is the same list, the
	 * service's current item is located in activityList and activityList takes the service's
	 * player state. In every case that does not return early, activityList is then pushed to the
	 * service with start position 0.
	 */
	private void syncServicePlaylist(Playlist activityList) {
		// Get a new playlist from the service, if it fits
		if( this.audioService != null && activityList != null ) {
			Playlist temp = this.audioService.getPlaylist();
			if( temp != null ) {
				Playlist.checkState();
				Playlist current = this.playlist;
				// A field-by-field comparison of this.playlist with the service's list. A mismatch
				// in any field, including the timestamp or the shuffled order, triggers the
				// position mapping below.
				boolean equals =
					current == temp ||
					( current != null &&
					  EqualsUtils.equal(temp.source, current.source) &&
					  EqualsUtils.equal(temp.className, current.className) &&
					  EqualsUtils.equal(temp.loadMode, current.loadMode) &&
					  EqualsUtils.equal(temp.folder, current.folder) &&
					  EqualsUtils.equal(temp.shuffleMode, current.shuffleMode) &&
					  EqualsUtils.equal(temp.timestamp, current.timestamp) &&
					  EqualsUtils.equal(temp.repeatMode, current.repeatMode) &&
					  EqualsUtils.equal(temp.status, current.status) &&
					  EqualsUtils.equal(temp.items, current.items) &&
					  EqualsUtils.equal(temp.shuffledItems, current.shuffledItems) );
				if( !equals ) {
					if( !temp.isSamePlaylist(activityList) ) {
						return;
					}
					// Keep the current position of the service playlist
			       	int i = temp.getCurrentIndex();
			       	// The service's index is trusted only while it still points at the service's
			       	// current item. For example, index 3 holding item X carries over as index 3.
			       	// If it points elsewhere, X is looked up by equality and then by
			       	// case-insensitive uri, so finding X at position 5 gives index 5.
			       	boolean newPosition = 
			       		i == -1 || !AudioItem.isSame(temp.getItem(i), audioService.getCurrentItem());
			        if( newPosition ) {
						AudioItem item = audioService.getCurrentItem();
						i = -1;
						if( item != null ) {
							if( activityList.items != null && item != null ) {
								int size = activityList.items.size();
								for( int j = 0; j < size; j++ ) {
									AudioItem audioItem = activityList.items.get(j);
									if( item.equals(audioItem) ) {
										i = j;
										break;
									}
								}
							}
							if( i == -1 ) {
								String path = item.uri;
								if( activityList.items != null && path != null ) {
									int size = activityList.items.size();
									for( int j = 0; j < size; j++ ) {
										AudioItem audioItem = activityList.items.get(j);
										if( path.equalsIgnoreCase(audioItem.uri) ) {
											i = j;
											break;
										}
									}
								}
							}
						}
			        }
			        
			        // An index of -1 (item not found) or one outside activityList leaves
			        // activityList's own current index unchanged.
			        if( activityList.isValidIndex(i) ) {
			        	activityList.setCurrentIndex(i);
				    }
				}

				activityList.playerState = this.audioService.getState();
			}
			
			this.audioService.setPlaylist(activityList);
			this.audioService.startPosition = 0;
		}
	}
	
	/**
	 * Asks the manager to read the saved list file, accepting it only within maxAgeMillis. The
	 * reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Request load; we'll be notified when it's done
		Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.LOAD", null, this, Audio281937_PlaylistManager.class);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", "Audio281937_playlist.json");
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * The list travels through the manager's static slot, which is filled before the SAVE intent
	 * is sent.
	 */
	private void savePlaylist() {
		// Save playlist
		Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.SAVE", null, this, Audio281937_PlaylistManager.class);
		intent.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", "Audio281937_playlist.json");
		Audio281937_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	///////////////////////////////////////////////////////////////////////////
	
    private final Handler handler = new Handler();
    /**
     * Each tick flips the time label's visibility. startBlinking schedules it and stopBlinking
     * removes it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
    	new Runnable() {
    		public void run() {
    	        // Blink progress text
    			if( currentTimeText != null ) {
    		        if( blinkOn ) {
    		        	currentTimeText.setVisibility(View.VISIBLE);
    		        } else {
    		        	currentTimeText.setVisibility(View.INVISIBLE);
    		        }
    		        blinkOn = !blinkOn;
    			}
    		}
    	}
    );
	
	/**
	 * Set while a configuration-change instance is being retained, and reset in onPause.
	 */
	private boolean retainingInstance = false;
	
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int rotation = -1;
	
	/**
	 * The running flag stops repeated Paused broadcasts from queueing several blink callbacks at
	 * once.
	 */
	private void startBlinking() {
		if( blinkTimer != null ) {
			if( !blinkTimer.running ) {
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}
	
	/**
	 * Forces the label visible so it is not left hidden mid-blink. When currentTimeText has not
	 * yet been looked up, nothing changes, including the running flag.
	 */
	private void stopBlinking() {
		if( blinkTimer != null && currentTimeText != null ) {
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found. playTrack and onStop null
	 * titleText so the next call looks the view up again.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if( titleText == null ) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if( titleText != null ) {
			titleText.setText(text);
		}
	}
	
	private void setTotalTimeText(String time) {
		if( totalTimeText == null ) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if( totalTimeText != null ) {
			totalTimeText.setText(time);
		}
	}
	
	
	private void setCurrentTimeText(String time) {
		if( currentTimeText == null ) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if( currentTimeText != null ) {
			currentTimeText.setText(time);
		}
	}
	
	/**
	 * Gate for the receiver, the seek bar and the transport buttons: true only when the bound
	 * service holds the same list as this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return( audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) );
	}
	
	/**
	 * Exactly one of play and pause is visible. The pause button appears only when playback is
	 * active and on this screen's list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingThisPlaylist();
		
		if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if( playButton != null ) {
			if( playing ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if( pauseButton != null ) {
			if( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * OFF shows the plain icon in the inactive tint. ONE_TRACK shows the repeat-one icon in
	 * primaryColor. ALL_TRACKS shows the plain icon in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if( view != null ) {
    		switch( repeatMode ) {
	    		case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    		case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    		case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
	    		default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
	    			break;
    		}
		}
	}
	
	/**
	 * Applies the mode to the service, then to the local list, the icon and the REPEAT_MODE
	 * preference, written synchronously with commit(). The toast appears only for a non-empty
	 * message; the menu handlers pass null, while the indicator button passes text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if( audioService != null ) {
			audioService.setRepeatMode(mode);
		}
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		
		// Store mode
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ya.syahidan.sholawat.AudioActivity", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if( ed != null ) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint. SHUFFLE only changes the tint to
	 * primaryColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if( view != null ) {
    		switch( shuffleMode ) {
	    		case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
    				break;
    			case SHUFFLE:
					view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
    				break;
    			default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					view.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
    				break;
    		}
		}
	}
	
	/**
	 * Reshuffles the local list when SHUFFLE is chosen, updates the service's list when allowed,
	 * then refreshes the icon and stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if( playlist != null ) {
			playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		
		// The service's list takes the mode only when it is this screen's playlist; another
		// screen's list keeps its own mode and order.
		Playlist temp = (audioService != null)?audioService.getPlaylist():null;
		if( temp != null && (playlist == null || playlist.isSamePlaylist(temp)) ) {
			temp.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// Copying the local shuffled order makes the service play the same order this
				// screen shows. The service's list is reshuffled on its own only when copying is
				// impossible or there is no local list.
				boolean copied = false;
				if( playlist != null ) {
					copied = copyShuffledPlaylist(playlist, temp);
				}
				if( !copied ) {
					temp.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		
		// Store mode
		SharedPreferences prefs = getSharedPreferences("com.galrimex.ya.syahidan.sholawat.AudioActivity", Context.MODE_PRIVATE);
		if( prefs != null ) {
			SharedPreferences.Editor ed = prefs.edit();
			if( ed != null ) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if( message != null && message.length() > 0 ) {
			showToast(message);
		}
	}
	
	/**
	 * Copies when the source has a shuffled order and the target has no items or the same count.
	 * For example, 12 shuffled items copy onto 12 or 0 target items, but not onto 10. A new
	 * ArrayList is made, so later changes to the source's list do not reorder the target.
	 */
	private boolean copyShuffledPlaylist(Playlist source, Playlist target) {
		boolean rc = false;
		if( source != null && target != null ) {
			// See if target has items; it could be empty but they still match
			if( source.shuffledItems != null && 
				( target.items == null || target.items.size() == 0 || 
				  source.shuffledItems.size() == target.items.size() ) ) {
				target.shuffledItems = new ArrayList<AudioItem>(source.shuffledItems);
				rc = true;
			}
		}
		return rc;
	}
	
	/**
	 * Builds "title (artist, album, year)" and skips missing parts. For example, title "A" with
	 * only year "2001" gives "A (2001)". Web links append their uri. An item without a title uses
	 * its uri alone. The result is always wrapped in the listening_to string.
	 */
	private String listeningText(AudioItem item) {
		String rc = "";
		if( item != null ) {
			if( item.title != null && item.title.length() > 0 ) {
				boolean hasArtist = (item.artist != null && item.artist.length() > 0);
				boolean hasAlbum = (item.album != null && item.album.length() > 0);
				boolean hasYear = (item.year != null && item.year.length() > 0);
				
				rc = item.title;
				if( hasArtist || hasAlbum || hasYear ) {
					rc += " (";
					if( hasArtist ) {
						rc += item.artist;
						if( hasAlbum ) {
							rc += ", " + item.album;
						}
						if( hasYear ) {
							rc += ", " + item.year;
						}
					} else if( hasAlbum ) {
						rc += item.album;
						if( hasYear ) {
							rc += ", " + item.year;
						}
					} else if( hasYear ) {
						rc += item.year;
					}
					rc += ")";
				}
	
				if( item.isWebLink() ) {
					if( rc.length() > 0 ) {
						rc += " ";
					}
					rc += item.uri;
				}
			} else if( item.uri != null && item.uri.length() > 0 ) {
				rc = item.uri;
			}
		}
		return this.getString(R.string.listening_to, rc);
	}
	
	/**
	 * A value of -1 derives primaryColor from the contrast of the toolbar theme's text colour; if
	 * no toolbar theme resolves, the previous colour stays. shuffleRepeatTint blends the toolbar
	 * text colour with primaryColor when that theme exists, and otherwise equals primaryColor. All
	 * controls are then retinted.
	 */
	private void applyToolbarColors(int newPrimaryColor) {
		if( newPrimaryColor == -1 ) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if( toolbarTheme != 0 ) {
				int temp = ThemeUtils.resolveTextColor(this, toolbarTheme);
				temp = ThemeUtils.getContrastColor(temp);
				primaryColor = temp;
			}
		} else {
			primaryColor = newPrimaryColor;
		}

		shuffleRepeatTint = primaryColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if( toolbarTheme != 0 ) {
			int secondary = ThemeUtils.resolveTextColor(this, toolbarTheme);
			shuffleRepeatTint = ThemeUtils.blendColors(secondary, primaryColor);
		}
		
		// Apply tints
        ImageView temp = (ImageView)findViewById(R.id.play);
        if( temp != null ) {
			temp.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView)findViewById(R.id.pause);
        if( temp != null ) {
			temp.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textTemp = (TextView)findViewById(R.id.track_title);
        if( textTemp != null ) {
			textTemp.setTextColor(primaryColor);
        }
        textTemp = (TextView)findViewById(R.id.time_current);
        if( textTemp != null ) {
			textTemp.setTextColor(primaryColor);
        }
        temp = (ImageView)findViewById(R.id.prev);
        if( temp != null ) {
			temp.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView)findViewById(R.id.next);
        if( temp != null ) {
			temp.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView)findViewById(R.id.indicator_shuffle);
        if( temp != null ) {
			temp.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        temp = (ImageView)findViewById(R.id.indicator_repeat);
        if( temp != null ) {
			temp.setColorFilter(shuffleRepeatTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textTemp = (TextView)findViewById(R.id.time_total);
        if( textTemp != null ) {
			textTemp.setTextColor(primaryColor);
        }
	}
	
    /**
     * One Toast instance is reused, so quick repeated taps replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String text) {
		if( text != null && text.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if( toast != null ) {
				toast.setText(text);
	    		toast.show();
	    	}
		}
    }
    private Toast toast = null;

	/**
	 * The options menu is created after onCreate, so a request made before then is remembered in
	 * progressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if( refreshMenuItem != null ) {
			refreshMenuItem.expandActionView();
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}
	
	/**
	 * Also clears the remembered request, so a menu created later does not show progress for a
	 * finished expansion.
	 */
	private void hideRefreshMenu() {
		if( refreshMenuItem != null ) {
			refreshMenuItem.collapseActionView();
		}
		progressWhenReady = false;
	}
    
    /**
     * Sets the index on the local list and reads the item from the adapter's playlist. Nothing is
     * sent unless both that item and the service exist. The service then gets the list and a play
     * intent with the index, and binds if not already bound. titleText is nulled so updateSeekBar
     * takes the title from the service.
     */
    private void playTrack(int index) {
		if( playlist != null ) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)?((adapter.playlist != null)?adapter.playlist.getItem(index):null):null;
		if( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Don't replace titleText until we get response from the service
			titleText = null;
			
			if( !serviceBound ) {
				serviceStarting = true;
			    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
			    // Get position and size, and update seek bar
			    updateSeekBar();
			}
    	}
    }
    
	/**
	 * Enabled only while the service plays this list. The bar's maximum is the duration, and a
	 * position or duration of -1 shows 0:00. While playing, progressUpdater is scheduled after
	 * 1000 ms. Drags seek the service only when fromUser is set and the list still matches.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if( seekBar != null ) {
			if( audioService != null && isPlayingThisPlaylist() ) {
				seekBar.setEnabled(true);
				
				if( audioService.isPrepared() ) {
					seekBar.setMax( audioService.getDuration() );
				    if( titleText == null ) {
						setTitleText(audioService.getNowPlayingText());
					}
					int temp = audioService.getCurrentPosition();
					if( temp != -1 ) {
						seekBar.setProgress(temp);
				    	setCurrentTimeText( TimeFormatter.format(temp) );
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
			    	temp = audioService.getDuration();
			    	if( temp != -1 ) {
						setTotalTimeText( TimeFormatter.format(temp) );
			    	} else {
						setTotalTimeText("0:00");
			    	}
			    	if( audioService.isPlaying() ) {
			    		seekBar.postDelayed(progressUpdater, 1000);
			    	}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if( fromUser && audioService != null ) {
							if( isPlayingThisPlaylist() ) {
				            	audioService.seekTo(progress);
				            }
			            	setCurrentTimeText( TimeFormatter.format(progress) );
						}
					}
				});
				
		    	// Runs after the listener is installed, so the buttons always reflect the
		    	// service's current playing flag.
		    	updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Reschedules itself every 1000 ms while the service reports playing and stops once it does
	 * not. updateSeekBar restarts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if( audioService != null ) { 
		    	if( seekBar != null ) {
		    		int seekPosition = audioService.getCurrentPosition();
					if( seekPosition != -1 ) {
						seekBar.setProgress(seekPosition);
				    	setCurrentTimeText( TimeFormatter.format(seekPosition) );
					} else {
						seekBar.setProgress(seekPosition);
				    	setCurrentTimeText("0:00");
					}
		    		if( audioService.isPlaying() ) {
		    			seekBar.postDelayed(this, 1000);
		    		}
		    	}
			}
		}
	};
	
	/**
	 * Static and handed the activity explicitly so the background task can call it. Returns false
	 * when the cache service is unbound or the path is empty.
	 */
	private static boolean cachedFileExists(Audio281937 activity, String path) {
		return activity.audioCacheService != null && path != null && path.length() > 0 &&
			new File(activity.audioCacheService.getPath(path)).exists();
	}
	
	/**
	 * Reconciles the cache service's records with the playlist in the background and returns true
	 * if any record changed, so onPostExecute redraws the rows. It is started by cacheConnection
	 * and cancelled in onStop. Each loop iteration checks isCancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

    	Audio281937 activity;
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		boolean rc = false;
    		
    		if( activity.playlist != null && activity.audioCacheService != null ) {
    			String state = Environment.getExternalStorageState();
    			// A read-only mount still counts, because cached files only need to be read.
    			boolean externalStorageMounted = 
    				Environment.MEDIA_MOUNTED.equals(state) || 
    				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

    			boolean networkAllowed = NetworkUtils.isNetworkAllowed();
    			if( activity.audioService != null ) {
	    			boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	    			AudioItem serviceItem;
	    			if( isPlayingThisPlaylist ) {
	    				serviceItem = activity.audioService.getCurrentItem();
	    			} else {
	    				// An empty item, so empty values never match a real item
	    				serviceItem = AudioItem.empty();
	    			}
		    		int size = activity.playlist.size();
		    		for( int i = 0; i < size; i++ ) {
		    			if( isCancelled() ) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(i);
		    			if( item == null ) {
		    				continue;
		    			}
		    			String itemPath = item.uri;
		    			
		    			boolean isServiceItem = false;
	    				// Uris are compared after normalizeUri and without case, so differently
	    				// written forms of one address still identify the service's item.
	    				if( serviceItem != null && item.uri != null && serviceItem.uri != null ) {
	    					isServiceItem = 
		    					AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
		    					AudioItem.normalizeUri(serviceItem.uri));
	    				}
		    				
		    			// isTracked only says the cache knows the path; whether the file is
		    			// present is checked separately through cacheItem.isCached.
		    			boolean isCached = activity.audioCacheService.isTracked(itemPath);
		    			
		    			if( isCached ) {
		    				CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
		    				if( cacheItem.isCached ) {
		    					if( !externalStorageMounted || 
		    						!cachedFileExists(activity, itemPath) ) {
		    						// Clear cache flag whether storage is unmounted or file is not there
		    		    			activity.audioCacheService.setCached(itemPath, false);
		    						rc = true;
		    					}
		    				}
		    				CacheItem.CacheStatus status = cacheItem.status;
		    				// Queued entries are resubmitted only when the network is allowed and
		    				// the item is downloadable and not a live stream.
		    				if( networkAllowed && status == CacheItem.CacheStatus.QUEUED ) {
		    					if( item.isDownloadable() && !item.type.isLiveStream() ) {
									activity.audioCacheService.queueDownload(
										item.uri, false, false);
								}
		    				} else if( status == CacheItem.CacheStatus.PLAYING ||
		    						   status == CacheItem.CacheStatus.STREAMING ) {
		    					// A PLAYING or STREAMING status left on an item that is no longer
		    					// the service's current one is reset to STOPPED.
		    					if( !isPlayingThisPlaylist || !isServiceItem ) {
		    						activity.audioCacheService.setStatus(
		    							itemPath, CacheItem.CacheStatus.STOPPED);
		    						rc = true;
		    					}
		    				}
		    			}
	    				// Runs after the reset above, so the current item ends with the live
	    				// state: STREAMING or PLAYING while playing, depending on isStreaming, or
	    				// PAUSED.
	    				if( isPlayingThisPlaylist && isServiceItem ) {
							if( activity.audioService.isPlaying() ) {
								if( activity.audioService.isStreaming() ) {
			    					activity.audioCacheService.setStatus(
										itemPath, CacheItem.CacheStatus.STREAMING);
									rc = true;
								} else {
									activity.audioCacheService.setStatus(
										itemPath, CacheItem.CacheStatus.PLAYING);
									rc = true;
								}
							} else if( activity.audioService.isPaused() ) {
		    					activity.audioCacheService.setStatus(
									itemPath, CacheItem.CacheStatus.PAUSED);
								rc = true;
							}
	    				}
		    		}
    			} else {
		    		// Without a bound playback service only the missing-file check runs, and play
		    		// statuses are left as they are.
		    		int size = activity.playlist.size();
		    		for( int i = 0; i < size; i++ ) {
		    			if( isCancelled() ) {
		    				break;
		    			}
		    			AudioItem item = activity.playlist.getItem(i);
		    			if( item == null ) {
		    				continue;
		    			}
		    			String itemPath = item.uri;
		    			
		    			boolean isCached = activity.audioCacheService.isTracked(itemPath);
		    			
		    			if( isCached ) {
		    				CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
		    				if( cacheItem.isCached ) {
		    					if( !externalStorageMounted || 
		    						!cachedFileExists(activity, itemPath) ) {
		    						// Clear cache flag whether storage is unmounted or file is not there
		    		    			activity.audioCacheService.setCached(itemPath, false);
		    						rc = true;
		    					}
		    				}
		    			}
		    		}
    			}
    		}
    		
    		return rc;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean refresh) {
    		// A cancelled task or a missing list view skips the redraw even when records changed.
    		if( !isCancelled() && refresh.booleanValue() && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if( adapter != null ) {
					adapter.notifyDataSetChanged();
		 		}    			
    		}
    	}
    }
	private CacheSyncTask cacheSyncTask = null;
	
    /**
     * needRefreshAction decides whether the refresh menu entry is kept. refreshMenuItem is null
     * until the menu exists or when the entry was removed. progressWhenReady defers
     * showRefreshMenu until then.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    
	/**
	 * The controls stub is inflated before any button lookup, because the buttons live in the
	 * inflated layout. After wiring the list, the method restores dialog and menu state and
	 * chooses the playlist source: the manager for expandable lists, otherwise direct construction
	 * from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	
		// Set up action bar title
		setToolbarTitle(R.string.Audio281937_activity_title);

		// setInflatedId(NO_ID) keeps the stub's id on the inflated layout. onToolbarSwatchReady
		// later finds the bar through R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View temp = stub.inflate();
	    	if( temp == null ) {
	   			stub.setVisibility(View.GONE);
	    	}
		}

		// Set listeners
        if( playButton == null ) {
			playButton = (ImageButton)findViewById(R.id.play);
        }
        if( playButton != null ) {
	        playButton.setOnClickListener(this);
        }
        if( pauseButton == null ) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
	        pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if( imageButton != null ) {
	        imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if( imageButton != null ) {
	        imageButton.setOnClickListener(this);
        }
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if( imageButton != null ) {
			imageButton.setOnClickListener(this);
		}
        
	   	// The layout must contain R.id.recycler, because the calls below assume the view is not
	   	// null.
	   	recyclerView = (RecyclerView)findViewById(R.id.recycler);
	   	// Performance improvement
	   	recyclerView.setHasFixedSize(true);
	   	// Use linear layout as default
	   	layoutManager = new LinearLayoutManager(this);
	   	recyclerView.setLayoutManager(layoutManager);

		if( themeIndex == -1 ) {
			themeIndex = ThemeResolver.getThemeIndex(this);
		}	   	

		// See if we're restoring
		boolean restore = false;
		// restore becomes true when the info dialog was showing or a lookup was in progress. A
		// restored expandable list then loads with a zero age limit.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restore = showingTrackInfo;
			// The keys must match those written in onSaveInstanceState, spelling included.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if( gettingTrackItem != null ) {
				restore = true;
			}
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if( statusText != null ) {
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// When the manager is already loading, for example after a rotation during a load, no new
		// request is made and the result arrives through the receiver.
		if( !Audio281937_PlaylistManager.isLoading(this) ) {
			playlistExpandable = Playlist.isExpandable(this);
			if( playlistExpandable ) {
				needRefreshAction = true;

				// Ask for playlist, and then expand if we can't load it.
				// A fresh launch accepts a cached playlist up to a day old;
				// a restored instance expands immediately.
				long maxAgeMillis = 0;
				if( !showingTrackInfo && !restore ) {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.Builder builder = new Playlist.Builder(Audio281937.this);
				builder.source = "Audio281937/playlist_767857_495624_281937";
				// If the four arrays differ in length, items stays null, yet the list is still
				// stamped and marked LOADED.
				builder.status = Playlist.Builder.Status.LOADING;

				Resources res = this.getResources();
				String []files = res.getStringArray(R.array.Audio281937_track_files);
				String []titles = res.getStringArray(R.array.Audio281937_track_titles);
				String []descriptions = res.getStringArray(R.array.Audio281937_track_descriptions);
				String []trackTypes = res.getStringArray(R.array.Audio281937_track_types);
				builder.items = null;
				builder.status = Playlist.Builder.Status.LOADING;
				boolean cancelled = false;
				// Arrays with files, titles, descriptions and types must match
				if( files != null && titles != null && descriptions != null && trackTypes != null &&
					files.length == titles.length &&
					files.length == descriptions.length &&
					files.length == trackTypes.length ) {
					// Load default playlist
					builder.items = new ArrayList<AudioItem>(files.length);
					for( int i = 0, size = files.length; i < size; i++ ) {
						if( builder.status == Playlist.Builder.Status.CANCELLED ) {
							cancelled = true;
							break;
						}
						String path = files[i];
						// valueOf throws if a track type string is not an AudioItem.Type constant.
						AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
						AudioItem.Builder itemBuilder = new AudioItem.Builder();
						itemBuilder.uri = path;
						itemBuilder.title = titles[i];
						itemBuilder.description = descriptions[i];
						itemBuilder.type = type;
						AudioItem item = itemBuilder.build();
						builder.items.add(item);
					}
				}
				if( !cancelled ) {
					builder.timestamp = System.currentTimeMillis();
					builder.status = Playlist.Builder.Status.LOADED;
				}
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = this.getClass().getName();
				playlist = builder.build();
				
				// Render list for mode
				refreshAdapter();
			}
		} else {
			// On a fresh launch during a manager load, expandability is worked out again. After
			// recreation, the restored flags are kept.
			if( savedInstanceState == null ) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if( Audio281937_PlaylistManager.isExpanding(this) ) {
				showRefreshMenu();
			}
		}
		
    	// Control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad view
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, layout, AdSettings.AdPlacement.CONTENT);
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( display != null ) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the tint from the toolbar theme.
		// onToolbarSwatchReady may override it later.
		this.applyToolbarColors(-1);
	}

	/**
	 * A swatch of -1 keeps the existing bar background, but the text colour is still applied
	 * through applyToolbarColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if( swatchColor != -1 ) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if( layout != null ) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * The share action is pinned when enabled and removed otherwise. The refresh entry is kept
	 * only for expandable lists, and a progress request recorded before the menu existed is
	 * replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if( shareActionEnabled ) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if( menuItem != null ) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if( menuItem != null ) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( progressWhenReady ) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
    	
		switch( item.getItemId() ) {
			// The subject is built from the service's now-playing text, adding the uri for web
			// links, when the service is prepared. Otherwise it comes from the local current item,
			// and as a last resort from the theme name.
			case R.id.share:
				String subject = "";
				if( audioService != null && audioService.isPrepared() ) {
		    		String nowPlaying = audioService.getNowPlayingText();
		    		if( nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)) ) {
	    				subject = this.getString(R.string.listening_to, nowPlaying);
		    		} 
			    	AudioItem currentItem = audioService.getCurrentItem();
		    		if( currentItem != null && currentItem.isWebLink() ) {
		    			if( subject.length() > 0 ) {
		    				subject += " ";
		    			}
		    			subject += currentItem.uri;
		    		}
				} else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					subject = this.listeningText(playlist.getCurrentItem());
				}
				
				// Default to theme
				if( subject.length() == 0 ) {
					subject = this.getString(R.string.listening_to, ThemeResolver.getName(this, themeIndex));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(intent);
				rc = true;
				break;
				
			case R.id.refresh:
        	{
				// The scroll position is saved first so refreshAdapter can restore it once the
				// expanded list arrives.
				savePreferences();
				this.expandPlaylist();
			}
        	rc = true;
			break;
		
			// rc stays false for the shuffle entries, so the base class also receives the
			// selection.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// The repeat entries do nothing, and the selection falls to the base class, when no
			// playlist exists yet.
			case R.id.repeat_mode_off:
				if( playlist != null ) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_single:
				if( playlist != null ) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;
				
			case R.id.stop:
				if( audioService != null ) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		        }
				rc = true;
				break;

			// Only shows a toast and does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(
					Audio281937.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
					).show();
		        rc = true;
				break;
				
		}
    	return rc || super.onOptionsItemSelected(item);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by which. Back or outside-touch
	 * dismissals reach cancelListener instead.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
	    .setMessage(text)
	    .setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener)
	    .setOnCancelListener(cancelListener)
	    .create().show();
	}
	
	/**
	 * Returns true for any non-null uri that differs from lastBadHtml, and false for null. With
	 * lastBadHtml null, every live stream uri gives true.
	 */
	private boolean hasNewHtml(String latestHtml) {
		boolean rc = false;
		
		if( latestHtml != null ) {
			if( !latestHtml.equals(lastBadHtml) ) {
				rc = true;
			}
		}
		
		return rc;
	}
	
	/**
	 * Runs on every showDialog. Dialog 2 is refilled from the track* fields, and each section is
	 * hidden when its text is empty. Dialog 3 starts a fresh lookup each time it appears.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if( id == 2 ) {
			if( this.showingTrackInfo && trackInfoView != null ) {
				TextView tv;
				
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if( tv != null ) {
					if( trackTitle != null && trackTitle.length() > 0 ) {
						tv.setText(trackTitle);
					} else {
						tv.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if( trackArtist != null && trackArtist.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( tv != null ) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if( trackAlbum != null && trackAlbum.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( tv != null ) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if( trackYear != null && trackYear.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( tv != null ) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if( trackShoutcast != null && trackShoutcast.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( tv != null ) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if( trackDescription != null && trackDescription.length() > 0 ) {
					if( heading != null ) {
						heading.setVisibility(View.VISIBLE);
					}
					if( line != null ) {
						line.setVisibility(View.VISIBLE);
					}
					if( tv != null ) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if( scrollView != null ) {
							// Posted so the scroll is applied after the dialog's layout pass; an
							// immediate scrollTo would run before the content has a height.
							scrollView.post( new Runnable() {
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				} else {
					if( heading != null ) {
						heading.setVisibility(View.GONE);
					}
					if( line != null ) {
						line.setVisibility(View.GONE);
					}
					if( tv != null ) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if( id == 3 ) {
			// Get track info
			final AudioItem item = gettingTrackItem;
			// A live stream fetches station metadata only when hasNewHtml allows it, and otherwise
			// shows the dialog with empty metadata. Other items read tags from an asset or a local
			// path. With no item, an error runnable is posted instead.
			if( item != null ) {
				if( item.type.isLiveStream() ) {
					// Shoutcast station; get/update track title
					if( hasNewHtml(item.uri) ) {
						gettingTrackItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					gettingTrackItem = item;
					TrackLookupListener callback = new TrackLookupListener(this, item);
					// Asset items are opened by file descriptor, prefixed with the playlist folder
					// when one is set. If opening fails, the dialog is still shown, with the item's
					// own info.
					if( item.isAsset() ) {
						// An asset is opened by file descriptor. If the open throws, the lookup
						// state is cleared and a fallback runnable shows the item's own info.
						AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							// After a restart the list may still be loading. With no folder the
							// open fails and the item's own info is shown.
							String folder = (this.playlist != null) ? this.playlist.folder : null;
							// A playlist folder, when set and non-empty, is prefixed to the asset
							// path.
							if( folder != null && !"".equals(folder) ) {
								path = folder + "/" + path;
							}
							task.execute(getAssets().openFd(path));
						} catch ( IOException ex ) {
							ex.printStackTrace();
							trackInfoTask = null;
							gettingTrackItem = null;
							if( handler != null ) {
						    	handler.post(new FallbackTrackInfoRunnable(this, item));
				    		}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if( handler != null ) {
			    	handler.post(new TrackInfoErrorRunnable(this));
		    	}
			}
		}
	}
	
	/**
	 * May be called from lookup callbacks, so the work is posted to the handler. It removes the
	 * progress dialog and fills the fields, then shows dialog 2. Metadata counts as present only
	 * when it is not the TrackMetadata.empty() instance, compared by identity.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if( handler != null ) {
	    	handler.post(new Runnable() {
	    		public void run() {
	    			removeDialog(3);
	    			
	    			String nl = System.getProperty("line.separator");
					// With metadata, the song title follows the item title after two line breaks,
					// and the station summary lists status, listeners, peak, maximum and bitrate.
					// Artist, album and year are always blanked here.
					if( metadata != null && metadata != TrackMetadata.empty() ) {
						if( metadata.getSongTitle().length() > 0 ) { 
							trackTitle = item.title + nl + nl + metadata.getSongTitle();
						} else {
							trackTitle = item.title;
						}
						trackShoutcast = 
							((metadata.serverStatus != 0)?
								getString(R.string.metadata_status_online):
								getString(R.string.metadata_status_offline))
								+ nl +
							getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl + 
							getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl + 
							getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = item.title;
						trackShoutcast = "";
					}
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
	    			
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
			    }
	    	});
    	}
	}
	
	/**
	 * Empties the info dialog's fields and scrolls it back to the top.
	 */
	void clearTrackInfo() {
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = "";
		trackDescription = "";
		trackInfoScrollY = 0;
	}
	
	/**
	 * Forgets the finished lookup, as showTrackInfo does.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		gettingTrackItem = null;
	}
	
	/**
	 * Redraws the rows once a track's info has been read.
	 */
	void refreshTrackViews() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if( adapter != null ) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Dialog 2 is built once and reused: its view is kept in trackInfoView and refilled in
	 * onPrepareDialog. Dialog 3 is a progress dialog whose cancel stops the lookup.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog rc = null;
		switch( id ) {
	        default:
	            rc = super.onCreateDialog(id);
	            break;
	            
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(R.string.track_info_dialog_title);
		        rc = builder.setView(trackInfoView)
		          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		        	  public void onClick(DialogInterface dialog, int which) {
		        		  showingTrackInfo = false;
		        	  }
	        	})
		          .setOnCancelListener(new DialogInterface.OnCancelListener() {
		        	  public void onCancel(DialogInterface dialog) {
		        		  showingTrackInfo = false;
		        	  }
	        	})
		          .create();
		        break;
			}

			case 3:
			{
		    	ProgressDialog pleaseWaitDialog = new ProgressDialog(this);
				rc = pleaseWaitDialog;
				pleaseWaitDialog.setMessage(this.getString(R.string.getting_track_info));
				pleaseWaitDialog.setIndeterminate(true);
				pleaseWaitDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
			        	public void onCancel(DialogInterface dialog) {
			        		// removeDialog(3) discards the dialog so the next showDialog(3) builds
			        		// a fresh one and onPrepareDialog starts a new lookup.
			        		if( trackInfoTask != null ) {
			        			trackInfoTask.cancel(true);
			        			trackInfoTask = null;
			        			gettingTrackItem = null;
			        			removeDialog(3);
			        		}
			        	}
		        	}
				);
				break;
			}
		}
		return rc;
	}
	
	/**
	 * Each REQUEST_SET_* code resumes setRingtone with the remembered row only when the first
	 * result is a grant.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch( requestCode ) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if( grantResults.length > 0 && 
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                	setRingtone(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
            	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            	break;
	    }

	    // Cleared after any result, granted or not, so a later request starts clean.
	    pendingRequestType = -1;
    	pendingRequestValue = -1;
	}
	
	/**
	 * Sends the user to the system screen for writing settings for this package. The answer
	 * returns to onActivityResult under REQUEST_SETTINGS_PERMISSION, which then continues with the
	 * storage permission step.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestType = requestCode;
		pendingRequestValue = position;
		showConfirmDialog(
    	this.getString(R.string.write_settings_permission_request),
    		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch( which ) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.galrimex.ya.syahidan.sholawat"));
							startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
			            	break;
			            default:
			            	pendingRequestType = -1;
			            	pendingRequestValue = -1;
			            	break;
					}
				}
    		},
    		new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
	            	pendingRequestValue = -1;
				}
    		}
    	);
	}
	
	final static int REQUEST_SETTINGS_PERMISSION = 50;
	/**
	 * After the write-settings screen closes, a granted permission with a pending request
	 * continues in requestPermissionAndSet. Otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch( requestCode ) {
			case REQUEST_SETTINGS_PERMISSION:
				if( canWriteSettings() ) {
					if( pendingRequestType != -1 && pendingRequestValue != -1 ) {
						requestPermissionAndSet(pendingRequestType, pendingRequestValue);
					}
				} else {
	            	pendingRequestType = -1;
	            	pendingRequestValue = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The item id carries the row position set in onCreateItemContextMenu, and the group id
	 * selects the action. Sound entries need the write-settings permission first and then the
	 * storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		boolean rc = false;
		
		int index = menuItem.getItemId();
		if( index != -1 ) {
			rc = true;
			switch( menuItem.getGroupId() ) {
				default:
					rc = super.onContextItemSelected(menuItem);
					break;
					
				// Groups 1, 2 and 3 differ only in the request code and therefore in the
				// RingtoneManager type finally applied.
				case 1:
					if( this.ringtoneMenuEnabled ) {
						if( canWriteSettings() ) {
							requestPermissionAndSet(REQUEST_SET_RINGTONE, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
						}
					}
					break;
					
				case 2:
					if( notificationMenuEnabled ) {
						if( canWriteSettings() ) {
							requestPermissionAndSet(REQUEST_SET_NOTIFICATION_SOUND, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, index);
						}
					}
					break;
					
				case 3:
					if( alarmMenuEnabled ) {
						if( canWriteSettings() ) {
							requestPermissionAndSet(REQUEST_SET_ALARM, index);
						} else {
							requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
						}
					}
					break;
					
				// Stores the item for onPrepareDialog, which starts the lookup once dialog 3 is
				// shown.
				case 6:
					if( playlist != null ) {
						AudioItem item = playlist.getItem(index);
						if( item != null ) {
							gettingTrackItem = item;
							showDialog(3);
						}
					}
					break;
					
				// Builds the share text from the row's item, falling back to the theme name when
				// the text is empty.
				case 4:
					if( shareMenuEnabled ) {
						Intent intent = null;
						if( playlist != null ) {
							AudioItem item = playlist.getItem(index);
							if( item != null ) {
								String subject = listeningText(item); 
					    		if( subject.length() == 0 ) {
					    			subject = this.getString(R.string.listening_to, ThemeResolver.getName(this, themeIndex));
					    		}
						        
								intent = new Intent(Intent.ACTION_SEND);
						        intent.setType("text/plain");
						        intent.putExtra(Intent.EXTRA_TEXT, subject);
							} else {
								Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
									).show();
							}
						} else {
							Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
								).show();
						}

						if( intent != null ) {
							startActivity(intent);
						}
					}
		        	break;

				/////////////////////////////////////////////////////////////////
				
				case 11:
				{
					// Groups 11 and 12 differ only in the autoplay flag. With the cache service
					// bound, the download is queued directly; otherwise an intent starts the
					// service with the uri and the flag.
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem(index);
						if( audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream() ) {
							if( audioCacheService != null ) {
								audioCacheService.queueDownload(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", audioItem.uri);
					        	intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case 12:
				{
					if( playlist != null ) {
						final AudioItem audioItem = playlist.getItem(index);
						if( audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream() ) {
							if( audioCacheService != null ) {
								audioCacheService.queueDownload(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", audioItem.uri);
					        	intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				
				case 13:
				{
					// Cancel only if currently downloading
					if( playlist != null && audioCacheService != null ) {
						// Cancellation goes to FileDownloader, and only when the cache reports the
						// uri as DOWNLOADING.
						AudioItem audioItem = playlist.getItem(index);
						if( audioItem != null ) {
							AudioCacheService service = audioCacheService;
							String path = audioItem.uri;
							if( service.cache != null && path != null && path.length() > 0 ) {
								CacheItem.CacheStatus status = service.cache.getStatus(path);
								if( status != CacheItem.CacheStatus.QUEUED && status == CacheItem.CacheStatus.DOWNLOADING ) {
									Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
									intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", path);
									service.startService(intent);
								}
							}
						}
					}
					break;
				}
				
				// Groups 14 and 15 both simply start the selected row.
				case 14:
			    	playTrack(index);
					break;
					
				case 15:
			    	playTrack(index);
					break;
					
				case 16:
					// Only while we're playing this playlist, and the item is current
					if( audioService != null && playlist != null ) {
						// Acts only on the row the service is playing in this list, and resets the
						// start position first.
						if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index) ) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
					
				case 17:
					// Only while we're playing this playlist, and the item is current
					if( audioService != null && playlist != null ) {
						if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index) ) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;

				// For the current row of this list, playback seeks to 0 and the cached play
				// position is reset. For any other row, only the cached position is reset, which
				// needs the cache service. Rows are redrawn only when something changed.
				case 18:
				{
					if( audioService != null && playlist != null ) {
						boolean updated;
						if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index) ) {
							audioService.startPosition = 0;
							audioService.setResumePlayback(false);
							audioService.seekTo(0);
							if( audioCacheService != null ) {
								audioCacheService.setPlayPosition(playlist.getItemUri(index), 0);
							}
							updated = true;
						} else if( audioCacheService != null ) {
							audioCacheService.setPlayPosition(playlist.getItemUri(index), 0);
							updated = true;
						} else {
							updated = false;
						}
						if( updated ) {
 				    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
 				    		if( adapter != null ) {
 				    			adapter.notifyDataSetChanged();
 				    		}
						}
					}
					break;
				}

				case 19:
					// Deletes through the bound cache service when available, or otherwise through
					// a DELETE intent.
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem(index);
						if( audioItem != null ) {
							if( audioCacheService != null ) {
								audioCacheService.deleteAudioFile(audioItem.uri);
							} else {
								Intent intent = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
			}
		} else {
			rc = super.onContextItemSelected(menuItem);
		}
		
		return rc;
	}

    /**
     * Each entry's item id is the row position, so onContextItemSelected knows which row it came
     * from. The group ids match the switch there. Invalid positions get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		if( playlist != null && playlist.isValidIndex(position) ) {
			final AudioItem item = playlist.getItem(position);
			if( item != null ) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony, matching the refusal
			// in setRingtone.
			if( ringtoneMenuEnabled && hasPhone() ) {
				contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if( notificationMenuEnabled ) {
				contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if( alarmMenuEnabled ) {
				contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if( shareMenuEnabled ) {
				contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(final int position) {
    	if( position >= 0 ) {
        	// Start the service
        	playTrack(position);
    	}
    }
			
	/**
	 * Play resumes at the local current index, or 0 without a list. Prev and next go through the
	 * service when it plays this list; otherwise they move the local position and redraw. The
	 * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back.
	 */
	@Override
	public void onClick(View view) {
		if( view != null ) {
			switch( view.getId() ) {
				case R.id.play:
					if( audioService != null ) {
				    	audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
				    	Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				    	intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.TRACK_INDEX", (playlist!=null)?playlist.getCurrentIndex():0);
				    	intent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.PLAYER_TYPE", 0);
				    	startService(intent);
					}
					break;
					
				case R.id.pause:
					if( audioService != null ) {
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
					
				case R.id.stop:
					if( audioService != null ) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			        }
					break;
					
				case R.id.prev:
					if( isPlayingThisPlaylist() ) {
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					} else if( playlist != null ) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
				 		}
					} else {
						Toast.makeText(
							Audio281937.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
							).show();
					}
		    		break;
		    		
				case R.id.next:
					if( isPlayingThisPlaylist() ) {
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					} else if( playlist != null ) {
						playlist.moveToNext(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if( adapter != null ) {
							adapter.notifyDataSetChanged();
				 		}
					} else {
						Toast.makeText(
							Audio281937.this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
							).show();
					}
					break;
					
				case R.id.indicator_shuffle:
					// Toggles between the two modes based on the stored value, showing a
					// confirming toast each time.
					if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
						// Shuffling now
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						// No longer shuffling
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
					
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					switch( mode ) {
						case OFF:
							mode = Playlist.RepeatMode.ONE_TRACK;
							setRepeatMode(mode, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							mode = Playlist.RepeatMode.ALL_TRACKS;
							setRepeatMode(mode, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							mode = Playlist.RepeatMode.OFF;
							setRepeatMode(mode, getString(R.string.repeat_is_off));
							break;
					}
					break;
			}
		}
    	
	}

	/**
	 * Cancels any lookup so its callback does not run against a destroyed activity, and drops the
	 * service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if( trackInfoTask != null ) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
        gettingTrackItem = null;
    	audioService = null;
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last value is not written. The keys must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if( gettingTrackItem != null ) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
	    }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if( showingTrackInfo && trackInfoView != null ) {
			View temp = trackInfoView.findViewById(R.id.scrollview);
			if( temp != null ) {
				trackInfoScrollY = temp.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	/**
	 * Marks that this instance is being retained across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
    	savePreferences();
		retainingInstance = false;
	}
	
    /**
     * For expandable lists the manager's last status decides: EXPANDED expands again, and SAVED
     * reloads with a one-day age limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        
		if( playlistExpandable ) {
			AdHelper.refresh();
			PlaylistStatus status = Audio281937_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if( status == PlaylistStatus.SAVED ) {
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAgeMillis);
			}
		}
    }

	/**
	 * Binds the playback service unless it is bound or a bind is pending, and binds the cache
	 * service unless it is bound. Each receiver is registered only when its field is null, which
	 * onStop restores. updateSeekBar may run before the connection, which repeats it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
        // Read shared preference
		playerType = PodcastPreferences.getPlayerType(this);

		if( !this.serviceBound && !this.serviceStarting ) {
			this.serviceStarting = true;
        	Intent serviceIntent = new Intent("com.galrimex.ya.syahidan.sholawat.audio.action.START", null, this, AudioService.class);
        	serviceIntent.putExtra("com.galrimex.ya.syahidan.sholawat.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if( !this.cacheBound ) {
			Intent cacheIntent = new Intent("com.galrimex.ya.syahidan.sholawat.AudioCache.action.START", null, this, AudioCacheService.class);
			this.bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.broadcast.STATE_CHANGED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.broadcast.POSITION_CHANGED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.broadcast.TRACK_CHANGED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null ) {
				this.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null ) {
				this.registerReceiver(playlistReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves an expandable list unless the manager is already saving it.
		if( playlistExpandable && !Audio281937_PlaylistManager.isSaving(this) ) {
			savePlaylist();
		}
		// Stopped before unbinding, because the task reads the cache service through this
		// activity.
		if( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if( serviceBound ) {
			this.unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if( cacheBound ) {
			this.unbindService(cacheConnection);
			cacheBound = false;
		}
		if( audioServiceReceiver != null ) {
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if( ringtoneReceiver != null ) {
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if( playlistReceiver != null ) {
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Cached views are nulled so the next start looks them up again, and any refresh progress
		// is collapsed.
		titleText = null;
		seekBar = null;
		hideRefreshMenu();
	}   
	
	@Override
	protected void onUserLeaveHint() {
	}
}
