/*
 * The states a playlist manager moves through while loading, expanding and saving its list, plus
 * UNKNOWN.
 */
package com.torvilia.nehakakkar;

/**
 * What a playlist manager is doing or last did; kept by name in its preferences, so the names
 * must stay as they are.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
