package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;

/**
 * Seconds before the ad can be skipped. AdvHelper turns an empty time into "0" before parsing.
 */
public class CloseTime {

    @Attribute(name = "time")
    private Integer time;

    public Integer getTime() {
        return time;
    }
}
