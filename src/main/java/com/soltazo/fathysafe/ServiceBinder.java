package com.soltazo.fathysafe;

import android.os.Binder;

/**
 * The Binder a service returns from onBind: it hands the service back to the bound client.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}
	public T getService() {
		return service;
	}
}
