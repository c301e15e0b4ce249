/*
 * Wraps a service in a binder so a client bound in the same process can reach the instance
 * directly through serviceRef.
 */
package com.solrivo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so callers must check it before each
     * use.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
