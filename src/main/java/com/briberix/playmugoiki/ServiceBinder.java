package com.briberix.playmugoiki;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. A bound client reaches the service itself
 * through serviceReference; the reference is weak, so a held binder does not keep a destroyed
 * service alive, and get() can return null.
 */
public class ServiceBinder
    extends Binder
{
    public final WeakReference<Service> serviceReference;

    public ServiceBinder(Service service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
