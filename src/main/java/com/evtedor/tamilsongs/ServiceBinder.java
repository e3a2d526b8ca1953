/*
 * A bound client in the same process casts its IBinder to this class and calls reference.get(),
 * checking the result for null.
 */
package com.evtedor.tamilsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. It hands a bound client the
 * service itself. The reference is weak, so it yields null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<T>(service);
    }
}
