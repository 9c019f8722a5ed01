/*
 * Shows the portrait main menu screen: a list of buttons, each followed by a divider, and a
 * preview of one video fetched over the network. Each button opens MainActivity with the target
 * fragment's canonical class name in the "clazz" extra, and a touch on it records the button's
 * index through MolodezhkaVolley.setLastButton. The video request is sent in onCreate and again on
 * reload. The success listener stores the first post and fills the preview in initView, while a
 * failure shows a dialog and switches the Preloader to its error state. A TranslationManager
 * listener is registered only while the screen is resumed.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;

import org.apache.http.util.TextUtils;

import ru.vellanix.apps.secondScreen.NewAboutFragment;
import ru.vellanix.apps.secondScreen.ProfileFragment;
import ru.vellanix.apps.secondScreen.SecondScreenFragment;
import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.widgetViews.HasWidgetsDialog;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.ButtonDialog;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.fragments.about.AboutFragment;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;
import sts.molodezhka.fragments.allvideos.AllVideosHelper;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.util.Analytics;

public class MainMenuActivity extends Activity implements Preloader.OnReloadPressed {
    /**
     * Holds the menu rows. Every row added through addLine(layout) is followed by one divider, so
     * rows sit at even child indexes, and the findInnerViewById methods depend on that layout.
     */
    LinearLayout menuContainer;
    MolodezhkaApplication application;
    ImageLoader imageLoader;

    /**
     * The single video shown in the preview. It is set only by the success listener, just before
     * initView runs, and is null until then.
     */
    AllVideosHelper.VideoPost post;

    /**
     * Appends a row and a divider after it.
     */
    public void addLine(int layout) {
        addLine(layout, false);
    }

    /**
     * app analytics section
     **/
    @Override
    public void onStart() {
        super.onStart();
        Analytics.onStart(this, "Main menu");
    }

    @Override
    protected void onStop() {
        Analytics.onStop(this);
        super.onStop();
    }
    /** end app analytics section **/

    public void addLine(int layout, boolean showLastDivider) {
        View view = View.inflate(this, layout, null);

        menuContainer.addView(view, menuContainer.getChildCount());

        if (!showLastDivider) {
            view = View.inflate(this, R.layout.sliding_menu_divider, null);
            ImageView imageViewDivider = (ImageView) view.findViewById(R.id.divider);
            Drawable drawable;
            // The divider image comes from the image loader's MenuDivider entry when it has one,
            // and otherwise from the bundled sliding_menu_divider drawable.
            drawable = imageLoader.getDrawableByKey(Utils.JsonTag.MenuDivider);
            if (drawable == null) {
                drawable = getResources().getDrawable(R.drawable.sliding_menu_divider);
            }
            imageViewDivider.setImageDrawable(drawable);
            menuContainer.addView(view, menuContainer.getChildCount());
        }
    }


    public View findInnerViewById(int res) {
        // Targets the last row, assuming each row has its divider. With three rows there are 6
        // children, so 6 / 2 - 1 = 2, and row 2 sits at child index 4.
        int lastPosition = menuContainer.getChildCount() / 2 - 1;

        return findInnerViewById(lastPosition, res);
    }

    /**
     * Looks up a view with the given id inside the row at a zero-based row position. It returns
     * null when that row doesn't exist, or when the row holds no view with that id.
     */
    public View findInnerViewById(int position, int res) {
        // Row n is child 2n, so position 1 maps to child 2.
        position *= 2; // skip divider
        View v = null;

        if (position < menuContainer.getChildCount()) {
            v = menuContainer.getChildAt(position);
            v = v.findViewById(res);

        }
        return v;
    }


    /**
     * Adds a button row with the default sliding_menu_line layout; the overload below does the
     * same for a label that is already a string.
     */
    public View addButton(Drawable d, int textId, final Class<?> toClass) {

        return addButton(R.layout.sliding_menu_line, d, textId, toClass);
    }

    public View addButton(Drawable d, String text, final Class<?> toClass) {

        return addButton(R.layout.sliding_menu_line, d, text, toClass);
    }

    /**
     * Fills the preview from post after the request succeeds. The views are looked up through the
     * activity, so they must already be attached when the response arrives.
     */
    private void initView() {
        FrameImageView videoPreview = (FrameImageView) findViewById(R.id.imagePreviewVideoMenu);

        videoPreview.setImageUrl(post.normal_thumbnail_url, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());

        // The post id is turned into a string as the video's id, and q5 is passed as the video URL
        // together with normal and pressed play-button images. The click handler below reads both
        // values back from the view.
        videoPreview.setVideoUrl("" + post.id, post.q5, getResources().getDrawable(R.drawable.play_button),
                getResources().getDrawable(R.drawable.play_button_pressed));

        // Clicking the preview starts VideoNormalPlayerActivity with the URL and id stored on the
        // view just above.
        videoPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, VideoNormalPlayerActivity.class);
                intent.putExtra(VideoNormalPlayerActivity.URL, ((FrameImageView) view).getVideoUrl());
                intent.putExtra(VideoNormalPlayerActivity.ID, ((FrameImageView) view).getVideomoreId());
                startActivity(intent);
            }
        });

        TextView video_name = (TextView) findViewById(R.id.textView2);
        video_name.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

        video_name.setText(post.title);

        final TextView description = (TextView) findViewById(R.id.description);
        description.setText(post.description);
        ViewTreeObserver vto = description.getViewTreeObserver();
        // The line count needs the laid-out height, so it is computed on the first global layout.
        // The listener then removes itself so this runs only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Keeps one line fewer than the whole lines that fit. For example, a 300 px tall
                // view with 40 px lines gives 300 / 40 - 1 = 6 lines.
                int fit_lines = description.getHeight() / description.getLineHeight() - 1;

                description.setMaxLines(fit_lines);
                description.setLines(fit_lines);

                ViewTreeObserver obs = description.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        // The preloader is told that loading is done only after every preview view has been
        // filled.
        preloader.loadFinished();
    }

    /**
     * Resolves the string resource and delegates to the text overload.
     */
    public View addButton(int resId, Drawable d, int textId, final Class<?> toClass) {
        String text = getResources().getString(textId);
        return addButton(resId, d, text, toClass);
    }

    /**
     * Adds a row from layout resId and wires its buttonLayout. The row must contain views with the
     * ids buttonLayout, imageView and textView for the casts and setters here to work.
     */
    public View addButton(int resId, Drawable d, String text, final Class<?> toClass) {
        addLine(resId);

        // Found through the last row, which addLine has just appended.
        RelativeLayout layout = (RelativeLayout) findInnerViewById(R.id.buttonLayout);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // MainActivity receives the target fragment as its canonical class name in the
                // "clazz" extra, not as a Class object.
                Intent intent = new Intent(MainMenuActivity.this, MainActivity.class);
                intent.putExtra("clazz", toClass.getCanonicalName());
                MainMenuActivity.this.startActivity(intent);
            }
        });

        ImageView imageView = (ImageView) layout.findViewById(R.id.imageView);
        imageView.setImageDrawable(d);
        TextView textView = (TextView) layout.findViewById(R.id.textView);
        textView.setText(text);
        textView.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

        // Callers attach their own touch listener to the layout returned here.
        return layout;
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // Any Throwable from parsing is logged and handled the same as an empty response
                // or an empty list: the bad-JSON dialog is shown.
                AllVideosHelper.Response r = null;
                try {
                    r = AllVideosHelper.getResponse(s);
                } catch (Throwable e) {
                    Log.e("TAG", "Парсинг MainMenuActivity " + e.getMessage());
                }

                if (r == null || r.response == null || r.response.isEmpty()) {
                    showBadJsonDialog();
                } else {
                    // Only the first post in the list is shown.
                    post = r.response.get(0);
                    initView();
                }
            }
        };
    }

    /**
     * On a network failure a dialog is shown and the preloader enters its error state. This
     * activity is the preloader's OnReloadPressed, and its onPressed sends the request again.
     */
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                showErrorDialog();
                preloader.showError();
            }
        };
    }

    public void showErrorDialog() {
        ErrorDialog dialog = new ErrorDialog(this);
        dialog.show();
    }

    public void showBadJsonDialog() {
        BadJsonDialog dialog = new BadJsonDialog(this);
        dialog.show();
    }

    /**
     * Created in onCreate, and registered with TranslationManager only between onResume and
     * onPause.
     */
    private TranslationManager.OnTranslationUpdateListener mOnTranslationUpdateListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so isAlive reports this screen as open from here on. Because the reference is
        // weak, it does not stop the activity from being collected after it is destroyed.
        sThis = new WeakReference<Activity>(this);

        mOnTranslationUpdateListener = new HasWidgetsDialog.TranslationListener(this);
        // Android requires window features to be requested before setContentView, which is why
        // these calls come first.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_menu_activity);

        application = (MolodezhkaApplication) getApplication();

        imageLoader = MolodezhkaApplication.getImgLoader();

        final int density = MolodezhkaApplication.density;
        // The preloader wraps a freshly inflated video_main_menu layout and calls back into this
        // activity when reload is pressed.
        preloader = new Preloader(this, R.layout.preloader_update2, getLayoutInflater().inflate(R.layout.video_main_menu, null), this);

        // Starts the preloader in its loading state unless a post is already present.
        if (post == null) {
            preloader.loadStarted();
        } else {
            preloader.loadFinished();
        }

        RelativeLayout l = (RelativeLayout) findViewById(R.id.video);
        l.addView(preloader.getView());
        // Requests the video list with the listeners defined above; initView runs from the success
        // listener.
        AllVideosHelper.getVideos(1, 1, reqSuccessListener(), reqErrorListener());

        menuContainer = (LinearLayout) findViewById(R.id.menu_container);
        // Menu buttons are built only when the layout has a menu_container.
        if (menuContainer != null) {
            Resources res = getResources();
            View view;

            // Each button's touch listener records its menu index (0 to 5, in the order added) on
            // ACTION_UP. It returns false, so the click listener set in addButton still runs and
            // opens MainActivity.
            view = addButton(res.getDrawable(R.drawable.second_screen), R.string.second_screen_title, SecondScreenFragment.class);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MolodezhkaVolley.setLastButton(0);
                        v.setPressed(true);
                    }
                    return false;
                }
            });
            view = addButton(res.getDrawable(R.drawable.all_episodes), R.string.all_videos_title, AllVideosFragment.class);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MolodezhkaVolley.setLastButton(1);
                        v.setPressed(true);
                    }
                    return false;
                }
            });
            view = addButton(res.getDrawable(R.drawable.about), R.string.about_series, AboutFragment.class);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MolodezhkaVolley.setLastButton(2);
                        v.setPressed(true);
                    }
                    return false;
                }
            });

            // Uses the same about icon as the previous button, with a different title and
            // fragment.
            view = addButton(res.getDrawable(R.drawable.about), R.string.details_title, NewAboutFragment.class);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MolodezhkaVolley.setLastButton(3);
                        v.setPressed(true);
                    }
                    return false;
                }
            });

            view = addButton(res.getDrawable(R.drawable.profile), R.string.profile_title, ProfileFragment.class);
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        MolodezhkaVolley.setLastButton(4);
                        v.setPressed(true);
                    }
                    return false;
                }
            });

            // The special page button appears only when the application enables it. It is labelled
            // with the page's name or, if that is null or empty, with the default spec_title
            // string.
            if (MolodezhkaApplication.showSpecPage) {
                String name = MolodezhkaApplication.specPageEntity.name;
                if (TextUtils.isEmpty(name)) {
                    name = getString(R.string.spec_title);
                }
                view = addButton(res.getDrawable(R.drawable.spec_icon), name, SpecFragment.class);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            MolodezhkaVolley.setLastButton(5);
                            v.setPressed(true);
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onPressed() {
        preloader.loadStarted();
        AllVideosHelper.getVideos(1, 1, reqSuccessListener(), reqErrorListener());
    }

    /** WIDGETS SECTION **/
    private static WeakReference<Activity> sThis = new WeakReference<Activity>(null);

    @Override
    protected void onDestroy() {
        // clean up
        if (!MainActivity.isAlive()) {
            // The shared TranslationManager is stopped only when MainActivity is not alive, so
            // closing this screen leaves it running while MainActivity is still open.
            TranslationManager.INSTANCE.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause, so it stays registered only while
        // this screen is in the foreground.
        TranslationManager.INSTANCE.addListener(mOnTranslationUpdateListener);
        TranslationManager.INSTANCE.start();
    }

    @Override
    protected void onPause() {
        TranslationManager.INSTANCE.removeListener(mOnTranslationUpdateListener);
        super.onPause();
    }

    /**
     * Returns true only while the weak reference still holds this activity and the activity isn't
     * finishing. Before any onCreate, or after collection, the reference is empty and this returns
     * false.
     */
    protected static boolean isAlive() {
        final Activity a = sThis.get();
        return (a != null) && !a.isFinishing();
    }
    /** END WIDGETS SECTION **/

    /**
     * ErrorDialog
     * 1 - закрыть
     */
    public static class ErrorDialog extends ButtonDialog {

        /**
         * Builds a dialog with the network error title and text and a single close button that
         * dismisses it.
         */
        public ErrorDialog(Context cont) {
            super(cont, cont.getResources().getString(R.string.network_error_title),
                    cont.getResources().getString(R.string.network_error_content));

            this.setButtonParams(new ButtonParam[]{
                    new ButtonParam(cont.getResources().getString(R.string.alert_close_button),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ErrorDialog.this.dismiss();
                                }
                            })
            });
        }
    }

    /**
     * Has the same single-button layout as ErrorDialog, with the JSON error title and text; it is
     * shown when a response has no usable post.
     */
    public static class BadJsonDialog extends ButtonDialog {

        public BadJsonDialog(Context cont) {
            super(cont, cont.getResources().getString(R.string.json_error_title),
                    cont.getResources().getString(R.string.json_error_content));

            this.setButtonParams(new ButtonParam[]{
                    new ButtonParam(cont.getResources().getString(R.string.alert_close_button),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BadJsonDialog.this.dismiss();
                                }
                            })
            });
        }
    }

    /**
     * Created in onCreate and shared by initView, the error listener and onPressed; it is null
     * before onCreate.
     */
    Preloader preloader = null;
}
