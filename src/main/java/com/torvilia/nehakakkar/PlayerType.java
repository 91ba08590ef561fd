/*
 * Has one constant, matching the PLAYER_TYPE 0 the service broadcasts.
 */
package com.torvilia.nehakakkar;

/**
 * How tracks are played: streamed by the audio service (sent as PLAYER_TYPE 0).
 */
public enum PlayerType
{
	STREAM
}
