/*
 * Shows a splash image matched to screen orientation and height, then loads remote configuration
 * before moving on. onCreate queues a Volley GET of Api.DynamicParams once NetConfig has been
 * pulled. Its success stores the JSON and requests ad URLs and the special page, and the
 * special-page callback, like a Volley error, calls postResponse. postResponse feeds the JSON to
 * ImageLoader, waits for its downloads on a worker thread, then posts the hand-on so the splash
 * lasts at least three seconds from onResume. Results are shared through static fields of
 * MolodezhkaApplication and AdvLauncher.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Calendar;

import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.NetConfig;
import ru.vellanix.apps.secondScreen.PhotoFetcher.ImageResizer;
import ru.vellanix.apps.secondScreen.SecondScreenFragment;

import sts.molodezhka.R;
import sts.molodezhka.api.AdvLauncher;
import sts.molodezhka.api.AdvUrlsEntity;
import sts.molodezhka.api.Api;
import sts.molodezhka.api.ApiUtils;
import sts.molodezhka.api.SpecPageEntity;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.fullScreenRalteVio;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.LoggerUtil;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.util.Analytics;

public class SplashActivity extends Activity
{
    private static final String TAG = "SplashActivity";
	private final int SPLASH_DISPLAY_LENGTH = 3 * 1000;
	private Bitmap mSplashBitmap;
	private JSONObject mResponse = null;
	private ImageLoader imgLoader;
	private ImageView splashImage;
	public Calendar time;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		final int screenLayout = getResources().getConfiguration().screenLayout &
	            Configuration.SCREENLAYOUT_SIZE_MASK;
	    // Small and normal screens, with size constants below SCREENLAYOUT_SIZE_LARGE, are locked
	    // to portrait, while large and xlarge keep free rotation.
	    if (screenLayout < Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        // On handsets, switch to portrait mode
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }        
        Utils.debug = isDebuggable(getApplicationContext());
        // Убираем заголовок приложения
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_activity);
        splashImage = (ImageView) findViewById(R.id.imageView);
        mSplashBitmap = getSplashBitmap(this);
        splashImage.setImageBitmap(mSplashBitmap);

		// Initialise ImageLoader
		imgLoader=MolodezhkaApplication.getImgLoader();
		
		// Initialise Volley queue
        MolodezhkaVolley volley = MolodezhkaVolley.getInstance(MolodezhkaApplication.context);
        final RequestQueue queue = volley.getRequestQueue();
        // Set up a Http request
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Method.GET, Api.DynamicParams(), (JSONObject) null,success(), error());
        // The request is queued once the network config has been pulled or updated
        NetConfig.INSTANCE.pullOrUpdate(new NetConfig.OnUpdateCallback() {
			@Override
            public void onNetConfigUpdate(boolean updated) {
                queue.add(jsonObjectRequest);
            }
        });
    }

	// Обработка ответа сервера
	private Response.Listener<JSONObject> success() {
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Log.d(TAG + ":success()", "Response: " + response.toString());
				// On the error path this stays null when postResponse hands it to the image
				// loader.
				mResponse = response;
				Api api = new Api(MolodezhkaApplication.context, null);
				//Raltevio 
				api.getAdvertising(MolodezhkaApplication.videomore_project_id, new ApiUtils.SuccessListener<AdvUrlsEntity>() {
					@Override
					public void onSuccess(AdvUrlsEntity data) {
						// Stored statically for later ad display. Navigation does not wait for
						// this callback, so it may arrive before or after the splash hands on.
						AdvLauncher.RalteVioAndroidFullScreen 	= data.RalteVioAndroidFullScreen;
						AdvLauncher.RalteVioAndroidBottom 		= data.RalteVioAndroidBottom;
						
						Log.d(TAG + ":success()", "SPLASH:api.getAdvertising: "+data);
					}
				});
				
				//Спецстраница
				
				api.specpage(MolodezhkaApplication.videomore_project_id, new ApiUtils.SuccessListener<SpecPageEntity>() {
					@Override
					public void onSuccess(SpecPageEntity data) {
						// Reset first so a null entity or false status leaves the flag false. Only
						// a good entity is kept, and SpecFragment reads it for its title.
						MolodezhkaApplication.showSpecPage = false;
						Log.d(TAG + ":success()", "SPLASH:api.specpage: " + data);
						if (data != null && data.status) {
							MolodezhkaApplication.showSpecPage = true;
							MolodezhkaApplication.specPageEntity = data;
						}
						Log.d(TAG + ":success()", "STATUS=" + MolodezhkaApplication.showSpecPage);
						// On the success path the hand-on starts only from here, so it waits for
						// the special-page answer, not the advertising one.
						postResponse();
					}
				});
			}
		};
	}

    private boolean isDebuggable(Context ctx){
        boolean debuggable = false;
        PackageManager pm = ctx.getPackageManager();
        try{
			// The flags are masked with FLAG_DEBUGGABLE. If the package cannot be found, the
			// method returns false.
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
            if((appinfo.flags &=ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                debuggable = true;
            else 
                debuggable = false;
        }catch(NameNotFoundException e){
            e.printStackTrace();
        }
        return debuggable;
    }
	
	private Response.ErrorListener error(){
		return new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				postResponse();
			}
		};
	}
	/**
	 * Reached either after the special-page callback or from the Volley error listener.
	 */
	private void postResponse(){
		
		imgLoader.parseJson(mResponse);
		imgLoader.downloadAllBitmaps();
		// The wait for the downloads runs on its own thread, so the UI thread stays free; the
		// hand-on is then posted back to the main looper.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				imgLoader.waitFor();
		
				LoggerUtil.i("List drawable size: " + imgLoader.getSizeListDrawable());
				LoggerUtil.i("List color size: " + imgLoader.getSizeListColor());
		
				// time is set in onResume. If it is still null, passedTime is treated as huge, so
				// the wait collapses to 1 ms.
				long passedTime = time != null ? 
						Calendar.getInstance().getTimeInMillis() - time.getTimeInMillis()
						: Long.MAX_VALUE;
		
				// Tops the splash up to three seconds. For example, 1200 ms since resume gives a
				// 1800 ms delay, and 5000 ms gives 1 ms.
				final long diffToWaitTo3sec = (SPLASH_DISPLAY_LENGTH > passedTime) ? SPLASH_DISPLAY_LENGTH - passedTime : 1;

				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Phones go to the main menu. Other devices open MainActivity directly
						// with the SecondScreenFragment class name as the "clazz" extra and
						// lastButton reset to 0.
						if(sts.molodezhka.util.Utils.isPhone(SplashActivity.this)){
							SplashActivity.this.finish();
							Intent mainIntent = new Intent(SplashActivity.this, MainMenuActivity.class);
							SplashActivity.this.startActivity(mainIntent);
						}else{
							Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
							mainIntent.putExtra("clazz", SecondScreenFragment.class.getCanonicalName());
							MolodezhkaVolley.lastButton = 0;
							SplashActivity.this.finish();
							SplashActivity.this.startActivity(mainIntent);
						}
					}
				}, diffToWaitTo3sec);	
			}
		}).start();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so coming back to the splash restarts the three-second count.
        time = Calendar.getInstance();
    }
    @Override
    public void onStart() {
        super.onStart();
        Analytics.onStart(this, "Splash Screen");
    }
    
	
    @Override
    protected void onStop() {
        super.onStop();
        Analytics.onStop(this);
        // Only the stop after the splash has handed on (finish) opens the full-screen ad over the
        // next screen; a stop by Home leaves the app in the background.
        if (isFinishing()) {
            Intent mainIntent = new Intent(MolodezhkaApplication.context, fullScreenRalteVio.class);
            startActivity(mainIntent);
        }
    }

	@Override
	protected void onDestroy() {
		mSplashBitmap.recycle();
		super.onDestroy();
	}

	/**
	 * The drawable is chosen by orientation and pixel height. For example, a portrait height of
	 * 1920 exceeds 1707 and picks h2560, while a landscape height of 720 picks h960. It is then
	 * decoded with the screen height as the requested height and width 0.
	 */
	private static Bitmap getSplashBitmap(Context context){
		
        final Resources res = context.getResources();
        final int height = res.getDisplayMetrics().heightPixels;
        final int orientation = context.getResources().getConfiguration().orientation;
        final int originRes;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        if (height <= 870) {
	        	originRes = R.drawable.splash_port_h870;
	        } else if (height <= 1280) {
	        	originRes = R.drawable.splash_port_h1280;
	        } else if (height <= 1707) {
	        	originRes = R.drawable.splash_port_h1707;
	        } else {
	        	originRes = R.drawable.splash_port_h2560;
	        }
        } else {
	        if (height <= 653) {
	        	originRes = R.drawable.splash_land_h653;
	        } else if (height <= 960) {
	        	originRes = R.drawable.splash_land_h960;
	        } else {
	        	originRes = R.drawable.splash_land_h1280;
	        }
        }
        return ImageResizer.decodeSampledBitmapFromResource(res, originRes, 0, height, null);
	}
}
