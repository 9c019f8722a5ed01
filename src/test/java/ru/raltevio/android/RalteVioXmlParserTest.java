/*
 * Checks that the banner XML parser turns a banner into trimmed, entity-decoded fields, and that
 * empty or unknown-type input gives no banner while non-XML throws.
 */
package ru.raltevio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.xml.sax.SAXException;

public class RalteVioXmlParserTest {

    @Test
    public void bannerGivesItsFields() throws Exception {
        // The src carries surrounding spaces and the click an &amp; entity, so the checks below
        // cover trimming and decoding.
        RalteVioData d = RalteVioXmlParser.parseAdsData("<banners><banner type=\"image\">"
                + "<src> http://raltevio.ru/b.png </src><click>http://raltevio.ru/go?b=1&amp;c=2</click>"
                + "<pixel>http://raltevio.ru/px</pixel></banner></banners>");
        assertFalse(d.isNoBanner());
        assertEquals("http://raltevio.ru/b.png", d.src);
        assertEquals("http://raltevio.ru/go?b=1&c=2", d.click);
        assertEquals("http://raltevio.ru/px", d.pixel);
        // No close element is given, so close stays null.
        assertEquals(null, d.close);
    }

    /** No banner element, or one of no known type, is no banner; what is not XML fails. */
    @Test
    public void noBanner() throws Exception {
        assertTrue(RalteVioXmlParser.parseAdsData("<banners/>").isNoBanner());
        assertTrue(RalteVioXmlParser.parseAdsData("<banner type=\"none\"/>").isNoBanner());
        try {
            // Plain text is not well-formed XML, so parsing must throw SAXException before the
            // next line.
            RalteVioXmlParser.parseAdsData("not found");
            throw new AssertionError("no SAXException");
        } catch (SAXException expected) {
        }
    }
}
