package com.briberix.playmugoiki;

/**
 * How AudioService plays a track. STREAM is the only kind: the service plays an asset, a cached
 * copy or the track's URL through MediaPlayer.
 */
public enum PlayerType
{
    STREAM
}
