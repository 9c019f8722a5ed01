/*
 * Shows a promo project's two banners in a pair of image views, picks the image size by screen
 * width, requests its tracking pixel URLs, and opens the matching link when a banner is tapped.
 * onSuccess is the entry point: for an enabled entity it stores it in data, loads both images,
 * fires the pixels and only then wires both views' clicks to goByLink, which reads data to choose
 * the URL.
 */
package sts.molodezhka.basic;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.apache.commons.lang3.StringUtils;

import sts.molodezhka.api.ApiUtils;
import sts.molodezhka.api.PromoProjectEntity;
import sts.molodezhka.util.DimensionUtils;

public class Brander implements ApiUtils.SuccessListener<PromoProjectEntity>
{

    private static final String TAG = "Brander";

    ImageView promoBlockTop, promoBlockBottom;
    AQuery aq;
    public PromoProjectEntity data;

    public Brander(AQuery aq, ImageView promoBlockTop, ImageView promoBlockBottom)
    {
        this.aq = aq;
        this.promoBlockTop = promoBlockTop;
        this.promoBlockBottom = promoBlockBottom;
    }

    @Override
    public void onSuccess(PromoProjectEntity data)
    {
        // The entity is kept only when its banners are shown; a null or disabled one changes
        // neither view, so the links of banners already shown stay with them.
        if (data != null && data.status && data.enable)
        {
            this.data = data;
            promoBlockTop.setVisibility(View.VISIBLE);
            promoBlockBottom.setVisibility(View.VISIBLE);

            // Width buckets: below 320 gets the 320 banners, 320 through 640 inclusive gets the
            // 640 ones, and anything wider gets the 1920 ones; for example 480 loads topBanner640
            // and 641 loads topBanner1920.
            int screenWidth = DimensionUtils.getScreenWidth(aq.getContext());

            if (screenWidth < 320)
            {
                // The two true flags turn on AQuery's memory and file caching for each image.
                aq.id(promoBlockTop).image(data.topBanner320, true, true);
                aq.id(promoBlockBottom).image(data.bottomBanner320, true, true);
            }
            else if (screenWidth <= 640)
            {
                aq.id(promoBlockTop).image(data.topBanner640, true, true);
                aq.id(promoBlockBottom).image(data.bottomBanner640, true, true);
            }
            else
            {
                aq.id(promoBlockTop).image(data.topBanner1920, true, true);
                aq.id(promoBlockBottom).image(data.bottomBanner1920, true, true);
            }

            String bottomUrlPromPixel = data.bottomUrlPromPixel;
            // The bottom pixel is requested before the top one; a null or empty URL is skipped
            // here, and loadPromPixel also drops URLs made only of whitespace.
            if (StringUtils.isNotEmpty(bottomUrlPromPixel))
            {
                Log.d(TAG + ":onSuccess:PROM_PIXEL_BOTTOM", String.valueOf(bottomUrlPromPixel));
                loadPromPixel(bottomUrlPromPixel);
            }

            String topUrlPromPixel = data.topUrlPromPixel;
            if (StringUtils.isNotEmpty(topUrlPromPixel))
            {
                Log.d(TAG + ":onSuccess:PROM_PIXEL_TOP", String.valueOf(topUrlPromPixel));
                loadPromPixel(topUrlPromPixel);
            }

            // AQuery finds the handler by this method name string when the view is clicked, so
            // renaming goByLink breaks the taps without any compile error.
            aq.id(promoBlockTop).clicked(this, "goByLink");
            aq.id(promoBlockBottom).clicked(this, "goByLink");
        }
    }

    /**
     * The response body is only logged; sending the request is all the pixel needs.
     */
    private void loadPromPixel(String bottomUrlPromPixel)
    {
        if (StringUtils.isNotBlank(bottomUrlPromPixel))
        {
            aq.ajax(bottomUrlPromPixel, String.class, new AjaxCallback<String>()
            {
                @Override
                public void callback(String url, String object, AjaxStatus status)
                {
                    Log.v("PROM_PIXEL", "loaded: " + object);
                    Log.d(TAG + ":loadPromPixel", "loaded: " + object);
                }
            });
        }
    }

    /**
     * Any view other than the top banner, not just the bottom one, opens bottomUrl.
     */
    public void goByLink(View promoblock)
    {
        if (promoblock == promoBlockTop)
            gotoUrl(data.topUrl);
        else
            gotoUrl(data.bottomUrl);
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it, started from the AQuery context.
     */
    void gotoUrl(String url)
    {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        aq.getContext().startActivity(i);
    }
}
