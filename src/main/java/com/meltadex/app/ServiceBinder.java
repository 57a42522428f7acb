/*
 * Wraps one service object in a Binder so that onBind can return it and a bound client can call
 * getService to reach that object directly.
 */
package com.meltadex.app;

import android.os.Binder;

/**
 * Hands a bound client the service itself; the client and the service run in one process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return this.service;
    }
}
