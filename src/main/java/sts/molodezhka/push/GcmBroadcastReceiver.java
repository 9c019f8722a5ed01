package sts.molodezhka.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives the GCM message and hands it to {@code GcmIntentService}, holding a partial wake lock
 * until the service calls {@link #completeWakefulIntent(Intent)}. It does the work of
 * {@code WakefulBroadcastReceiver}, which support-v4 r7 lacks: the lock is kept under an id put
 * into the intent as an extra.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "sts.molodezhka.push.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int sNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly specify that GcmIntentService will handle the intent.
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		intent.setComponent(comp);
		synchronized (sActiveWakeLocks) {
			int id = sNextId++;
			if (sNextId <= 0) {
				sNextId = 1;
			}
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			if (context.startService(intent) != null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wake:" + comp.flattenToShortString());
				wl.setReferenceCounted(false);
				wl.acquire(60 * 1000);
				sActiveWakeLocks.put(id, wl);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Releases the wake lock taken in onReceive for this intent. Returns false when the intent
	 * carries no lock id.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (sActiveWakeLocks) {
			PowerManager.WakeLock wl = sActiveWakeLocks.get(id);
			if (wl != null) {
				wl.release();
				sActiveWakeLocks.remove(id);
			}
			return true;
		}
	}
}
