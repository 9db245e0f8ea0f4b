package com.briberix.playmugoiki;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status from its SHOUTcast server's 7.html page. The listener hears of
 * it on the main thread, with {@link StreamInfo#empty()} when there is none to be had.
 */
public class ShoutcastInfoTask extends MetadataTask<String>
{
    public interface Listener
    {
        void onInfoLoaded(StreamInfo info);
    }

    private static final int TIMEOUT = 10000; // ms
    /**
     * The page is a single short line; a server that sends more is not answering with it.
     */
    private static final int MAX_PAGE_LENGTH = 8192;

    private final Listener infoListener;

    public ShoutcastInfoTask(Listener listener)
    {
        super(null);
        infoListener = listener;
    }

    /**
     * @param uris the stream's url; its status page is {@code <url>/7.html}
     * @return the page's seven fields, or null when it cannot be read
     */
    @Override
    protected String[] doInBackground(String... uris)
    {
        String uri = uris[0];
        if (uri.endsWith("/"))
        {
            uri = uri.substring(0, uri.length() - 1);
        }
        try
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri + "/7.html").openConnection();
            try
            {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                // A SHOUTcast server gives the page to browsers only; other agents get the stream.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return (null);
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int count;
                while (page.size() < MAX_PAGE_LENGTH && (count = in.read(buffer)) != -1)
                {
                    page.write(buffer, 0, count);
                }
                return (parse(new String(page.toByteArray(), StandardCharsets.UTF_8)));
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (IOException | RuntimeException e)
        {
            Log.w(TAG, "Unable to read the status of " + uri, e);
            return (null);
        }
    }

    /**
     * Splits a 7.html page, {@code <html><body>current,status,peak,max,unique,bitrate,title</body></html>},
     * into its seven fields. The title comes last and may itself hold commas.
     *
     * @return the fields, or null when the page does not hold six numbers and a title
     */
    static String[] parse(String page)
    {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length != 7)
        {
            return (null);
        }
        try
        {
            for (int i = 0; i < 6; i++)
            {
                Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e)
        {
            return (null);
        }
        return (fields);
    }

    @Override
    protected void onPostExecute(String[] fields)
    {
        infoListener.onInfoLoaded(fields != null ? new StreamInfo(fields) : StreamInfo.empty());
    }
}
