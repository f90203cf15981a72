package com.mivorio.dev804224.app927803;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the local services: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
