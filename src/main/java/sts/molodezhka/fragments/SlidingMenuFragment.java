/*
 * Builds the side menu inside MainActivity and keeps its pressed highlight in sync with the last
 * chosen entry. Each menu view is stored in menuAction under a running index. drawPressedItems
 * marks as pressed only the view whose index equals MolodezhkaVolley.getLastButton(), on start and
 * whenever the sliding menu opens or closes. Phones and large screens get different entries, so
 * the indexes after the third differ between them. When the activity's layout has R.id.video, the
 * fragment also fetches one video post and shows its preview through a Preloader, with reload
 * routed to onPressed.
 */
package sts.molodezhka.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.TextUtils;

import ru.vellanix.apps.secondScreen.NewAboutFragment;
import ru.vellanix.apps.secondScreen.ProfileFragment;
import ru.vellanix.apps.secondScreen.SecondScreenFragment;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.BaseSlidingMenuFragment;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.fragments.about.AboutFragment;
import sts.molodezhka.fragments.allvideos.AllVideosFragment;
import sts.molodezhka.fragments.allvideos.AllVideosHelper;
import sts.molodezhka.fragments.heroes.HeroesFragment;
import sts.molodezhka.fragments.materials.MaterialsFragment;
import sts.molodezhka.fragments.news.NewsFragment;
import sts.molodezhka.helpers.loader.ImageLoader;

/**
 * Боковое меню
 */
