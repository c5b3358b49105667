package com.quaderio.kicauan_pleci_gacor;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's own services to clients in the same process; it carries the
 * service weakly, so get() returns null once the service is gone.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // Held weakly so a client keeping the binder does not keep a destroyed service alive.
        // Check get() for null on every use.
        serviceReference = new WeakReference<>(service);
    }
}
