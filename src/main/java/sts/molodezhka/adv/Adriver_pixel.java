package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;

/**
 * Second tracking pixel URL in the path attribute, like Video@path. It may be empty.
 */
public class Adriver_pixel {

    @Attribute(name = "path")
    private String path;

    public String getPath() {
        return path;
    }
}
