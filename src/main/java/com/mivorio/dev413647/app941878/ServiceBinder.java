package com.mivorio.dev413647.app941878;

import android.os.Binder;

/**
 * Binder through which local clients get the service itself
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
