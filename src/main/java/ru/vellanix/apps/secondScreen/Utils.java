/*
 * Static helpers for Android screen units and connectivity: dp and sp convert density-independent
 * or scaled values to raw pixels with the context's display metrics, and checkNetworkConnection
 * reports whether an active network is connected.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

public class Utils {

	public static float dp(int px, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				px, context.getResources().getDisplayMetrics());
	}
	
	public static float dp(float px, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				px, context.getResources().getDisplayMetrics());
	}
	
	public static float sp(float pt, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 
				pt, context.getResources().getDisplayMetrics());
	}
	
	public static boolean checkNetworkConnection(Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager)
			c.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// With no active network the info is null, which counts as disconnected.
		return info != null && info.isConnected();
	}
		
}
