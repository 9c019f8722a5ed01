/*
 * Runs the content screen beside the sliding menu and shows translation update prompts while it is
 * in front. On resume it subscribes its listener to TranslationManager and starts it, and on pause
 * it unsubscribes; on destroy it stops the manager only when MainMenuActivity is no longer alive.
 * Reload presses reach it through onPressed and are passed to each registered listener. A static
 * weak reference lets isAlive report whether this activity still exists and is not finishing.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.widgetViews.HasWidgetsDialog;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.BaseSlidingFragmentActivity;
import sts.molodezhka.face.Preloader;

/**
 * Hosts the screen named by the "clazz" extra beside the sliding menu. A reload pressed on any
 * preloader reaches every screen registered through addPreloaderListener.
 */
public class MainActivity extends BaseSlidingFragmentActivity<SlidingMenuFragment> implements Preloader.OnReloadPressed {

    /**
     * GCM sender id, also the name of GcmIntentService's worker thread.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Set to this activity in onCreate.
     */
    public Context context;

    /**
     * Kept free of duplicates by addPreloaderListener, so each listener is called once per press.
     */
    private ArrayList<Preloader.OnReloadPressed> preloaderListeners = new ArrayList<Preloader.OnReloadPressed>();

    public MainActivity() {
        super(R.layout.main_activity, SlidingMenuFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These fields and the listener are set before super.onCreate, so anything that call
        // starts already finds them in place.
        context = this;
        MolodezhkaApplication.activity = this;
        // Weak, so the static field does not keep a destroyed activity in memory; isAlive reads
        // it.
        sThis = new WeakReference<Activity>(this);
        // The feed shows new widgets itself, so the prompt is for the other screens only.
        mOnTranslationUpdateListener = new HasWidgetsDialog.TranslationListener(this) {
            @Override
            public void onTranslationUpdate(BaseWidget[] widgets) {
                // mContent is the screen currently shown; for the feed the update is dropped here.
                if (!(mContent instanceof SecondScreenFragment)) {
                    super.onTranslationUpdate(widgets);
                }
            }
        };
        super.onCreate(savedInstanceState);
    }

    public void addPreloaderListener(Preloader.OnReloadPressed listener) {
        if (!preloaderListeners.contains(listener)) {
            preloaderListeners.add(listener);
        }
    }

    public void removePreloaderListener(Preloader.OnReloadPressed listener) {
        preloaderListeners.remove(listener);
    }

    @Override
    public void onPressed() {
        // Iterates over a copy, so a listener may add or remove listeners during the loop without
        // a ConcurrentModificationException.
        for (Preloader.OnReloadPressed listener : new ArrayList<Preloader.OnReloadPressed>(preloaderListeners)) {
            listener.onPressed();
        }
    }

    /** WIDGETS SECTION **/
    private static WeakReference<Activity> sThis = new WeakReference<Activity>(null);
    private TranslationManager.OnTranslationUpdateListener mOnTranslationUpdateListener;

    @Override
    protected void onDestroy() {
        // When MainMenuActivity is still alive the manager keeps running, so returning to the menu
        // does not stop the translation.
        if (!MainMenuActivity.isAlive()) {
            TranslationManager.INSTANCE.stop();
        }
        // Cleared only if it still points at this instance, so a newer MainActivity that replaced
        // it keeps its entry.
        if (MolodezhkaApplication.activity == this) {
            MolodezhkaApplication.activity = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so prompts come only while this activity is
        // resumed.
        TranslationManager.INSTANCE.addListener(mOnTranslationUpdateListener);
        TranslationManager.INSTANCE.start();
    }

    @Override
    protected void onPause() {
        TranslationManager.INSTANCE.removeListener(mOnTranslationUpdateListener);
        super.onPause();
    }

    /**
     * False once the activity has been collected or is finishing.
     */
    static boolean isAlive() {
        final Activity a = sThis.get();
        // isFinishing is already true after finish, so a closing activity counts as not alive.
        return (a != null) && !a.isFinishing();
    }
    /** END WIDGETS SECTION **/
}
