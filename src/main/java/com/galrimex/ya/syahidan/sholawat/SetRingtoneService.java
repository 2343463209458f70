package com.galrimex.ya.syahidan.sholawat;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
	SetRingtoneService - copies a track to the public Ringtones, Notifications or Alarms folder,
	registers the copy with the media store and makes it the default sound of its type. Broadcasts
	RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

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
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcast = new Intent(ERROR);
		try {
			String directory = Environment.DIRECTORY_RINGTONES;
			if( type == RingtoneManager.TYPE_NOTIFICATION ) {
				directory = Environment.DIRECTORY_NOTIFICATIONS;
			} else if( type == RingtoneManager.TYPE_ALARM ) {
				directory = Environment.DIRECTORY_ALARMS;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, new File(item.uri).getName());
			copy(item, folder, file);

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if( uri != null ) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				broadcast = new Intent(RINGTONE_SET);
				broadcast.putExtra(RINGTONE_TYPE, type);
			}
		} catch( IOException | RuntimeException e ) {
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from the playlist's folder; any other track from its path.
	 */
	private void copy(AudioItem item, String folder, File to) throws IOException {
		InputStream in;
		if( item.isAsset() ) {
			in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
		} else {
			in = new FileInputStream(Uri.parse(item.uri).getPath());
		}
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while( (count = in.read(buffer)) != -1 ) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
