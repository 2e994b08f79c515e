/*
 * Generic so that each service can return itself with its own type; the client casts the IBinder
 * it receives, as Audio426337 does.
 */
package com.meldelia.am;

import android.os.Binder;

/**
 * Hands a bound client the service itself, for callers in the same process.
 */
public class LocalBinder<S> extends Binder {

	private final S service;

	public LocalBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
