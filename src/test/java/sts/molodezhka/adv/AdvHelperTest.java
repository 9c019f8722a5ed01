/*
 * Feeds raw ad-server XML to AdvHelper.getResponse and checks the Response fields: one test uses
 * the full answer, the other removes one element and expects an answer with nothing to play.
 */
package sts.molodezhka.adv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdvHelperTest {

    /** The ad server's XML as it comes: a bare GoToMarketAndr="…", an empty CloseTime, a raw & in the link. */
    static final String AD = "<Click link=\"http://raltevio.ru/click?ad=1&pos=pre\">"
            + "<GoToMarketAndr=\"market://details?id=sts.molodezhka\"/>"
            + "<Video type=\"video/mp4\" path=\"http://videomore.ru/media/episode.mp4\" time=\"15\">"
            + "<CloseTime time=\"\"/>"
            + "<EventStart url=\"http://raltevio.ru/event?e=start\"/>"
            + "<EventMidpoint>http://raltevio.ru/event?e=mid&amp;x=1</EventMidpoint>"
            + "<EventEnd url=\"http://raltevio.ru/event?e=end\"/>"
            + "<Pixel path=\"http://raltevio.ru/pixel?p=1\"/>"
            + "<Adriver_pixel path=\"\"/>"
            + "</Video></Click>";

    @Test
    public void rawAdGivesItsFields() {
        AdvHelper.Response r = AdvHelper.getResponse(AD);
        // The unescaped & in the attribute is kept as is, while &amp; in element text (checked at
        // EventMidpoint) becomes &.
        assertEquals("http://raltevio.ru/click?ad=1&pos=pre", r.link);
        assertEquals("http://videomore.ru/media/episode.mp4", r.Video);
        // An empty time attribute on CloseTime gives 0, not an error.
        assertEquals(Integer.valueOf(0), r.CloseTime);
        // VideoLong comes from the Video element's time attribute, so "15" gives 15.
        assertEquals(Integer.valueOf(15), r.VideoLong);
        assertEquals("http://raltevio.ru/event?e=start", r.EventStart);
        assertEquals("http://raltevio.ru/event?e=mid&x=1", r.EventMidpoint);
        assertEquals("http://raltevio.ru/event?e=end", r.EventEnd);
        assertEquals("http://raltevio.ru/pixel?p=1", r.Pixel);
        // An empty path stays an empty string, not null.
        assertEquals("", r.Adriver_pixel);
    }

    /** An answer lacking a part is no ad: empty values, nothing to play. */
    @Test
    public void missingPartMeansNoAd() {
        // Only the Pixel element is removed, yet link and Video come back empty too. The parse
        // treats a missing part as no ad at all.
        AdvHelper.Response r = AdvHelper.getResponse(AD.replace("<Pixel path=\"http://raltevio.ru/pixel?p=1\"/>", ""));
        assertEquals("", r.link);
        assertEquals("", r.Video);
        assertEquals(Integer.valueOf(0), r.VideoLong);
    }
}
