/*
 * Shows the paged list of all videos. onLoadPage asks for page curpage with 10 items while more is
 * true; a good response appends the posts, advances the page and stops paging on an empty page,
 * while a 404 ends paging quietly and other failures show dialogs. A Preloader wraps the layout to
 * show loading or error states, and its reload button calls onPressed, which re-enables paging and
 * retries. Tapping an item replaces this fragment with OneVideoFragment for that post.
 */
package sts.molodezhka.fragments.allvideos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewFragment;

public class AllVideosFragment extends NetworkListViewFragment <AllVideosAdapter, AllVideosHelper.VideoPost, MainActivity>
        implements NetworkListViewFragment.OnLoadPageListener, AdapterView.OnItemClickListener,
        Preloader.OnReloadPressed {
    /**
     * Set false after an empty page, an unusable response or any error; only onPressed sets it
     * back to true.
     */
    boolean more = true; // Можно ли грузить следующие страницы?

    public AllVideosFragment() {
        super(1, new AllVideosAdapter.Factory());
        // Registered in the constructor, so the listener is in place before any lifecycle callback
        // can ask for a page.
        setPageLoadListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mLv.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop.
        activity.addPreloaderListener(this);

        Tracker t = GoogleAnalytics.getInstance(activity).newTracker(getResources().getString(R.string.google_analytics_id)); // Send a screen view.
        t.setScreenName("All episodes");
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Replaces the application-wide runnable on each start; when run, it places the ad into
        // the activity's relativeLayoutFragment.
        MolodezhkaApplication.adv.r = new Runnable() {
            @Override
            public void run() {
                MolodezhkaApplication.adv.advByRelativeLayout((RelativeLayout) (activity.findViewById(R.id.relativeLayoutFragment)));
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    Preloader preloader = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getActivity() == null) {
            return null;
        }
        MolodezhkaApplication app = ((MolodezhkaApplication) getActivity().getApplication());
        ImageLoader imgLoader = MolodezhkaApplication.getImgLoader();
        imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);


        // Assigned here because onStart, which runs after onCreateView, also uses activity.
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.all_videos_title);
        preloader = new Preloader(activity,
                inflater.inflate(R.layout.feed_fragment,container, false),
                activity);
        // Entries already held, as when the view is rebuilt after returning to this screen, mean
        // the list is shown at once instead of the loading state.
        if(mEntries != null && mEntries.size() != 0) preloader.loadFinished();
            else preloader.loadStarted();


        this.setHasOptionsMenu(true);

        return preloader.getView();

    }

    @Override
    public void onItemClick(AdapterView<?> parent,
                            View v, int position, long id) {


        Fragment newContent = new OneVideoFragment(mEntries.get(position));

        if (newContent != null)
            switchFragment(newContent);
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                AllVideosHelper.Response resp = null;
                try {
                    // A parse failure is logged and leaves resp null, which leads to the error
                    // branch below.
                    resp = AllVideosHelper.getResponse(response);
                } catch (Throwable t) {
                    Log.e("TAG", "Парсинг AllVideosFragment "+t.getMessage());
                }

                if(resp != null && resp.response != null) {
                    for (AllVideosHelper.VideoPost p : resp.response) {
                        mEntries.add(p);
                        // Runs once per appended post, so an empty page leaves the preloader state
                        // unchanged.
                        preloader.loadFinished();
                    }
                    // Advances even on an empty page: after pages 1 and 2 hold 10 posts each and
                    // page 3 is empty, curpage is 4 and more is false.
                    curpage++;
                    if(resp.response.size() == 0) more = false;
                    mAdapter.notifyDataSetChanged();
                }
                else {
                    showBadJsonDialog();
                    preloader.showError();
                    more = false;
                }
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();

        activity.removePreloaderListener(this);
    }

    @Override
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 404 marks the end of the list, so it shows no dialog or error view.
                if(error.networkResponse != null && error.networkResponse.statusCode == 404) {
                    // Это конец пэйджинга: список загружен полностью.

                }
                else {
                    showErrorDialog();
                    preloader.showError();
                }
                more = false;
            }
        };
    }

    /**
     * The first request asks for page 1 with 10 items.
     */
    int curpage = 1;
    @Override
    public void onLoadPage() {
        // Once more is false this does nothing, so further scrolling sends no requests.
        if(more)
        AllVideosHelper.getVideos(curpage, 10, reqSuccessListener(), reqErrorListener());
    }

    @Override
    public void onPressed() {
        // Retries at the current curpage, so a page that failed is requested again rather than
        // skipped.
        more = true;
        preloader.loadStarted();
        onLoadPage();
    }
}
