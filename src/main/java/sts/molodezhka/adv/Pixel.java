package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;

/**
 * Tracking pixel URL in the path attribute, like Video@path. It may be empty.
 */
public class Pixel {

    @Attribute(name = "path")
    private String path;

    public String getPath() {
        return path;
    }
}
