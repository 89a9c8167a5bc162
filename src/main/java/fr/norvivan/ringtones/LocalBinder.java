/*
 * Wraps a service in a Binder so a client in the same process reaches the service object through a
 * weak reference, which may read null once the service has been collected.
 */
package fr.norvivan.ringtones;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by this app's local services; clients get the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {

    // Weak, so a client holding the binder does not keep a destroyed service alive
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
