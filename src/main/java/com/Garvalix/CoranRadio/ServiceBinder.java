package com.Garvalix.CoranRadio;

import android.app.Service;
import android.os.Binder;

/**
 * Hands a bound client the service itself (in-process binding only). AudioService,
 * SoundboardService and AudioCacheService return one from onBind; clients cast getService().
 */
final class ServiceBinder extends Binder {
	private final Service service;

	ServiceBinder(Service service) {
		super();
		this.service = service;
	}

	Service getService() {
		return service;
	}
}
