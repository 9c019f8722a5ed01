/*
 * Shows a one-at-a-time prompt dialog when a translation update reports widgets.
 * TranslationListener receives the update, posts to the main looper and, while its activity is
 * alive, asks a fresh HasWidgetsDialog to show. show() checks the static mDialog guard, which Dlg
 * claims in its constructor and releases when it goes away. The dialog's OK button opens
 * MainActivity on the second-screen fragment, and both buttons dismiss it. The clear and
 * unrecognized-widget callbacks do nothing.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.fragments.MainActivity;

public class HasWidgetsDialog {
    // Currently shown dialog, used to avoid showing more than one at a time
    private static Dlg mDialog;

    public void show(Activity activity) {
        // Also skips showing while the activity lacks window focus. The guard is set in Dlg's
        // constructor and cleared on each dismissal path and when the dialog is destroyed with its
        // activity, so the next show is allowed only after the current dialog goes away.
        if (mDialog == null && activity.hasWindowFocus()) {
            DialogFragment dialog = new HasWidgetsDialog.Dlg();
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AnimatedActivityTheme);
            dialog.show(activity.getFragmentManager(), "Receive_widgets_dialog");
        }
    }

    public static class Dlg extends DialogFragment {

        /**
         * Claims the guard on construction, so a Dlg that the framework recreates through this
         * no-argument constructor also blocks further shows.
         */
        public Dlg() {
            mDialog = this;
        }

        /**
         * dismiss, dismissAllowingStateLoss, onCancel and onDestroy each clear the guard; a new
         * close path must do the same or no dialog will ever show again.
         */
        @Override
        public void dismiss() {
            mDialog = null;
            super.dismiss();
        }



        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void dismissAllowingStateLoss() {
            mDialog = null;
            super.dismissAllowingStateLoss();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            mDialog = null;
            super.onCancel(dialog);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onDestroy() {
            // Clears only its own claim, so destroying an older instance after a newer one has
            // taken the guard leaves the newer one in place.
            if (mDialog == this) {
                mDialog = null;
            }
            super.onDestroy();
        }

        private View.OnClickListener getOnOkBtnClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens MainActivity with extras naming the fragment class to show and a false
                    // back-stack flag; dismiss() afterwards releases the guard.
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    MolodezhkaVolley.setLastButton(0);
                    intent.putExtra("clazz", SecondScreenFragment.class.getCanonicalName());
                    intent.putExtra("add_prev_to_back_stack_flag", false);
                    startActivity(intent);
                    dismiss();
                }
            };
        }

        private View.OnClickListener getOnCloseBtnClickListener() {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
            // attachToRoot is false because the DialogFragment attaches the returned view itself.
            View v = inflater.inflate(R.layout.has_widgets_dialog, container, false);
            v.findViewById(R.id.ok_btn).setOnClickListener(getOnOkBtnClickListener());
            v.findViewById(R.id.close_btn).setOnClickListener(getOnCloseBtnClickListener());
            return v;
        }
    }

    public static class TranslationListener implements TranslationManager.OnTranslationUpdateListener {
        Activity mActivity;

        public TranslationListener(Activity activity) {
            assert activity != null : "activity mustn't be null";
            mActivity = activity;
        }

        @Override
        public void clearWidgets() {

        }

        @Override
        public void onTranslationUpdate(BaseWidget[] widgets) {
            // Posting to the main looper puts the show on the UI thread whichever thread delivers
            // the update; the widgets argument is not read, so any update triggers the prompt.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mActivity == null) {
                        return;
                    }
                    // Once the activity is finishing the reference is dropped, so this and every
                    // later update returns at the null check and never shows again.
                    if (mActivity.isFinishing()) {
                        mActivity = null;
                    } else {
                        HasWidgetsDialog dlg = new HasWidgetsDialog();
                        dlg.show(mActivity);
                    }
                }
            });
        }

        @Override
        public void onShowUnrecognizedWidgets(ArrayList<BaseWidget> widgets) {

        }
    }
}
