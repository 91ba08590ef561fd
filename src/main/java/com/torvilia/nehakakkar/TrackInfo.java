/*
 * Holds the artist, album and year read from a file's tags; each field stays null until it is
 * filled in.
 */
package com.torvilia.nehakakkar;

/**
 * What an audio file's own tags say of it.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;
}
