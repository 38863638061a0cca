package net.mivorio.dev260045.app790948;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the components that bind it. The service is held weakly, so
 * serviceRef.get() may return null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    /**
     * A strong reference here would keep the service alive for as long as a client holds this
     * binder.
     */
    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
