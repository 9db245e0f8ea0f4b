package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 * Track info: the SHOUTcast status page of live streams and the failures of the metadata tasks.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    @Test
    public void statusPageKeepsCommasOfTheTitleAndRefusesOtherPages()
    {
        String[] fields = ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128,Live, loud, local</body></html>");
        assertEquals("Live, loud, local", fields[6]);
        assertEquals(7, new StreamInfo(fields).peakListeners);
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,seven,32,2,128,title</body></html>"));
        assertNull(ShoutcastInfoTask.parse("ICY 401 Service Unavailable"));
    }

    @Test
    public void liveStreamStatusComesFromTheServer() throws Exception
    {
        ShoutcastStandIn server = new ShoutcastStandIn(0, new File("stubs/server/media"), 32, "Stand-in, live").start();
        try
        {
            String live = "http://localhost:" + server.getPort() + "/live";
            HttpURLConnection listener = (HttpURLConnection) new URL(live).openConnection();
            InputStream stream = listener.getInputStream();
            assertTrue(stream.read(new byte[44]) > 0);

            StreamInfo info = fetchStatus(live + "/");
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.status);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Stand-in, live", info.getStreamTitle());
            listener.disconnect();
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void unreachableServerGivesEmptyStatus() throws Exception
    {
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        assertSame(StreamInfo.empty(), fetchStatus("http://localhost:" + port + "/live"));
    }

    @Test
    public void unreadableTrackReportsFailure() throws Exception
    {
        String url = "http://localhost:8000/sample.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("unreadable"));
        final String[] outcome = new String[1];
        UriMetadataTask task = new UriMetadataTask(new MetadataTask.Listener()
        {
            @Override
            public void onMetadataLoaded(String title, String artist, String album, String year)
            {
                outcome[0] = "loaded";
            }

            @Override
            public void onMetadataFailed()
            {
                outcome[0] = "failed";
            }
        });
        task.execute(url);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("failed", outcome[0]);
    }

    private static StreamInfo fetchStatus(String uri) throws Exception
    {
        final StreamInfo[] result = new StreamInfo[1];
        ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
        {
            @Override
            public void onInfoLoaded(StreamInfo info)
            {
                result[0] = info;
            }
        });
        task.execute(uri);
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
