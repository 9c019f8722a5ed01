package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Simple XML mapping of the Click root element. Not strict, so the GoToMarketAndr, PhoneCall and
 * other action elements that AdvHelper rewrites are skipped. The link is required, so a reply
 * without it fails to parse and AdvHelper answers with empty values.
 */
@Root(name = "Click", strict = false)
public class Click {

    @Attribute(name = "link")
    private String link;

    @Element(name = "Video")
    private Video video;

    public String getLink() {
        return link;
    }

    public Video getVideo() {
        return video;
    }
}
