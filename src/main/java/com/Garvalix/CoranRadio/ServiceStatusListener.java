package com.Garvalix.CoranRadio;

/**
 * Attached to the service's map, the one it creates and each one AudioCacheLoader loads: status
 * changes go out as STATUS_CHANGE broadcasts and list updates go to the service's own listener.
 */
final class ServiceStatusListener implements AudioCacheListener {
	final AudioCacheService service;

	ServiceStatusListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onCacheListUpdated() {
		AudioCacheListener listener = service.listener;
		if (listener != null) {
			listener.onCacheListUpdated();
		}
	}

	@Override
	public void onStatusChanged(String uriRef, CacheState status) {
		service.broadcastStatusChange(uriRef, status);
	}
}
