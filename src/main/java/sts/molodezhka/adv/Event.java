package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

/**
 * A tracking URL, given either as the url attribute or as the element text.
 */
public class Event {

    @Attribute(name = "url", required = false)
    private String url;

    @Text(required = false)
    private String text;

    public String getEventUrl() {
        return url != null ? url : text;
    }
}
