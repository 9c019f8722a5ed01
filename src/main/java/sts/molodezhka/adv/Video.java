/*
 * Maps the Video element of the ad XML with Simple XML annotations. AdvHelper.getResponse reads it
 * through the getters: the path and time attributes, the CloseTime child, the three Event
 * children, and the two pixel children. Simple XML treats each annotated member as required unless
 * told otherwise.
 */
package sts.molodezhka.adv;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class Video {

    @Attribute(name = "type")
    private String type;

    @Attribute(name = "path")
    private String path;

    /**
     * The time attribute inside this child is the one AdvHelper rewrites from "" to "0" before
     * parsing.
     */
    @Element(name = "CloseTime")
    private CloseTime closeTime;

    /**
     * This time attribute sits on Video itself, separate from CloseTime. AdvHelper copies it into
     * Response.VideoLong.
     */
    @Attribute(name = "time")
    private Integer time;

    @Element(name = "EventStart")
    private Event eventStart;

    @Element(name = "EventEnd")
    private Event eventEnd;
    @Element(name = "EventMidpoint")
    private Event eventMidpoint;

    @Element(name = "Pixel")
    private Pixel pixel;


    @Element(name = "Adriver_pixel")
    private Adriver_pixel adriver_pixel;

    public Event getEventStart() {
        return eventStart;
    }

    public void setEventStart(Event eventStart) {
        this.eventStart = eventStart;
    }

    public Event getEventEnd() {
        return eventEnd;
    }

    public void setEventEnd(Event eventEnd) {
        this.eventEnd = eventEnd;
    }

    public Event getEventMidpoint() {
        return eventMidpoint;
    }

    public void setEventMidpoint(Event eventMidpoint) {
        this.eventMidpoint = eventMidpoint;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public CloseTime getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(CloseTime closeTime) {
        this.closeTime = closeTime;
    }

    public Integer getTime() {
        return time;
    }

    public Pixel getPixel() {
        return pixel;
    }

    public Adriver_pixel getAdriver_pixel() {
        return adriver_pixel;
    }
}
