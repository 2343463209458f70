/*
 * Binder that carries a weak reference to its service; a client gets the service from
 * serviceRef.get(), which returns null once the service has been collected.
 */
package com.galrimex.ya.syahidan.sholawat;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/*
	ServiceBinder - hands a bound client its service, held weakly so the binder does not keep a
	destroyed service alive.
 */
final class ServiceBinder<S extends Service> extends Binder {

	final WeakReference<S> serviceRef;

	ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}
}
