/*
 * Gson target for the Api.specpage response, marked Serializable. urlPromPixel is annotated so it
 * reads that exact key rather than url_prom_pixel. The Boolean fields stay null when a key is
 * absent.
 */
package sts.molodezhka.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SpecPageEntity implements Serializable {
    public Boolean status;
    public String message;
    public String url;
    public Boolean loadfromurl;
    public String banner;
    public String name;
    @SerializedName("urlPromPixel")
    public String urlPromPixel;
    public String html;

    /**
     * Includes the full html string, so the output can be long.
     */
    @Override
    public String toString() {
        return "SpecPageEntity{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", url='" + url + '\'' +
                ", loadfromurl=" + loadfromurl +
                ", banner='" + banner + '\'' +
                ", name='" + name + '\'' +
                ", urlPromPixel='" + urlPromPixel + '\'' +
                ", html='" + html + '\'' +
                '}';
    }
}
