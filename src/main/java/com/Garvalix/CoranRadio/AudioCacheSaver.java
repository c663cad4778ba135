package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map into the app-private file FILENAME, through a temporary file so a
 * failed save leaves the old file whole, and replies SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.IntentExtra.FILENAME);
		AudioCacheMap map = (AudioCacheMap)intent.getParcelableExtra(AudioCacheService.IntentExtra.AUDIO_CACHE);
		String action = "com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.ERROR";
		if (filename != null && filename.length() > 0 && map != null) {
			File file = getFileStreamPath(filename);
			File temp = new File(file.getPath() + ".tmp");
			try {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
				try {
					map.write(out);
				} finally {
					out.close();
				}
				if (temp.renameTo(file)) {
					action = "com.Garvalix.CoranRadio.AudioCacheSaver.broadcast.SAVED";
				}
			} catch (IOException e) {
				// ERROR is sent
			}
			temp.delete();
		}
		Intent reply = new Intent(action);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra(AudioCacheService.IntentExtra.FILENAME, filename);
		sendBroadcast(reply);
	}
}
