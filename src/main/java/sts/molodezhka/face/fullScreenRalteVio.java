package sts.molodezhka.face;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import ru.raltevio.android.RalteVioView;

import sts.molodezhka.api.AdvLauncher;
import sts.molodezhka.basic.MolodezhkaApplication;

/**
 * Shows a fullscreen RalteVio banner and closes when it is hidden. It finishes at once if no URL is
 * set or the view cannot be built.
 */
public class fullScreenRalteVio extends Activity {

    protected RalteVioView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AdvLauncher.RalteVioAndroidFullScreen != null && !AdvLauncher.RalteVioAndroidFullScreen.equals("")) {
        	     String bannerFullScreenUrl = AdvLauncher.RalteVioAndroidFullScreen + MolodezhkaApplication.adv.puid14();
	             Log.d("HELL", "RalteVioAndroidFullScreen: "+bannerFullScreenUrl);
			try {
				mAdView = new RalteVioView(this, bannerFullScreenUrl, true);
			} catch (Exception e) {
				Log.d("HELL", "Эксепшн!!! НЕТ ПОЛНОТЕКСТНОЙ РЕКЛАМЫ."+"  \nurl="+bannerFullScreenUrl);
				finish();
				// Returns so that the null mAdView is never used.
				return;
			}
	        mAdView.setFullscreen(true);
	
	        setContentView(mAdView);
	
	        mAdView.setOnBannerHiddenListener(new RalteVioView.OnBannerHiddenListener() {
				public boolean onBannerHidden(RalteVioView view) {
					fullScreenRalteVio.this.finish();
					// return true means that we handled the event
					return true;
				}
			});		
			
        } else {
        	Log.d("HELL", "ПРОСТО НЕТ ПОЛНОТЕКСТНОЙ РЕКЛАМЫ.");
        	finish();
        }
    }


}
