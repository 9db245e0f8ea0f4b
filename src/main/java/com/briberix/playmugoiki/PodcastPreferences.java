package com.briberix.playmugoiki;

import android.content.Context;

/**
 * Player preferences of the audio screen.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The app has a single player type, so there is nothing stored to choose between; STREAM is
     * the type AudioService implements.
     */
    public static PlayerType getPlayerType(Context context)
    {
        return (PlayerType.STREAM);
    }
}
