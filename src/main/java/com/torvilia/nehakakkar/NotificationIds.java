/*
 * Counts up from 1 with an atomic counter, so callers on any thread get distinct request codes.
 */
package com.torvilia.nehakakkar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, a new one on every call, so pending intents do not replace each other.
 */
public final class NotificationIds
{
	private static final AtomicInteger last = new AtomicInteger();

	private NotificationIds()
	{
	}

	public static int nextId()
	{
		return last.incrementAndGet();
	}
}
