/*
 * Gson target for the Api.getBrand response. message and status have no annotation, so the naming
 * policy in ApiUtils reads them under their own names. Every other field names a PascalCase key in
 * its annotation, which that policy would otherwise turn into lowercase underscore keys.
 */
package sts.molodezhka.api;

import com.google.gson.annotations.SerializedName;

public class PromoProjectEntity {
    public String message;
    public boolean status;
    @SerializedName("Enable")
    public boolean enable;

    @SerializedName("TopBanner1920")
    public String topBanner1920;
    @SerializedName("TopBanner640")
    public String topBanner640;
    @SerializedName("TopBanner320")
    public String topBanner320;
    @SerializedName("TopUrl")
    public String topUrl;
    @SerializedName("TopUrlPromPixel")
    public String topUrlPromPixel;

    @SerializedName("BottomBanner1920")
    public String bottomBanner1920;
    @SerializedName("BottomBanner640")
    public String bottomBanner640;
    @SerializedName("BottomBanner320")
    public String bottomBanner320;
    @SerializedName("BottomUrl")
    public String bottomUrl;
    @SerializedName("BottomUrlPromPixel")
    public String bottomUrlPromPixel;


}