public class SlidingMenuFragment extends BaseSlidingMenuFragment
        <MainActivity> implements BaseSlidingMenuFragment.OnRefreshListener, Preloader.OnReloadPressed {
    MolodezhkaApplication application;
    ImageLoader imageLoader;

    /**
     * Kept on the fragment, so when onActivityCreated finds it already set, the preview is drawn
     * at once and no request is sent.
     */
    AllVideosHelper.VideoPost post;

    @Override
    public void OnRefresh() {
        drawPressedItems();
    }

    /**
     * Walks every stored menu view and sets its pressed state, true only for the entry whose key
     * equals the last recorded button index. This also clears the highlight left on the other
     * entries.
     */
    public void drawPressedItems() {
        Map.Entry pairs;

        Iterator it = menuAction.entrySet().iterator();
        while (it.hasNext()) {
            pairs = (Map.Entry) it.next();
            ((View) pairs.getValue()).setPressed((Integer) pairs.getKey() == MolodezhkaVolley.getLastButton());
        }
    }

    /**
     * Maps each menu index to the view returned by addButton. It is filled in onActivityCreated in
     * increasing index order.
     */
    HashMap<Integer, View> menuAction = new HashMap<Integer, View>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        activity = (MainActivity) getActivity();

        application = (MolodezhkaApplication) activity.getApplication();

        imageLoader = MolodezhkaApplication.getImgLoader();

        // Opening or closing the menu redraws the pressed state.
        activity.getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
            @Override
            public void onOpen() {
                SlidingMenuFragment.this.OnRefresh();
            }
        });

        activity.getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
            @Override
            public void onClose() {
                SlidingMenuFragment.this.OnRefresh();
            }
        });

        // The video preview is set up only when the activity's layout has an R.id.video container.
        // On the loading path the preloader view is added there and the request is sent; otherwise
        // the stored post is drawn directly.
        if (activity.findViewById(R.id.video)!=null){
            preloader = new Preloader(activity, R.layout.preloader_update2, activity.
                    getLayoutInflater().inflate(R.layout.video_main_menu, null), this);
            
            if (post == null) {
                preloader.loadStarted();

                RelativeLayout l = (RelativeLayout)activity.findViewById(R.id.video);
                l.addView(preloader.getView());

                AllVideosHelper.getVideos(1, 1, reqSuccessListener(), reqErrorListener());
            } else {
                preloader.loadFinished();
                initView();
            }    
        }


       

        int index = 0;
        Resources res = getResources();

        Configuration configuration = getResources().getConfiguration();
        // Large and extra-large screen size classes count as tablets: screenLayout is masked with
        // SCREENLAYOUT_SIZE_MASK and compared with SCREENLAYOUT_SIZE_LARGE.
        boolean isTablets = ((configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        View v;

        // index increments after each put. On phones the entries get 0 to 4, and 5 for the special
        // page, which matches the indexes MainMenuActivity records with setLastButton.
        v = addButton(index, res.getDrawable(R.drawable.second_screen),
                res.getDrawable(R.drawable.second_screen), R.string.second_screen_title,
                SecondScreenFragment.class, this);
        menuAction.put(index++, v);

        v = addButton(index, res.getDrawable(R.drawable.all_episodes),
                res.getDrawable(R.drawable.all_episodes), R.string.all_videos_title, AllVideosFragment.class, this);
        menuAction.put(index++, v);

        v = addButton(index, res.getDrawable(R.drawable.about), res.getDrawable(R.drawable.about),
                R.string.about_series,
                AboutFragment.class, this);
        menuAction.put(index++, v);

        // On phones a single details entry takes index 3. On tablets heroes, photos and news take
        // 3 to 5, which moves profile to 6 and the special page to 7.
        if (!isTablets) {
            v = addButton(index, res.getDrawable(R.drawable.about), res.getDrawable(R.drawable.about),
                    R.string.details_title,
                    NewAboutFragment.class, this);
            menuAction.put(index++, v);
        } else {
            v = addButton(index, res.getDrawable(R.drawable.heroes), res.getDrawable(R.drawable.heroes),
                    R.string.heroes_title,
                    HeroesFragment.class, this);
            menuAction.put(index++, v);

            v = addButton(index, res.getDrawable(R.drawable.photos),
                    res.getDrawable(R.drawable.photos), R.string.photo_title, MaterialsFragment.class, this);
            menuAction.put(index++, v);

            v = addButton(index, res.getDrawable(R.drawable.news),
                    res.getDrawable(R.drawable.news), R.string.news_title, NewsFragment.class, this);
            menuAction.put(index++, v);
        }

        v = addButton(index, res.getDrawable(R.drawable.profile),
                res.getDrawable(R.drawable.profile), R.string.profile_title, ProfileFragment.class, this);
        menuAction.put(index++, v);

        if (MolodezhkaApplication.showSpecPage) {
            String name = MolodezhkaApplication.specPageEntity.name;
            if(TextUtils.isEmpty(name)) {
                name = getString(R.string.spec_title);
            }
            v = addButton(index, res.getDrawable(R.drawable.spec_icon),
                    res.getDrawable(R.drawable.spec_icon), name, SpecFragment.class, this);
            // The special page's index depends on the screen type, so it is saved for other code
            // to look up.
            MolodezhkaVolley.setSpecialPageMenuIndex(index);
            menuAction.put(index++, v);
        }
    }


    /**
     * Fragment.getResources throws IllegalStateException once the fragment is no longer attached.
     * A response that arrives that late is printed and skipped.
     */
    private void initView() {
        try {
            FrameImageView videoPreview = (FrameImageView) activity.findViewById(R.id.imagePreviewVideoMenu);

            videoPreview.setImageUrl(post.normal_thumbnail_url, MolodezhkaVolley.getInstance(activity.context).getImageLoader());
            videoPreview.setVideoUrl("" + post.id, post.q5, getResources().getDrawable(R.drawable.play_button),
                getResources().getDrawable(R.drawable.play_button_pressed));
            videoPreview.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    Intent intent = new Intent(activity,VideoNormalPlayerActivity.class);
                    intent.putExtra(VideoNormalPlayerActivity.URL,((FrameImageView)view).getVideoUrl());
                    intent.putExtra(VideoNormalPlayerActivity.ID,((FrameImageView)view).getVideomoreId());

                    activity.startActivity(intent);
                }
            });

            TextView video_name = (TextView) activity.findViewById(R.id.textView2);
            video_name.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());

            video_name.setText(post.title);

            final TextView description = (TextView) activity.findViewById(R.id.description);
            description.setText(post.description);
            ViewTreeObserver vto = description.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Keeps one line fewer than the whole lines that fit; a 250 px box with 50 px
                    // lines shows 4.
                    int fit_lines = description.getHeight() / description.getLineHeight() - 1;

                    description.setMaxLines(fit_lines);
                    description.setLines(fit_lines);

                    ViewTreeObserver obs = description.getViewTreeObserver();
                    obs.removeGlobalOnLayoutListener(this);
                }
            });

            preloader.loadFinished();
        } catch (IllegalStateException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration with the activity is paired with the removal in onStop, and both are gated
        // on the same R.id.video check.
        if (activity.findViewById(R.id.video)!=null){
            activity.addPreloaderListener(this);
        }

        // Redraws the highlight each time the fragment starts, so a change made elsewhere through
        // setLastButton shows up.
        drawPressedItems();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity.findViewById(R.id.video)!=null){
            activity.removePreloaderListener(this);
        }
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                // A null result or a missing or empty list is ignored with no dialog, and the
                // preloader stays in its current state.
                AllVideosHelper.Response r = AllVideosHelper.getResponse(s);

                if (r != null && r.response != null && !r.response.isEmpty()) {
                    post = r.response.get(0);
                    // The preview is drawn only if the video container exists.
                    if (activity.findViewById(R.id.video)!=null){
                        initView();
                    }
                }
            }
        };
    }

    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Unlike MainMenuActivity, no dialog is shown; only the preloader switches to its
                // error state.
                preloader.showError();
            }
        };
    }

    Preloader preloader = null;
    /**
     * Set in onActivityCreated; the lifecycle methods and listeners below read it without a null
     * check.
     */
    MainActivity activity = null;

    @Override
    public void onPressed() {
        // Reload from the preloader: it goes back to the loading state and the same request is
        // sent again.
        preloader.loadStarted();
        AllVideosHelper.getVideos(1, 1, reqSuccessListener(), reqErrorListener());
    }
}
