/*
 * Shows a RalteVio banner at the bottom of a caller's RelativeLayout. The caller constructs the
 * launcher with a context, sets the static RalteVioAndroidBottom base URL and the banner size,
 * then calls advByRelativeLayout. That method finds or inflates the banner block, builds the
 * banner view from the base URL plus the puid14 resource, adds a close button once the banner is
 * shown, and hides the block when the banner is closed or hidden. advFullScreen only starts the
 * full-screen activity.
 */
package sts.molodezhka.api;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.raltevio.android.RalteVioView;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.fullScreenRalteVio;

/**
 * Places the bottom RalteVio banner inside a given layout, or opens the full-screen ad activity.
 */
public class AdvLauncher {

    private static final String TAG = "AdvLauncher";
    private Context ctx;
    /**
     * Static, so it holds whatever value the last puid14() or puid14bottom() call on any instance
     * stored.
     */
    public static String puid14;
    public Runnable r;
    private RalteVioView ralteVioView;
    private RelativeLayout.LayoutParams imgLP;
    private ImageView btnClose;
    private RelativeLayout rl;
    private RelativeLayout _rl;

    public static String RalteVioAndroidBottom;
    public static String RalteVioAndroidFullScreen;
    /**
     * Passed unchanged to the RalteVioView constructor. Both stay 0 unless the caller sets them
     * before advByRelativeLayout.
     */
    public int bannerHeight;
    public int bannerWidth;

    public AdvLauncher() {
        ctx = MolodezhkaApplication.context;
    }

    public AdvLauncher(Context context) {
        ctx = context;
    }


    /**
     * Reads the puid14 string resource and maps "android_pad_big" to "android_pad". Any other
     * value is returned as it is.
     */
    public String puid14() {
        puid14 = ctx.getResources().getString(R.string.puid14);

        if (puid14.equals("android_pad_big"))
            puid14 = "android_pad";

        Log.d(TAG + ":puid14:", "(AdvLauncher) = " + puid14);
        return puid14;
    }

    /**
     * Unlike puid14(), no mapping is applied, so "android_pad_big" stays as is in the bottom
     * banner URL.
     */
    public String puid14bottom() {
        puid14 = ctx.getResources().getString(R.string.puid14);
        Log.d(TAG + ":puid14bottom:", "puid14 (AdvLauncher) = " + puid14);
        return puid14;
    }


    /**
     * Returns true without checking anything. Starting the activity is the only effect.
     */
    public boolean advFullScreen() {

        ctx.startActivity(new Intent(ctx, fullScreenRalteVio.class));

        return true;
    }

    /**
     * Returns false only for a null layout or an empty or missing bottom URL. It returns true
     * otherwise, including when an exception is caught while building the banner.
     */
    public boolean advByRelativeLayout(RelativeLayout rlf) {

        r = null;

        if (rlf == null)
            return false;

        _rl = (RelativeLayout) rlf.findViewById(R.id._bannerBlock);

        // The block is inflated only when it is absent, so repeated calls on the same layout reuse
        // one block instead of stacking new ones.
        if (_rl == null) {
            rlf.addView((RelativeLayout) ((LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.banner_bootom, null, false));

            _rl = (RelativeLayout) rlf.findViewById(R.id._bannerBlock);

            RelativeLayout.LayoutParams currLP = (RelativeLayout.LayoutParams) _rl
                    .getLayoutParams();
            // Only a freshly inflated block is pinned to the parent's bottom. An existing block
            // keeps its own layout rules.
            currLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            _rl.setLayoutParams(currLP);
        }

        // Looked up after the possible inflate, so it can come from the new layout. If it is null,
        // rl.addView below throws, and the catch only logs the error.
        rl = (RelativeLayout) rlf.findViewById(R.id.bannerBlock);

        if (_rl != null) {

            Log.d(TAG + ":advByRelativeLayout:", "FIND BANNER BLOCK");

            _rl.bringToFront();

            try {

                if ((RalteVioAndroidBottom == null)
                        || (RalteVioAndroidBottom.equals(""))) {
                    Log.d(TAG + ":advByRelativeLayout:",
                            "НЕТ УРЛА - НЕ ПОКАЗЫВАЕМ БАННЕР НИЖНИЙ");

                    return false;

                }

                // The resource value is appended directly to the base URL: a base of "B" and a
                // resource of "android_pad_big" give "Bandroid_pad_big".
                String bannerUrl = RalteVioAndroidBottom + puid14bottom();

                Log.d("HELL", "BANNER URL bottom=" + bannerUrl);
                Log.d(TAG + ":advByRelativeLayout:",
                        "BANNER URL bottom=" + bannerUrl);

                ralteVioView = new RalteVioView(MolodezhkaApplication.activity,
                        bannerUrl, bannerWidth, bannerHeight);

                _rl.setVisibility(View.VISIBLE);

                btnClose = new ImageView(MolodezhkaApplication.context);
                imgLP = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                imgLP.rightMargin = 30;
                imgLP.alignWithParent = true;

                imgLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                // The pressed state is added before the empty state set because StateListDrawable
                // uses the first match, and an empty set matches every state. In the reverse
                // order, the pressed image would never show.
                StateListDrawable res = new StateListDrawable();
                res.addState(new int[] { android.R.attr.state_pressed },
                        ctx.getResources()
                                .getDrawable(R.drawable.btn_close_active));
                res.addState(new int[] {},
                        ctx.getResources().getDrawable(R.drawable.btn_close));
                btnClose.setImageDrawable(res);

                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        rl.removeView(ralteVioView);
                        _rl.setVisibility(View.GONE);
                    }
                });

                ralteVioView
                        .setOnBannerShownListener(new RalteVioView.OnBannerShownListener() {

                            @Override
                            public boolean onBannerShown(RalteVioView rl) {
                                // The close button is added only once the banner reports it was
                                // shown, so a banner that never loads gets no close button.
                                _rl.addView(btnClose, imgLP);
                                return false;
                            }
                        });

                ralteVioView
                        .setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {

                            @Override
                            public boolean onBannerHidden(RalteVioView v) {
                                Log.d(TAG + ":advByRelativeLayout:",
                                        "HIDDEN");

                                // Same teardown as the close button: the banner leaves rl and the
                                // whole block is hidden.
                                rl.removeView(ralteVioView);
                                _rl.setVisibility(View.GONE);

                                return false;
                            }
                        });

                rl.addView(ralteVioView);

                btnClose.bringToFront();

            } catch (Exception e) {

                // The error is only logged. The block may already be visible, and the method still
                // returns true.
                Log.d(TAG + ":advByRelativeLayout:",
                        "EXCEPTION!" + e.getMessage());

            }

        }

        return true;
    }

}
