package com.garvevik.bell;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that a local service returns from onBind, so a client in this process can reach the
 * service object itself.
 */
public class ServiceBinder extends Binder {

    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    /**
     * Callers cast the result to the concrete service class that they bound to.
     */
    public Service getService() {
        return service;
    }
}
