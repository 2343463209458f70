/*
 * Runs load, expand, save and cancel requests for one playlist that is held in a static field and
 * shared with callers through getPlaylist and setPlaylist. Each step records a PlaylistStatus in a
 * volatile field and in SharedPreferences under "STATUS", so other components can query progress
 * through the static readers without binding. Loading reads a serialized file through
 * Playlist.Serializer and rejects it when it is too old. Expanding rebuilds the current playlist
 * with tracks from four string-array resources through Playlist.Builder, then may save it.
 * Outcomes go out as default-category broadcasts, and errors carry the status name.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Audio281937_PlaylistManager - IntentService that loads, expands and saves a playlist
	cached in a file.
 */
public class Audio281937_PlaylistManager extends IntentService {

	/*
		Playlist instance in the manager.
	 */
	private static Playlist playlist = null;
	
	/**
	 * Static, so it outlives each service instance; it stays null until a load or expand succeeds
	 * or setPlaylist is called.
	 */
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist (Playlist set) {
		playlist = set;
	}
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	/**
	 * Set only by a CANCEL intent and never reset in this class, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * The serializer of the latest load or save, kept so a cancel or onDestroy on the main thread
	 * can reach it.
	 */
	private volatile Playlist.Serializer loader;
	/**
	 * The builder of the latest expand, kept so it can be cancelled from the main thread.
	 */
	private volatile Playlist.Builder expander;
	

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; setStatus stores only enum names, so valueOf gets a
	 * known constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				readStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}
	
	public Audio281937_PlaylistManager () {
		super("Audio281937_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running job at
	 * once; the CANCEL intent is still queued by super and ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.Serializer.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}		
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * While SAVING, a loader mid-write is left alone so the file write can finish; otherwise an
	 * active read or write is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.state == Playlist.Serializer.State.READING || loader.state == Playlist.Serializer.State.WRITING))
				loader.state = Playlist.Serializer.State.CANCELLED;
		}
		if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}


	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	
            final String action = intent.getAction();
            Playlist updatedPlaylist = null;
            if ("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.LOAD".equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME");
            	// The default is one day.
            	long maxAgeMillis = intent.getLongExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself;
	            	// cancellation is checked only after it returns.
	            	Playlist loaded = loadPlaylist(filename, maxAgeMillis);
	            	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else {
		            	// If the playlist file didn't load successfully, tell listeners it wasn't loaded.
		        	    if (loaded == null) {
		        	    	// Carries the status name so listeners can tell STALE, NOT_FOUND and
		        	    	// ERROR_LOADING apart; a read that ends FAILED without an exception
		        	    	// leaves LOADING here.
		        	    	Intent broadcast = new Intent();
		        	    	broadcast.setAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		        		    broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.STATUS", status.name());
		        		    broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", filename);
		        		    sendBroadcast(broadcast);
		        	    } else {
		        	    	// Playlist has loaded.
		        	    	if (loaded != null) {
		        	    		Intent broadcast = new Intent();
		    	   				broadcast.setAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    	   				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    	   				// Stored before sending, so a receiver calling getPlaylist sees
		    	   				// the new playlist; the status stays FRESH.
		    	   				playlist = loaded;
		    	   				broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", filename);
		    	   				sendBroadcast(broadcast);
		        	    	}
		        	    }
		    	  }
            	}
            } else if ("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
	            	// Captured now because the shared playlist may be replaced before the error
	            	// broadcasts below.
	            	String priorPlaylistId = playlist.id;
	            	
	            	// Load Playlist manager params.
	            	int arrayIndexFilesResID = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int arrayIndexTitlesResID = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int arrayIndexDescriptionsResID = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int arrayIndexTrackTypesResID = intent.getIntExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	String filename = intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME");
	            	// A null filename passes this test; savePlaylist then rejects it and reports
	            	// ERROR_SAVING.
	            	boolean shouldSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	String[] playlistFiles;
	            	String[] playlistTitles;
	            	String[] playlistDescriptions;
	            	String[] playlistTrackTypes;
	            	
		            // If Playlist is valid, try expanding the current playlist with files, titles, 
					// descriptions, and trackTypes read from the string-array resources named in the Intent extras.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		// A builder left from an earlier expand is not this one's outcome.
	            		expander = null;
	            	} else if (playlist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			// The builder keeps the current id and title, and the four arrays are
	            			// passed to addTracks together.
	            			expander = new Playlist.Builder(playlist.id, playlist.title);
	            			if (expander != null) {

	            				playlistFiles = resources.getStringArray(arrayIndexFilesResID);
			        			playlistTitles = resources.getStringArray(arrayIndexTitlesResID);
			        			playlistDescriptions = resources.getStringArray(arrayIndexDescriptionsResID);
			        			playlistTrackTypes = resources.getStringArray(arrayIndexTrackTypesResID);
			        			expander.description = playlist.description;
			        			expander.author = playlist.author;
			        			expander.artwork = playlist.artwork;
			        			expander.extras = playlist.extras;
		
			        			updatedPlaylist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
	            			}
	            		}
	            	}
	            	
	            	// Order matters: builder cancellation wins, then success; ERROR_EXPANDING is
	            	// sent only if the cancelled path above did not already broadcast.
	            	if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, priorPlaylistId);
	            	} else if (updatedPlaylist != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	           			Intent broadcast = new Intent();
	        		    broadcast.setAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        		    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        		    // Replaced before broadcasting, so receivers read the expanded playlist.
	        		    playlist = updatedPlaylist;
	        		    broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
	        		    sendBroadcast(broadcast);
	        		    // The save runs on this worker thread after the EXPANDED broadcast, moving
	        		    // the status on to SAVING and then SAVED or ERROR_SAVING.
	        		    if (shouldSaveAfterExpanding)
	        		    	savePlaylist(updatedPlaylist, filename);
	            	} else if (!cancelled) {
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, priorPlaylistId);
	            	}
            	}
            } else if ("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves the shared playlist; a null playlist or filename ends in ERROR_SAVING.
            	savePlaylist(playlist, intent.getStringExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME"));
            } else if ("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.action.CANCEL".equals(action)) {
            	// no-op
            }
        }
    }


	/**
	 * Returns null on cancellation, a FAILED read, a stale file, a missing file or an IOException;
	 * the status records which.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {

		Playlist loadedPlaylist = null;
		loader = new Playlist.Serializer();
		if (loader != null) {
			try {
				// Taken before reading, so time spent reading does not add to the age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.FAILED) {
					// With maxAgeMillis 86,400,000 and a file saved two days ago, ageMillis is
					// 172,800,000, so the status becomes STALE and null is returned; a future save
					// time gives a negative age and also counts as stale, and a maxAgeMillis of 0
					// or less turns the age test off.
					long ageMillis = now - loader.savedTimeMillis;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	
	private void savePlaylist (Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces loader, so a later cancel or onDestroy sees this write rather than an old
			// read.
			loader = new Playlist.Serializer(playlist);
			try {
				if (loader != null) {
					DataOutputStream out = null;
					loader.state = Playlist.Serializer.State.WRITING;
					try {
						out = new DataOutputStream(new BufferedOutputStream(this
								.openFileOutput(filename, MODE_PRIVATE)));

						loader.write(out);

						loader.state = Playlist.Serializer.State.DONE;
					} catch (IOException e) {
						// Mark the save as failed.
						loader.state = Playlist.Serializer.State.FAILED;
						// Rethrown to the outer catch, which falls through to the ERROR_SAVING
						// broadcast.
						throw e;
					} finally {
						// Guarantee close in case exception is thrown while
						// writing a record.
						if (out != null) {
							try {
								// The nested finally makes close run even when flush throws; an
								// exception from either still reaches the outer catch.
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					// Reached only when the write, flush and close all succeed.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or any IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the calling thread, so readStatus in another component sees
	 * the value as soon as this returns.
	 */
	private void setStatus (PlaylistStatus set) {
		status = set;
		SharedPreferences preferences = getSharedPreferences("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", set.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; the filename and playlist id are added only when not
	 * null.
	 */
	private void broadcastError (String filename, String playlistId) {
  	    Intent broadcast = new Intent();
  	    broadcast.setAction("com.galrimex.ya.syahidan.sholawat.Audio281937.PlaylistManager.broadcast.ERROR");
	    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null)
	    	broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null)
	    	broadcast.putExtra("com.galrimex.ya.syahidan.sholawat.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    sendBroadcast(broadcast);
	}
	
}
