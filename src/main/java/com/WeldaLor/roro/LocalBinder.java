package com.WeldaLor.roro;

import android.os.Binder;

/**
 * Hands the bound service to a caller in the same process.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	/**
	 * Returns the service object itself, so this works only in the same process.
	 */
	public T getService() {
		return service;
	}
}
