/*
 * Shows one news post: title, date, description and an optional framed image, colored from
 * ImageLoader's string cache with resource colors as fallback. A fragment built with a post marks
 * the preloader finished in onCreateView and fills the views in onActivityCreated. After a restore
 * only the saved position survives, so the news list is fetched again and the success listener
 * picks the post and calls initView. Parse and network failures call the error dialog helpers and
 * switch the preloader to its error view, whose reload calls onPressed to repeat the request.
 */
package sts.molodezhka.fragments.news;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.Date;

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

public class OneNewsFragment extends SmartSherlockFragment<MainActivity> implements Preloader.OnReloadPressed {
    /**
     * Index counted from the end of the news list; it is the only state written to the saved
     * bundle.
     */
    int position;
    /**
     * Created in onCreateView; initView and both listeners call it, so they depend on onCreateView
     * having run first.
     */
    Preloader preloader = null;
    /**
     * Stays null for an instance made with the no-argument constructor until a fetch succeeds.
     */
    NewsHelper.NewsPost post;

    /**
     * Leaves post null; onActivityCreated fetches it when a saved state is present.
     */
    public OneNewsFragment() {
        super(2);
    }

    public OneNewsFragment(int position, NewsHelper.NewsPost post) {
        super(2);
        this.position = position;
        this.post = post;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The post itself is not saved, so a recreated fragment has to request the list again.
        outState.putInt("position", position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the fragment is registered only while started.
        activity.addPreloaderListener(this);
        Analytics.onStart(activity, "News inside");
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
        Analytics.onStop(activity);
    }

    /**
     * Needs post non-null and the preloader created. Each color comes from the cache, and a
     * resource color is used when getColorIntByKey returns 0, which happens for a missing or
     * unparsable key.
     */
    void initView() {
        activity.getSupportActionBar().setTitle(post != null ?post.title: "");
        iPhoneActionBar();
        FrameImageView img = (FrameImageView)activity.findViewById(R.id.imagePreview);
        MolodezhkaApplication application = (MolodezhkaApplication) getActivity().getApplication();
        ImageLoader imageLoader = application.getImgLoader();  
        int colorFrame = imageLoader.getColorIntByKey (Utils.JsonTag.DetailsColorPhotoBorder);
        int colorFrameTouch = imageLoader.getColorIntByKey (Utils.JsonTag.DetailsColorPhotoBorderActive);
        // A cached "000000" parses to 0xff000000, which is nonzero, so black still counts as set;
        // only a result of exactly 0 falls back.
        if (colorFrame == 0)colorFrame = getResources().getColor(R.color.frame_color_5);
        if (colorFrameTouch == 0)colorFrameTouch = getResources().getColor(R.color.frame_color_6);  
        img.setColorFrames(colorFrame, colorFrameTouch);
        // A post with no image URL hides the image view instead of leaving an empty frame.
        if (post.img!=null)
            img.setImageUrl(post.img, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());
        else img.setVisibility(View.GONE);
        MolodezhkaApplication app = (MolodezhkaApplication) getActivity().getApplication();
        ImageLoader loader = app.getImgLoader();
        TextView date = (TextView) activity.findViewById(R.id.textViewDate);
        date.setText(DateFormatHelper.ToShorDateString(activity, post.date));
        int rgbDate = loader.getColorIntByKey(Utils.JsonTag.DetailsColorAdditional);
        if (rgbDate==0) rgbDate = getResources().getColor(R.color.detail_other_text_color);
        date.setTextColor(rgbDate);
        TextView title = (TextView) activity.findViewById(R.id.textViewTitle);
        title.setText(post.title);
        int rgbTitle = loader.getColorIntByKey(Utils.JsonTag.DetailsColorNameText);
        if (rgbTitle==0) rgbTitle = getResources().getColor(R.color.detail_title_text_color);
        title.setTextColor(rgbTitle);
        TextView content = (TextView) activity.findViewById(R.id.textViewContent);
        content.setText(post.description);
        int rgbContent = loader.getColorIntByKey(Utils.JsonTag.DetailsColorDescriptionText);
        if (rgbContent==0) rgbContent = getResources().getColor(R.color.detail_comment_text_color);
        content.setTextColor(rgbContent);
        brandThisScreen();
        // On the direct path from onActivityCreated the preloader was already finished in
        // onCreateView; after a fetch this ends the loading state.
        preloader.loadFinished();
    }

    private Response.Listener<String> reqSuccessListener(){
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A screen left before the answer came has no activity to show it in.
                if (getActivity() == null) return;
                // Stays null when parsing throws, which sends control to the error branch below.
                NewsHelper.Response resp = null;
                try {
                    resp = NewsHelper.getResponse(response);
                } catch (Throwable e){
                    Log.e("TAG", "Парсинг OneNewsFragment "+e.getMessage());
                }
                if (resp!=null && resp.response!=null && resp.response.size()>position){
                    // Positions count from the end of the list: with 5 posts, position 0 reads
                    // index 4 and position 1 reads index 3. A position not below the list size
                    // takes the error branch.
                    post=  resp.response.get(resp.response.size() - position - 1);
                    initView();
                } else {
                    // Reached for a parse failure and for a list too short alike. The preloader
                    // error view offers a reload through onPressed.
                    showBadJsonDialog();
                    preloader.showError();
                }
            }
        };
    }

    @Override
    public Response.ErrorListener reqErrorListener(){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showErrorDialog();
                preloader.showError();
            }
        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved state means the fragment was recreated without its post, so the list is
        // requested and the post chosen by position.
        if (savedInstanceState!=null) {
            position  = savedInstanceState.getInt("position");
            NewsHelper.getNews(reqSuccessListener(), reqErrorListener());
        } else {
            // A fresh instance already holds its post, so the views are filled without a request.
            initView();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Returning null gives no view when the fragment has no activity.
        if (getActivity() == null) return null;
        // Sets the activity field that onStart, onStop and initView use.
        activity = (MainActivity)getSherlockActivity();
        activity.getSupportActionBar().setTitle(post != null ? post.title : "");
        activity.getSupportActionBar().setDisplayShowHomeEnabled(false);
        preloader = new Preloader(activity, inflater.inflate(R.layout.one_news_fragment, container, false), this);
        // Without a post the loading state shows until the request answers; with one the content
        // shows at once.
        if (post==null)
            preloader.loadStarted();
        else preloader.loadFinished();
        setHasOptionsMenu(true);
        return preloader.getView();
    }

    @Override
    public void onPressed() {
        // Goes back to the loading state before the new request, which gets new listener
        // instances.
        preloader.loadStarted();
        NewsHelper.getNews(reqSuccessListener(), reqErrorListener());
    }

    public static class DateFormatHelper
    {

        /**
         * Builds day, localized month name, year and the R.string.year suffix, separated by
         * spaces. For d=5 and m=2 it returns "5 " + month_march + " " + y + " " + the year string.
         */
        public static String ToShorDateString(Context c, Date date)
        {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int d = cal.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, hence case 0 for January.
            int m = cal.get(Calendar.MONTH);
            // Stays empty for any month value outside 0..11.
            String mm = "";
            switch (m)
            {
                case 0:
                    mm = c.getResources().getString(R.string.month_january);
                    break;
                case 1:
                    mm = c.getResources().getString(R.string.month_february);
                    break;
                case 2:
                    mm = c.getResources().getString(R.string.month_march);
                    break;
                case 3:
                    mm = c.getResources().getString(R.string.month_april);
                    break;
                case 4:
                    mm = c.getResources().getString(R.string.month_may);
                    break;
                case 5:
                    mm = c.getResources().getString(R.string.month_june);
                    break;
                case 6:
                    mm = c.getResources().getString(R.string.month_jule);
                    break;
                case 7:
                    mm = c.getResources().getString(R.string.month_august);
                    break;
                case 8:
                    mm = c.getResources().getString(R.string.month_september);
                    break;
                case 9:
                    mm = c.getResources().getString(R.string.month_october);
                    break;
                case 10:
                    mm = c.getResources().getString(R.string.month_november);
                    break;
                case 11:
                    mm = c.getResources().getString(R.string.month_december);
                    break;
            }
            int y = cal.get(Calendar.YEAR);
            return d + " " + mm + " " + y + " " + c.getResources().getString(R.string.year);
        }
    }

}
