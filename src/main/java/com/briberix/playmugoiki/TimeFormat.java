package com.briberix.playmugoiki;

import java.util.Locale;

/**
 * Formats player times for the time labels.
 */
public final class TimeFormat
{
    private TimeFormat()
    {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Seconds are truncated and negative
     * times count as zero: 61,999 gives "1:01", 3,723,000 gives "1:02:03".
     */
    public static String format(int millis)
    {
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0)
        {
            return (String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
        }
        return (String.format(Locale.US, "%d:%02d", minutes, seconds));
    }
}
