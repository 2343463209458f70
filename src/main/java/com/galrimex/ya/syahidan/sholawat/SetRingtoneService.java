/*
 * Handles each request on the IntentService worker thread. It reads the AudioItem, the playlist
 * folder and the sound type from the intent, fills in MediaStore columns for the matching public
 * folder, inserts a row, copies the track's bytes into it and sets it as the default sound. The
 * reply starts as ERROR and becomes RINGTONE_SET, carrying the type, only after the default is
 * set. An exception or a null insert therefore sends ERROR.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/*
	SetRingtoneService - registers a copy of a track with the media store in the public
	Ringtones, Notifications or Alarms folder and makes it the default sound of its type. Broadcasts
	RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are request extras. RINGTONE_SET and ERROR are
	 * the reply actions, and a RINGTONE_SET reply also carries RINGTONE_TYPE.
	 */
	static final String AUDIO_ITEM = "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.AUDIO_ITEM";
	static final String AUDIO_FOLDER = "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.AUDIO_FOLDER";
	static final String RINGTONE_TYPE = "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.RINGTONE_TYPE";
	static final String RINGTONE_SET = "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.RINGTONE_SET";
	static final String ERROR = "com.galrimex.ya.syahidan.sholawat.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// Without the extra the request is treated as a ringtone.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent(ERROR);
		try {
			// Any type other than notification or alarm goes to the Ringtones folder.
			String directory = Environment.DIRECTORY_RINGTONES;
			if( type == RingtoneManager.TYPE_NOTIFICATION ) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if( type == RingtoneManager.TYPE_ALARM ) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			// The display name is the last path segment: "audio/a.mp3" gives "a.mp3".
			String name = new File(item.uri).getName();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
			// Exactly one IS_* flag is true, matching the type.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			// The track is opened before the row is inserted, so a track that can't be read leaves
			// no row behind.
			try( InputStream in = open(item, folder) ) {
				Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				// A null row means nothing is copied, and the ERROR reply goes out.
				if( uri != null ) {
					// The output is closed before the default is set, so the row is complete when
					// it becomes the default.
					try( OutputStream out = resolver.openOutputStream(uri) ) {
						FileUtils.copy(in, out);
					}
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					broadcast = new Intent(RINGTONE_SET);
					broadcast.putExtra(RINGTONE_TYPE, type);
				}
			}
		} catch( IOException | RuntimeException e ) {
			// Failures are only logged; the ERROR reply built at the start is still sent below.
			e.printStackTrace();
		}
		// Both kinds of reply get the DEFAULT category before they are sent.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from the playlist's folder, a web track from its address; any other track
	 * from its path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if( item.isAsset() ) {
			// Folder "audio" with uri "a.mp3" opens "audio/a.mp3"; a null or empty folder opens
			// the uri as it is.
			return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		}
		if( item.isWebLink() ) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}
}
