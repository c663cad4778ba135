/*
 * Drives AudioCacheService directly under Robolectric. Each test calls a service method or
 * onStartCommand. runStarted then performs the start the service requested (FileDownloader,
 * AudioCacheSaver or AudioCacheLoader) and idles the main looper, and await polls getStatus until
 * the expected CacheState appears. One FileDownloader controller is kept per test, so a later
 * cancel reaches the instance that is running the download. The tests cover download and delete,
 * forced re-download, cancel, a missing URL, switching cache files with a Parcel round trip of the
 * map, and progress written by a bound AudioService.
 */
package com.Garvalix.CoranRadio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Needs the stand-in radio server on port 8780 (python3 stubs/radio_server.py).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String SERVER = "http://localhost:8780/";
	AudioCacheService service;
	/**
	 * Built on the first FileDownloader start and reused afterwards, so every later start command,
	 * including a cancel, goes to the same service object.
	 */
	ServiceController<FileDownloader> downloader;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	/** Runs the next service the cache service started, as the system would. */
	void runStarted() {
		// Takes the oldest pending start intent; if the service started nothing, the intent is
		// null and the next line throws, which fails the test.
		Intent intent = shadowOf(service).getNextStartedService();
		String name = intent.getComponent().getClassName();
		if (name.equals(FileDownloader.class.getName())) {
			if (downloader == null) {
				// The controller is created with the first intent only; later intents reach it
				// through withIntent below.
				downloader = Robolectric.buildService(FileDownloader.class, intent).create();
			}
			downloader.withIntent(intent).startCommand(0, 1);
		} else if (name.equals(AudioCacheSaver.class.getName())) {
			// Saver and loader are intent services, so handleIntent runs their work synchronously
			// on the test thread before returning.
			Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().handleIntent();
		} else {
			// Any start that is neither downloader nor saver is treated as the loader.
			Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().handleIntent();
		}
		// Runs whatever the started service posted back to the main thread before the caller
		// checks state.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Polls at most 200 times at 25 ms, about 5 seconds, idling the looper each round so posted
	 * status changes land; the final assert reports expected against actual on timeout.
	 */
	void await(String uri, CacheState state) throws InterruptedException {
		for (int i = 0; i < 200 && service.getStatus(uri) != state; i++) {
			Thread.sleep(25);
			shadowOf(getMainLooper()).idle();
		}
		assertEquals(state, service.getStatus(uri));
	}

	@Test
	public void downloadStoresTheProgrammeAndDeleteRemovesIt() throws Exception {
		String uri = SERVER + "124427/programme.mp3";
		service.onStartCommand(new Intent(AudioCacheService.Action.DOWNLOAD)
				.putExtra(AudioCacheService.IntentExtra.FROM_URI, uri), 0, 1);
		// Performs the FileDownloader start that the DOWNLOAD command requested.
		runStarted();
		await(uri, CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(uri));
		// The downloaded file must sit under the path reported by getCacheFilename.
		assertTrue(file.getPath().startsWith(service.getCacheFilename()));
		// More than 100000 bytes shows the whole programme arrived, not a partial body.
		assertTrue(file.length() > 100000);
		assertTrue(service.getCacheItem(uri).isAvailable());

		service.onStartCommand(new Intent(AudioCacheService.Action.DELETE)
				.putExtra(AudioCacheService.IntentExtra.FROM_URI, uri), 0, 2);
		// Deletion is posted with a delay, so each round advances the looper clock by
		// MINDELAYMILLIS; at most 200 rounds of 10 ms.
		for (int i = 0; i < 200 && file.exists(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppStateHelper.MINDELAYMILLIS));
		}
		assertFalse(file.exists());
		// the entry stays, marked READY without its file (AudioCacheService.deleteItem)
		assertFalse(service.getCacheItem(uri).isAvailable());
		assertEquals(CacheState.READY, service.getStatus(uri));
	}

	@Test
	public void forcedDownloadReplacesTheCachedFile() throws Exception {
		String uri = SERVER + "124433/programme.mp3";
		service.download(uri, false, false);
		runStarted();
		await(uri, CacheState.DOWNLOADED);
		File file = new File(service.getFilePath(uri));
		// Shrinks the cached file to one byte, so only a real re-download can make it large again.
		Files.write(file.toPath(), new byte[] { 1 });
		// The first flag set asks for a new download even though the entry is already DOWNLOADED.
		service.download(uri, true, false);
		runStarted();
		await(uri, CacheState.DOWNLOADED);
		assertTrue(file.length() > 100000);
	}

	@Test
	public void serviceDestroyedRightAfterADeleteDoesNotCrash() throws Exception {
		String uri = SERVER + "124434/programme.mp3";
		service.download(uri, false, false);
		runStarted();
		await(uri, CacheState.DOWNLOADED);
		service.deleteItem(uri);
		// the file check runs in the background, then posts the deletion with a delay
		for (int i = 0; i < 200 && shadowOf(getMainLooper()).getNextScheduledTaskTime().equals(Duration.ZERO); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		service.onDestroy();
		// Runs the delayed deletion after onDestroy; the test passes only if nothing throws.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(AppStateHelper.MINDELAYMILLIS));
	}

	@Test
	public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
		String uri = SERVER + "124428/programme.mp3";
		service.download(uri, false, false);
		runStarted();
		// Cancel is sent only once the transfer is under way, so it interrupts a live download.
		await(uri, CacheState.DOWNLOADING);
		service.cancelDownload(uri);
		// cancelDownload starts FileDownloader again, and runStarted delivers the command to the
		// same controller.
		runStarted();
		await(uri, CacheState.CANCELLED);
		String path = service.getFilePath(uri);
		assertFalse(new File(path).exists());
		// Neither the finished name nor the ".part" name may remain after a cancel.
		assertFalse(new File(path + ".part").exists());
	}

	@Test
	public void missingUrlGivesError() throws Exception {
		String uri = SERVER + "124427/missing.mp3";
		service.download(uri, false, false);
		runStarted();
		// The server has no such file, so the entry ends in ERROR and no file is written.
		await(uri, CacheState.ERROR);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void savedMapLoadsBackWithEntriesAndProgress() throws Exception {
		String uri = SERVER + "124430/programme.mp3";
		service.play("a_cache.dat");
		// Switching from a to b starts two services in order: the saver for a, then the loader for
		// b.
		runStarted(); // no file yet: LOADED with an empty map
		assertEquals("a_cache.dat", service.cacheFilename);
		service.setProgressStatus(uri, 1234, CacheState.PAUSED);
		service.setFilePath(uri, "/x/y.mp3");
		service.play("b_cache.dat");
		runStarted(); // saves a
		runStarted(); // loads b
		// The entry set on a must not leak into b's map.
		assertFalse(service.isCached(uri));
		service.play("a_cache.dat");
		runStarted();
		runStarted();
		Parcel parcel = Parcel.obtain();
		((AudioCacheMap)service.cache).writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads from the first written byte.
		parcel.setDataPosition(0);
		AudioCacheMap map = AudioCacheMap.CREATOR.createFromParcel(parcel);
		// Status, progress and file path must survive the save, the reload and the Parcel round
		// trip.
		assertEquals(CacheState.PAUSED, map.getStatus(uri));
		assertEquals(1234, map.getCacheItem(uri).progress);
		assertEquals("/x/y.mp3", map.getFilePath(uri));
	}

	@Test
	public void audioServiceWritesProgressIntoTheBoundCache() {
		// Registers this cache service's binder for its component, so AudioService's bindService
		// connects to this very instance.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, AudioCacheService.class), service.onBind(null));
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		// Delivers the connection callback before AudioService reports progress.
		shadowOf(getMainLooper()).idle();
		audio.onTrackProgress(SERVER + "124432/programme.mp3", 61000);
		assertEquals(61000, service.getCacheItem(SERVER + "124432/programme.mp3").progress);
	}
}
