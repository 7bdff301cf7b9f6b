/*
 * Keeps only a weak reference, so clients must check serviceRef.get() for null once the service
 * has been collected.
 */
package com.dj.gededawa.laguremixoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service instance itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
