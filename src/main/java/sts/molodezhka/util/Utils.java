package sts.molodezhka.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.SpecFragment;

/**
 * Class containing some static utility methods.
 */
public class Utils {
    private Utils() {}

	/**
	 * Enables StrictMode logging of thread and VM policy violations.
	 */
	@TargetApi(11)
	public static void enableStrictMode() {
		if (Utils.hasGingerbread()) {
			StrictMode.ThreadPolicy.Builder threadPolicyBuilder =
					new StrictMode.ThreadPolicy.Builder()
							.detectAll()
							.penaltyLog();
			StrictMode.VmPolicy.Builder vmPolicyBuilder =
					new StrictMode.VmPolicy.Builder()
							.detectAll()
							.penaltyLog();

			if (Utils.hasHoneycomb()) {
				// Screen flashing is only available from Honeycomb. Both policies otherwise only
				// log.
				threadPolicyBuilder.penaltyFlashScreen();
			}
			StrictMode.setThreadPolicy(threadPolicyBuilder.build());
			StrictMode.setVmPolicy(vmPolicyBuilder.build());
		}
	}

	/**
	 * Check if Froyo is supported on this device.
	 * @return True if Froyo is supported, false otherwise.
	 */
	public static boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Check if Gingerbread is supported on this device.
	 * @return True if Gingerbread is supported, false otherwise.
	 */
	public static boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/**
	 * Check if Honeycomb is supported on this device.
	 * @return True Honeycomb is supported, false otherwise.
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Check if Honeycomb MR1 is supported on this device.
	 * @return True if Honeycomb MR1 is supported, false otherwise.
	 */
	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}
	
	/**
	 * Check if this device has JellyBean or not.
	 * @return True if this device is running Jelly Bean or later, false otherwise.
	 */
	public static boolean hasJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/**
	 * Check if external storage is built-in or removable.
	 *
	 * @return True if external storage is removable (like an SD card), false otherwise.
	 */
	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (Utils.hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread the storage is assumed to be removable.
		return true;
	}

	/**
	 * Get the external app cache directory.
	 *
	 * @param context The context to use
	 * @return The external cache dir
	 */
	public static File getExternalCacheDir(Context context) {
		if (Utils.hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/**
	 * Check if Context.getExternalCacheDir() is available on this device.
	 * @return True if it is available, false otherwise.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}


	/**
	 * This method returns the height of this ListView
	 */
	public static int getListViewHeight(ListView myListView){
		return getListViewHeight(myListView, -1);
	}
	
	/**
	 * This method returns the height of the ListView for the qty of elements 
	 * @param qty - elements quantity
	 */
	private static int getListViewHeight(ListView listView, int qty) {
		Adapter adapter = listView.getAdapter();
		assert (adapter != null) : "ListView haven't Adapter";
		int totalHeight = 0;
		int countQty = adapter.getCount();
		@SuppressWarnings("unused")
		int widthOfList = listView.getMeasuredWidth();
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		
		for (int i=0; i<countQty; i++) {
			View listItem = adapter.getView(i, null, null);
			listItem.measure(widthSpec, widthSpec);
			totalHeight += listItem.getMeasuredHeight();
			// A qty of -1 never matches, so all items are summed. A qty of n stops after n items.
			if (i+1 == qty) break;
		}
		
		// Pads the total by 0.1 percent before rounding; 1000 becomes 1001.
		return Math.round(totalHeight * 1.001f);
	} 
	
	
	/**
	 * Возвращает размер View по полученному контексту 
	 * @return auto-contexted size by width
	 */
	public static int getViewExactlyWidth(View v){
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
		v.measure(widthMeasureSpec, heightMeasureSpec);
		
		return v.getMeasuredWidth();
	}
	
	
    /**
     * Formats a video time as [hh:]mm:ss
     * @param millis длительность ролика в милисекундах
     */
    public static String getFormattedTime(long millis) {
        String time = "";
        long h,m,s;

        h = millis/(1000*60*60);
        if(h!=0){ // если 0 часов то и не показываем их
            // Hours are not capped: 100 hours prints "100".
            time += h<10 ? "0"+h : h;
            time+=":";
        }
        m = (millis%(1000*60*60))/(1000*60);
        time += m<10 ? "0"+m : m;
        time+=":";
        // Subtracts whole hours and minutes, leaving seconds. Example: 3 723 000 ms gives h=1,
        // m=2, s=3 and the result "01:02:03". 125 000 ms gives "02:05", with no hour part.
        s = (millis-(m+h*60)*(1000*60))/1000;
        time += s<10 ? "0"+s : s;

        return time;
    }
	
	 private static final String DEVICE_ID = "MOLODEZHKA_DevIceId_STRinG";
	
	public static String getDeviceId(Context context){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		String id;
		
		// A random 32-hex-character ID is generated on the first call and persisted. It stays
		// stable until the preferences are cleared.
		if (preferences.contains(DEVICE_ID)) {
			id = preferences.getString(DEVICE_ID, UUID.randomUUID().toString().replaceAll("-", ""));
		} else {
			id = UUID.randomUUID().toString().replaceAll("-", "");
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(DEVICE_ID, id);
			edit.apply();
		}		
		
		return id;
	}
	 
	 
	private static String encodeURIComponent(String s) {
		String result = null;

		try {
			// Converts form encoding to JavaScript encodeURIComponent style. Example: "a b!"
			// becomes "a+b%21" and then "a%20b!". Values must not be null. A null result only
			// follows an unsupported encoding, and UTF-8 is always supported.
			result = URLEncoder.encode(s, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
		}

		return result;
	}
	 
	/**
	 * Возвращает подписанный ссылку с параметрами
	 */
	public static String getSignedRequestUrlForVideomore(String address, TreeMap <String, String> params, String secretKey)
	{
		// The caller's map is modified. The app_id and project_id entries overwrite any values the
		// caller supplied.
		if (params == null) params = new TreeMap<String, String>();

		StringBuilder sb = new StringBuilder();
		
		params.put("app_id", "YOUR_VIDEOMORE_APP_ID");
	    params.put("project_id", MolodezhkaApplication.videomore_project_id);                                  
	    // TreeMap iterates keys in sorted order, so the signed string is deterministic. Keys are
	    // not encoded, only values.
	    for (Map.Entry<String, String> entry : params.entrySet()) {
	    	sb.append(entry.getKey()).append("=").append(encodeURIComponent(entry.getValue())).append("&");
	    }                
	    String str = sb.toString();
	    // Signs the query without its trailing '&', followed by the secret key. The sig parameter
	    // itself is not part of the signed text.
	    str = str + "sig=" + Utils.md5(str.substring(0, str.length()-1) + secretKey);
	    str = address + "?" + str;
	    
		return str;
	}
	
	public static String md5(String in) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update(in.getBytes("UTF-8"));
			byte[] hash = digest.digest();
			int len = hash.length;
			StringBuilder sb = new StringBuilder(len << 1);
			for (int i = 0; i < len; i++) {
				// Produces 32 lowercase hex characters. Any failure returns null.
				sb.append(String.format("%02x", hash[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
		}
		return null;
	}

    
    public static  String concatStrings(String... strings){
    	int len = strings.length;
    	StringBuilder b = new StringBuilder();
    	
    	for(int i = 0; i < len; i++){
    		String s = strings[i];
    		// Null parts count as empty. The result is trimmed, and no arguments gives "".
    		b.append(s == null ? "" : s);
    	}
    	
    	return b.toString().trim();
    }

    public static boolean openLink(Context context, String link) {
        boolean isSpecial = false;

        if (!TextUtils.isEmpty(link)) {
			if(link.equalsIgnoreCase("special") && MolodezhkaApplication.showSpecPage){
				isSpecial =	true;
				Intent i = new Intent(context, MainActivity.class);

                MolodezhkaVolley.setLastButton(MolodezhkaVolley.getSpecialPageMenuIndex());
                i.putExtra("clazz", SpecFragment.class.getCanonicalName());
                i.putExtra("add_prev_to_back_stack_flag", false);
				context.startActivity(i);

			}else{
				// "https" links also start with "http" and are kept as they are.
				String s = link.startsWith("http") ? link : "http://" + link;
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
				context.startActivity(i);
			}
		}

        // Returns true only when the special page was opened. A null or empty link opens nothing.
        return isSpecial;
    }
    
    /**
     * Метод проверяет определяет, является ли устройство телефоном или планшетом
     * @param context - контекст приложения
     * @return вернет true для phone и false для Tablet
     */
    public static boolean isPhone(Context context) {
        // The size values are 1 small, 2 normal, 3 large and 4 xlarge. Small, normal and undefined
        // (0) count as phones.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < 3;
    }
}
