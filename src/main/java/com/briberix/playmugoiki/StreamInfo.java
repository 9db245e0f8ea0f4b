package com.briberix.playmugoiki;

/**
 * A SHOUTcast server's status as its 7.html page reports it.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    public final int currentListeners;
    /**
     * 1 while the server has a source (online), 0 when it has none.
     */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /**
     * In kbit/s.
     */
    public final int bitrate;
    private final String streamTitle;

    private StreamInfo()
    {
        currentListeners = status = peakListeners = maxListeners = uniqueListeners = bitrate = 0;
        streamTitle = "";
    }

    /**
     * @param fields the seven fields of a 7.html page, as {@link ShoutcastInfoTask#parse} checks
     *               them: current, status, peak, max, unique, bitrate, title
     */
    StreamInfo(String[] fields)
    {
        currentListeners = Integer.parseInt(fields[0].trim());
        status = Integer.parseInt(fields[1].trim());
        peakListeners = Integer.parseInt(fields[2].trim());
        maxListeners = Integer.parseInt(fields[3].trim());
        uniqueListeners = Integer.parseInt(fields[4].trim());
        bitrate = Integer.parseInt(fields[5].trim());
        streamTitle = fields[6];
    }

    /**
     * The title of what the stream plays now; "" when there is none.
     */
    public String getStreamTitle()
    {
        return (streamTitle);
    }

    /**
     * The one instance that stands for "no status to be had"; compare with ==.
     */
    public static StreamInfo empty()
    {
        return (EMPTY);
    }
}
