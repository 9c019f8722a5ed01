/*
 * Shows one video's detail screen: title, preview image with a play button, and description. The
 * post is either handed to the constructor or fetched by its id. onCreateView wraps the layout in
 * a Preloader and shows the loading state when no post is present. onActivityCreated then resolves
 * the id and starts the request, and the success listener keeps the reply's first post and calls
 * initView, which ends the loading state. Tapping the preview opens the player activity, and the
 * Preloader's retry button calls onPressed, which repeats the fetch.
 */
package sts.molodezhka.fragments.allvideos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.VideoNormalPlayerActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.util.Analytics;

@SuppressLint("ValidFragment")
public class OneVideoFragment extends SmartSherlockFragment<MainActivity>
        implements Preloader.OnReloadPressed {

    MolodezhkaApplication application;
    ImageLoader imageLoader;

    /**
     * Id used to fetch the post when none was passed in. It comes from the constructor, else the
     * launching intent, else saved state.
     */
    String videomore_id = null;

    /**
     * Created in onCreateView; initView and both listeners call it, so they rely on onCreateView
     * having run first.
     */
    Preloader preloader = null;

    public OneVideoFragment(String videomore_id) {
        super(2);
        this.videomore_id = videomore_id;
    }

    public OneVideoFragment() {
        super(2);
    }

    @SuppressLint("ValidFragment")
    public OneVideoFragment(AllVideosHelper.VideoPost post) {
        super(2);
        this.post = post;
    }

    /**
     * Set by the constructor or from the first post of a fetched reply; initView reads it without
     * a null check.
     */
    AllVideosHelper.VideoPost post;

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the loaded post's id, or else the pending id, so that onActivityCreated can fetch
        // it again after recreation.
        outState.putString("id", post == null ? videomore_id : "" + post.id);
    }

    @Override public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the retry callback is attached only while the
        // fragment is started.
        activity.addPreloaderListener(this);
        Analytics.onStart(activity, "All episodes inside");
    }

    @Override public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
        Analytics.onStop(activity);

    }

    void initView() {

        activity.getSupportActionBar().setTitle(post != null ? post.title : "");
        iPhoneActionBar();

        TextView textViewTitle = (TextView) activity.findViewById(R.id.textViewTitle);
        textViewTitle.setText(post.title);
        // A colour of 0 from the theme loader is taken as unset and replaced by the resource
        // colour. The frame and description colours follow the same rule, and null play icons fall
        // back to drawables.
        int color = this.imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorNameText);
        if(color==0){
            color = getResources().getColor(R.color.detail_title_text_color);
        }
        textViewTitle.setTextColor(color);

        FrameImageView imagePreview = (FrameImageView) activity.findViewById(R.id.imagePreview);

        MolodezhkaApplication application = (MolodezhkaApplication) getActivity().getApplication();
        ImageLoader imgloader = MolodezhkaApplication.getImgLoader();

        int frameDefaultColor = imgloader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorder);
        int frameTouchedColor = imgloader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorderActive);
        if(frameDefaultColor==0){
            frameDefaultColor = getResources().getColor(R.color.frame_color_5);
        }
        if(frameTouchedColor==0){
            frameTouchedColor = getResources().getColor(R.color.frame_color_6);
        }
        imagePreview.setColorFrames(frameDefaultColor, frameTouchedColor);

        imagePreview.setImageUrl(post.big_thumbnail_url,
                MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());

        Drawable drPlayBtnPressed = imageLoader.getDrawableByKey(Utils.JsonTag.MenuIcoPlayActive);
        Drawable drPlayBtn = imageLoader.getDrawableByKey(Utils.JsonTag.MenuIcoPlay);
        String id = "" + post.id;
        // The q5 field is the URL handed to the player.
        String url = post.q5;
        if (drPlayBtn==null){
            drPlayBtn = getResources().getDrawable(R.drawable.play_button);
        }
        if (drPlayBtnPressed==null){
            drPlayBtnPressed = getResources().getDrawable(R.drawable.play_button_pressed);
        }
        // The view keeps id and url, and the click handler reads them back from the view rather
        // than from post.
        imagePreview.setVideoUrl(id, url, drPlayBtn, drPlayBtnPressed);


        imagePreview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent main = new Intent(activity, VideoNormalPlayerActivity.class);
                main.putExtra(VideoNormalPlayerActivity.URL, ((FrameImageView) v).getVideoUrl());
                main.putExtra(VideoNormalPlayerActivity.ID,
                        ((FrameImageView) v).getVideomoreId());
                activity.startActivity(main);
            }
        });

        TextView textViewContent = (TextView) activity.findViewById(R.id.textViewContent);
        textViewContent.setText(post.description);
        int colorDescription = this.imageLoader.getColorIntByKey(Utils.JsonTag.DetailsColorDescriptionText);
        if(colorDescription==0){
            colorDescription = getResources().getColor(R.color.detail_comment_text_color);
        }
        textViewContent.setTextColor(colorDescription);

        brandThisScreen();

        // The loading state ends only after every view is filled.
        preloader.loadFinished();
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                // A screen left before the answer came has no activity to show it in.
                if (getActivity() == null) return;
                AllVideosHelper.Response responseV = null;
                // Parsing can throw, for a blank body or malformed JSON; the error is logged and
                // treated as an empty result below.
                try {
                    responseV = AllVideosHelper.getResponse(response);
                } catch (Throwable t) {
                    Log.e("TAG", "Парсинг OneVideoFragment "+t.getMessage());
                }

                if (responseV != null && responseV.response != null && !responseV.response.isEmpty()) {
                    // Only the first post of the list is shown.
                    post = responseV.response.get(0);
                    initView();
                } else {
                    // A null result, an error reply (response null) or an empty list all end here.
                    showBadJsonDialog();
                    preloader.showError();
                }
            }
        };
    }

    @Override
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                showErrorDialog();
                preloader.showError();
            }
        };
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        application = (MolodezhkaApplication) getActivity().getApplication();
        imageLoader = MolodezhkaApplication.getImgLoader();

        // A post that is already present needs no fetch.
        if (post == null) {
            Intent mainIntent = activity.getIntent();
            // Reached only when no post was passed, and the launching intent is expected to carry
            // extras here.
            Bundle bundle = mainIntent.getExtras();

            // The constructor id wins; otherwise the intent's VideoId extra is used, with ""
            // meaning absent.
            videomore_id = videomore_id == null ? bundle.getString("VideoId", "") : videomore_id;

            // Saved state is consulted only when neither earlier source gave an id.
            if (videomore_id.equals("") && savedInstanceState != null) {
                videomore_id = savedInstanceState.getString("id");
            }
            // With no id no request is made, and the preloader stays in its loading state.
            if (!videomore_id.equals("")) {
                AllVideosHelper.getVideos(videomore_id, reqSuccessListener(), reqErrorListener());
            }
        }

        else {
            initView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without an activity there is nothing to build the view for.
        if (getActivity() == null) {
            return null;
        }


        this.activity = (MainActivity) getSherlockActivity();
        this.activity.getSupportActionBar().setTitle(post != null ? post.title : "");
        this.activity.getSupportActionBar().setDisplayShowHomeEnabled(false);

        // The Preloader owns the inflated layout, and its view is what this method returns.
        preloader = new Preloader(this.activity,
                inflater.inflate(R.layout.video_fragment, container, false), this);




        if (post == null) {
            preloader.loadStarted();
        } else {
            preloader.loadFinished();
        }

        setHasOptionsMenu(true);

        return preloader.getView();
    }

    /**
     * Shows loading again and refetches by the same id, with fresh listeners for the new request.
     */
    @Override public void onPressed() {
        preloader.loadStarted();
        AllVideosHelper.getVideos(videomore_id, reqSuccessListener(), reqErrorListener());
    }
}
