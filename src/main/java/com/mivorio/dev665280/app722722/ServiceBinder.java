package com.mivorio.dev665280.app722722;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands its clients from onBind: a reference to the service itself. The
 * reference is weak so a client that holds the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
