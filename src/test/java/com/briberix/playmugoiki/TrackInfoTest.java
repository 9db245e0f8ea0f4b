/*
 * Tests parsing of a SHOUTcast status page: ShoutcastInfoTask.parse splits its body into fields,
 * and StreamInfo maps them to counts and a title.
 */
package com.briberix.playmugoiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Track info: the SHOUTcast status page of live streams (the job itself is in JobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    @Test
    public void statusPageKeepsCommasOfTheTitleAndRefusesOtherPages()
    {
        // Seven fields, and the title itself holds two commas, so everything after the sixth comma
        // must stay one field.
        String[] fields = ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128,Live, loud, local</body></html>");
        StreamInfo info = new StreamInfo(fields);
        assertEquals("Live, loud, local", info.getStreamTitle());
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // A missing title, a non-numeric count and a reply that is no page each yield null, not a
        // partial result.
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,7,32,2,128</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>3,1,seven,32,2,128,title</body></html>"));
        assertNull(ShoutcastInfoTask.parse("ICY 401 Service Unavailable"));
    }
}
