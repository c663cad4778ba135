package com.Garvalix.CoranRadio;

/**
 * Attached to a map that AudioCacheLoader loaded; it does what ServiceStatusListener does for the
 * receiver's service.
 */
final class LoadedCacheListener implements AudioCacheListener {
	final AudioCacheService.AudioCacheLoaderReceiver receiver;

	LoadedCacheListener(AudioCacheService.AudioCacheLoaderReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onCacheListUpdated() {
		AudioCacheListener listener = receiver.service.listener;
		if (listener != null) {
			listener.onCacheListUpdated();
		}
	}

	@Override
	public void onStatusChanged(String uriRef, CacheState status) {
		receiver.service.broadcastStatusChange(uriRef, status);
	}
}
