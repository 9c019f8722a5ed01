/*
 * Acts as a lazily created process-wide holder rather than a started screen: getInstance builds
 * one object that owns a request queue, an image loader backed by an LRU bitmap cache, and a
 * cookie manager. Static fields keep shared UI state such as the last button, the special menu
 * index and a cached typeface. The first context passed to getInstance is kept statically and used
 * by later calls such as getHelveticaNeueLight, which needs it to be set.
 */
package sts.molodezhka.basic;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.net.CookieHandler;
import java.net.CookieManager;

import org.apache.http.impl.client.DefaultHttpClient;

public class MolodezhkaVolley extends Activity {
	public static final String path = "http://staging.example/";
	private static MolodezhkaVolley mInstance = null;
	private RequestQueue mRequestQueue = null;
	private ImageLoader mImageLoader;
	private Activity activity;
	private static Context context = null;
	/**
	 * Starts at -1, as does sSpecialPageIndex, until a setter runs.
	 */
	public static int lastButton = -1;
	public static Typeface fnt = null;
	private static int sSpecialPageIndex = -1;

	
	  public DefaultHttpClient mHttpClient;
	  public DefaultHttpClient mHttpClientCookie;
	  public CookieManager cookieManage;
	
	private MolodezhkaVolley(Context context) {
		MolodezhkaVolley.context = context;
		Log.d("HELL_ADV","START COOKIE MANAGER");
		cookieManage = new CookieManager();
		  cookieManage.getCookieStore();
		  
		// Made the JVM-wide default handler, so HttpURLConnection-based requests store and send
		// cookies through this manager.
		CookieHandler.setDefault(cookieManage);
		mRequestQueue = Volley.newRequestQueue(context);
		mImageLoader = new ImageLoader(this.mRequestQueue,
				new BitmapLruImageCache());
	}

	public static MolodezhkaVolley getInstance(Context context) {
		// Only the first call's context is used; contexts passed in later calls are ignored.
		if (mInstance == null) {
			mInstance = new MolodezhkaVolley(context);
		}
		return mInstance;
	}

	public static Context getContext() {
		return context;
	}

	public static void setLastButton(int i) {
		lastButton = i;
	}

	public static int getLastButton() {
		return lastButton;
	}
	
	
	 /**
	  * Builds a new queue over the given client on every call instead of reusing mRequestQueue,
	  * and remembers that client in mHttpClientCookie.
	  */
	 public RequestQueue getRequestQueue(DefaultHttpClient httpClient)
	    {
	    	mHttpClientCookie = httpClient;
	        return Volley.newRequestQueue(context,   new HttpClientStack(mHttpClientCookie));
	    }
	 
	public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}
	

	public static Typeface getHelveticaNeueLight() {
		if (fnt == null) {
			fnt = Typeface.createFromAsset(getContext().getAssets(),
					"HelveticaNeueLight.ttf");
		}
		return fnt;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public static void setSpecialPageMenuIndex(int index) {
		MolodezhkaVolley.sSpecialPageIndex = index;
	}

	public static int getSpecialPageMenuIndex() {
		return MolodezhkaVolley.sSpecialPageIndex;
	}

}
