package ru.raltevio.android;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Banner XML:
 * {@code <banner type="image|html|none"><src>…</src><click>…</click><pixel>…</pixel><close>…</close></banner>}.
 * The first banner element is read; a missing child element leaves its field null.
 */
class RalteVioXmlParser {

    /**
     * Returns the banner, or a RalteVioData for which isNoBanner() is true when the XML has no
     * banner element. Malformed XML throws SAXException.
     */
    static RalteVioData parseAdsData(String xml) throws SAXException {
        final Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }

        final RalteVioData data = new RalteVioData();
        final NodeList banners = doc.getElementsByTagName("banner");
        if (banners.getLength() > 0) {
            final Element banner = (Element) banners.item(0);
            data.type = banner.getAttribute("type");
            data.src = childText(banner, "src");
            data.click = childText(banner, "click");
            data.pixel = childText(banner, "pixel");
            data.close = childText(banner, "close");
        }
        return data;
    }

    private static String childText(Element parent, String name) {
        final NodeList nodes = parent.getElementsByTagName(name);
        if (nodes.getLength() == 0)
            return null;
        return nodes.item(0).getTextContent().trim();
    }
}
