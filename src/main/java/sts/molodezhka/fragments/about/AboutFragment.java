/*
 * Shows an about screen: once the activity is created it requests data through AboutHelper, and
 * the success listener parses the reply, keeps the first post and fills an image, a title and a
 * description. The texts are tinted with colors from the application's image loader, or with
 * resource defaults. A Preloader built in onCreateView wraps the layout and shows loading,
 * finished or error states. Failed requests and bad replies switch it to error, and its reload
 * action calls onPressed, which repeats the request. Every callback uses the preloader field, so
 * the view must exist before any reply arrives.
 */
package sts.molodezhka.fragments.about;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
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
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.util.Analytics;

public class AboutFragment extends SmartSherlockFragment<MainActivity> implements Preloader.OnReloadPressed {

    /**
     * Post shown by showView; stays null until the first successful reply, and onCreateView uses
     * it to choose the preloader state.
     */
    AboutHelper.AboutPost aboutPost;
    Preloader preloader = null;

    public AboutFragment() {
        super(1);
    }

    /**
     * Fills the views from aboutPost, so call it only after aboutPost is set. Views are looked up
     * through the activity; if rootVisible is not found, nothing is filled and the preloader keeps
     * its current state.
     */
    void showView() {
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.rootVisible);
        if (root != null) {
            // show picture
            FrameImageView imageView = (FrameImageView) root.findViewById(R.id.imagePreview);
            imageView.setImageUrl(aboutPost.big_thumbnail, MolodezhkaVolley
                    .getInstance(MolodezhkaApplication.context)
                    .getImageLoader());
            //show title
            TextView title = (TextView) root.findViewById(R.id.textViewTitle);
            title.setText(aboutPost.title);

            MolodezhkaApplication app = (MolodezhkaApplication) getActivity().getApplication();
            ImageLoader imgLoader = app.getImgLoader();
            // A value of 0 counts as no configured color, so the resource default is used instead.
            int colorText = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorNameText);
            if (colorText == 0)
                colorText = getResources().getColor(R.color.detail_title_text_color);
            title.setTextColor(colorText);

            //show description
            TextView description = (TextView) root.findViewById(R.id.textViewContent);
            description.setText(aboutPost.description);

            colorText = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorDescriptionText);
            if (colorText == 0)
                colorText = getResources().getColor(R.color.detail_comment_text_color);

            description.setTextColor(colorText);
            brandThisScreen();
            preloader.loadFinished();
        }
    }

    /**
     * Builds a fresh listener for each request; it parses the body with AboutHelper.getResponse
     * and treats any thrown error, a null result, or a missing or empty post list (as with an
     * error object reply, where response is null) as a bad reply.
     */
    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AboutHelper.Response root = null;
                try {
                    root = AboutHelper.getResponse(response);
                } catch (Throwable e) {
                    Log.e("TAG", "Парсинг AboutFragment " + e.getMessage());
                }
                if (root == null || root.response == null || root.response.size() <= 0) {
                    showBadJsonDialog();
                    preloader.showError();
                    return;
                }
                // Only the first post is shown; any further posts are ignored.
                aboutPost = root.response.get(0);
                showView();
            }
        };
    }

    @Override
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog();
                preloader.showError();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for preloader events while started; onStop removes the same listener, so the
        // two calls must stay paired.
        activity.addPreloaderListener(this);
        Analytics.onStart(activity, "About");


    }

    @Override
    public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
        Analytics.onStop(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {

        super.onActivityCreated(savedState);

        // The request starts here, after onCreateView has created the preloader that both
        // listeners use.
        AboutHelper.getAbout(reqSuccessListener(), reqErrorListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v;
        // Without an attached activity no view is created and null is returned.
        if (getActivity() == null)
            v = null;
        else {
            activity = (MainActivity) getSherlockActivity();
            activity.getSupportActionBar().setTitle(R.string.about_series);
            MolodezhkaApplication app = (MolodezhkaApplication) getActivity().getApplication();
            ImageLoader imgLoader = app.getImgLoader();
            imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);

            View rootView = inflater.inflate(R.layout.about_fragment, container, false);
            preloader = new Preloader(activity, rootView, this);
            // When the fragment already holds a post, the preloader starts in its finished state
            // instead of loading.
            if (aboutPost == null)
                preloader.loadStarted();
            else preloader.loadFinished();
            setHasOptionsMenu(true);
            // The preloader's view, which wraps the inflated layout, is returned in place of
            // rootView.
            v = preloader.getView();
        }

        return v;
    }

    @Override
    public void onPressed() {
        preloader.loadStarted();
        AboutHelper.getAbout(reqSuccessListener(), reqErrorListener());
    }
}
