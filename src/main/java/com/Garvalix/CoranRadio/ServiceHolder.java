package com.Garvalix.CoranRadio;

/** Holds a service that RefreshRunnable empties and fills again. */
final class ServiceHolder {

	/** A service whose contents can be cleared and updated. */
	interface Service {
		void clear();

		void update();
	}

	final Service service;

	ServiceHolder(Service service) {
		this.service = service;
	}
}
