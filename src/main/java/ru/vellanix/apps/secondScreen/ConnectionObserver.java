/*
 * Checks connectivity for the activity it was built with each time a broadcast arrives. With no
 * connection it shows an error dialog: a DialogFragment for FragmentActivity hosts and a plain
 * dialog otherwise. With a connection it asks NetConfig to refresh without a callback.
 */
package ru.vellanix.apps.secondScreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import sts.molodezhka.fragments.MainMenuActivity;
import sts.molodezhka.listview.NetworkListViewFragment;

public class ConnectionObserver extends BroadcastReceiver {
    private Activity activity;

    /**
     * The fragment's activity is taken at construction, so the fragment must already be attached.
     */
    public ConnectionObserver(Fragment f) {
        this(f.getActivity());
    }

    public ConnectionObserver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Utils.checkNetworkConnection(activity)) {
            if (activity instanceof FragmentActivity) {
                showConnectionErrorDialogFragment((FragmentActivity) activity);
            } else {
                showConnectionErrorDialog(activity);
            }
        } else {
            NetConfig.INSTANCE.pullOrUpdate(null);
        }
    }

    public static void showConnectionErrorDialogFragment(FragmentActivity activity) {
        if (!activity.isFinishing()) {

            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            // Any dialog already under the "dialog" tag is removed first, so repeated broadcasts
            // leave only one on screen.
            Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                    ft.remove(prev);
            }
            ft.addToBackStack(null);

            DialogFragment newFragment = new NetworkListViewFragment.ErrorDialogFragment(activity);
            ft.add(newFragment, "dialog");
            // Allowing state loss keeps the commit from throwing when a broadcast arrives after
            // the activity has saved its state.
            ft.commitAllowingStateLoss();
        }
    }

    public static void showConnectionErrorDialog(Activity activity) {
        if (!activity.isFinishing()) {
            MainMenuActivity.ErrorDialog dialog = new MainMenuActivity.ErrorDialog(activity);
            dialog.show();
        }
    }

}
