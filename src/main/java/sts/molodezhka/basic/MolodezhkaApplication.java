/*
 * Sets up process-wide state once when the process starts: an uncaught-exception handler, the ad
 * launcher and helper, the image loader, the ringer-mode service, the default display's size and
 * density, the project id string and the metrics counter. Results live in public static fields
 * that other classes read directly, such as context and adv, so they are only filled after
 * onCreate has run.
 */
package sts.molodezhka.basic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.view.Display;
import android.view.WindowManager;

import com.yandex.metrica.Counter;

import sts.molodezhka.R;
import sts.molodezhka.adv.AdvHelper;
import sts.molodezhka.api.AdvLauncher;
import sts.molodezhka.api.SpecPageEntity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.util.GlobalHandler;

public class MolodezhkaApplication extends Application
{
    public static Context context;
    public static String videomore_project_id;
    public static AdvLauncher adv;
    public static AdvHelper advHelper;
    public static boolean showSpecPage = false;
    public static SpecPageEntity specPageEntity;
    public static ImageLoader imgLoader = null;
    public static int width, height, density;
    public static Activity activity;
    private static AudioManager audioManager;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Installed before init, so failures while building the helpers already reach it.
        Thread.setDefaultUncaughtExceptionHandler(new GlobalHandler(getApplicationContext()));

        init();

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        // Read once at startup; nothing here updates them when the device rotates.
        width = display.getWidth();
        height = display.getHeight();
        density = getResources().getDisplayMetrics().densityDpi;

        videomore_project_id = getResources().getString(R.string.videomore_project_id);

        Counter.initialize(getApplicationContext());
    }

    private void init()
    {
        audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        adv = new AdvLauncher(getApplicationContext());
        advHelper = new AdvHelper();
        imgLoader = new ImageLoader(getApplicationContext());
        keepContext();
    }

    /**
     * Returns false until onCreate has fetched the audio service.
     */
    public static boolean isSilentModeEnabled()
    {
        return audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    private void keepContext()
    {
        context = this;
    }

    public static ImageLoader getImgLoader()
    {
        return imgLoader;
    }

}
