/*
 * A Binder that carries only a weak reference to its service, so holding the binder alone does not
 * keep the service from being collected.
 */
package com.torvilia.nehakakkar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
