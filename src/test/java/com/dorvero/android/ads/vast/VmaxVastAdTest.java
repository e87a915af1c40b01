/*
 * Unit tests for how a VAST ad parses time values and reads or replaces its media file URL, using
 * only markup strings and no Android runtime.
 */
package com.dorvero.android.ads.vast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

public class VmaxVastAdTest {

    @Test
    public void timesAreClockTimesOrAShareOfTheDuration() {
        // A clock time adds up as hours, minutes and seconds, so 1*3600 + 2*60 + 3 gives 3723. A
        // fractional part is dropped, so one minute, two seconds and .750 gives 62.
        assertEquals(3723, VmaxVastAd.parseTime("01:02:03", 0));
        assertEquals(62, VmaxVastAd.parseTime("00:01:02.750", 0));
        // A percentage is taken of the duration given as the second argument, so 25% of 20 gives
        // 5. An empty string gives 0.
        assertEquals(5, VmaxVastAd.parseTime("25%", 20));
        assertEquals(0, VmaxVastAd.parseTime("", 20));
    }

    @Test
    public void missingSkipOffsetAndDurationAreZero() throws Exception {
        VmaxVastAd ad = new VmaxVastAd("<VAST><Ad><InLine><Creatives><Creative><Linear><MediaFiles>"
                + "<MediaFile>http://ads.test/v.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>");
        assertEquals(0, ad.getSkipOffset());
        assertEquals(0, ad.getDuration());
        assertEquals("http://ads.test/v.mp4", ad.getMediaFileUrl());
    }

    @Test
    public void localMediaFileReplacesTheUrlHoweverItIsWritten() throws Exception {
        // The URL in this markup has its ampersand escaped. The assertions check that the local
        // file still replaces it, and that parsing the new markup yields the file URL.
        VmaxVastAd ad = new VmaxVastAd("<VAST><MediaFiles><MediaFile type=\"video/mp4\">http://ads.test/v.mp4?cb=9&amp;w=640</MediaFile></MediaFiles></VAST>");
        ad.setLocalMediaFile(new File("/cache/v.mp4"));
        assertFalse(ad.getVastMarkup().contains("ads.test"));
        assertEquals("file:///cache/v.mp4", new VmaxVastAd(ad.getVastMarkup()).getMediaFileUrl());
    }
}
