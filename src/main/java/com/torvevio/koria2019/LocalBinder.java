package com.torvevio.koria2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
