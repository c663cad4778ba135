package com.Garvalix.CoranRadio;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME and replies LOADED with the map as AUDIO_CACHE, an
 * empty map when the file does not exist yet, or ERROR when it cannot be read.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheService.IntentExtra.FILENAME);
		Intent reply = new Intent("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.ERROR");
		if (filename != null && filename.length() > 0) {
			File file = getFileStreamPath(filename);
			AudioCacheMap map = null;
			if (!file.exists()) {
				map = new AudioCacheMap();
			} else {
				try {
					DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
					try {
						map = AudioCacheMap.read(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// ERROR is sent
				} catch (IllegalArgumentException e) {
					// an unknown state name: ERROR is sent
				}
			}
			if (map != null) {
				reply.setAction("com.Garvalix.CoranRadio.AudioCacheLoader.broadcast.LOADED");
				reply.putExtra(AudioCacheService.IntentExtra.AUDIO_CACHE, map);
			}
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.setPackage(getPackageName());
		reply.putExtra(AudioCacheService.IntentExtra.FILENAME, filename);
		sendBroadcast(reply);
	}
}
