/*
 * Gson model for a response carrying ad URLs for iOS and Android together with a status flag and
 * message. It is Serializable so it can be passed between components. toString prints every field,
 * with status first.
 */
package sts.molodezhka.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AdvUrlsEntity implements Serializable {

    @SerializedName("message")
    public String message;

    @SerializedName("AdFoxiOSBottom")
    public String AdFoxiOSBottom;

    @SerializedName("AdFoxiOSFullScreen")
    public String AdFoxiOSFullScreen;

    @SerializedName("RalteVioAndroidFullScreen")
    public String RalteVioAndroidFullScreen;

    @SerializedName("RalteVioAndroidBottom")
    public String RalteVioAndroidBottom;

    /**
     * A primitive boolean, so it stays false when the JSON has no status key.
     */
    @SerializedName("status")
    public boolean status;

    @Override
    public String toString() {
        return "AdvUrlsEntity{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", AdFoxiOSBottom='" + AdFoxiOSBottom + '\'' +
                ", AdFoxiOSFullScreen='" + AdFoxiOSFullScreen + '\'' +
                ", RalteVioAndroidFullScreen='" + RalteVioAndroidFullScreen + '\'' +
                ", RalteVioAndroidBottom='" + RalteVioAndroidBottom + '\'' +
                '}';
    }
}
