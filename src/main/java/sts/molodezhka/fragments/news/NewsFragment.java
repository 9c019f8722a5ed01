/*
 * Shows the news feed as a list fragment. Its view is wrapped in a Preloader, and when the
 * superclass asks for a page it requests the whole feed once through NewsHelper. On success it
 * replaces the shared entry list with the posts sorted by date. The more flag allows one request
 * until the preloader's reload callback resets it. Row clicks open OneNewsFragment through the
 * same reversed index the adapter uses. While started, the fragment is registered with the
 * activity as a preloader listener, sends an analytics screen view and sets up an advert runnable.
 */
package sts.molodezhka.fragments.news;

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

import java.util.Collections;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewFragment;

public class NewsFragment extends NetworkListViewFragment<NewsAdapter, NewsHelper.NewsPost, MainActivity>
        implements NetworkListViewFragment.OnLoadPageListener, AdapterView.OnItemClickListener,
        Preloader.OnReloadPressed {

    /**
     * True while a feed request may still be sent; onLoadPage clears it as soon as it issues one,
     * and only onPressed sets it again.
     */
    boolean more = true;
    /**
     * Created in onCreateView; the response callbacks and onPressed use it, so they need the view
     * to exist first.
     */
    Preloader preloader = null;

    /**
     * Registers itself as the page loader so the superclass calls onLoadPage to fetch entries; the
     * no-argument constructor uses stack position 1.
     */
    public NewsFragment(int mStackPos) {
        super(mStackPos, new NewsAdapter.Factory());
        setPageLoadListener(this);
    }

    public NewsFragment() {
        this(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mLv is the list view set up by the superclass; click handling is attached once the
        // activity exists.
        mLv.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Without an activity nothing can be built, so no view is returned.
        if (getActivity() == null) {
            return null;
        }

        MolodezhkaApplication app = (MolodezhkaApplication) getActivity().getApplication();
        ImageLoader imgLoader = MolodezhkaApplication.getImgLoader();
        imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);

        // The inherited activity field is set here and used by onStart and onStop, which run after
        // onCreateView.
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.news_title);

        View prefloaderView = inflater.inflate(R.layout.feed_fragment, container, false);
        preloader = new Preloader(activity, prefloaderView, this);

        // A missing or empty entry list shows the loading state, while entries kept from an
        // earlier view show content at once.
        if (mEntries == null || mEntries.size() == 0) {
            preloader.loadStarted();
        } else {
            preloader.loadFinished();
        }

        setHasOptionsMenu(true);

        return preloader.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so the activity notifies this fragment only while it
        // is started.
        activity.addPreloaderListener(this);

        Tracker tracker = GoogleAnalytics.getInstance(activity)
                .newTracker(getResources().getString(R.string.google_analytics_id));
        tracker.setScreenName("News");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Only stores a runnable on the shared advert helper; when something runs it, the advert
        // is placed into the activity's fragment layout.
        MolodezhkaApplication.adv.r = new Runnable(){
            @Override
            public void run(){
                MolodezhkaApplication.adv.advByRelativeLayout((RelativeLayout)activity.findViewById(R.id.relativeLayoutFragment));
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i counts from the top of the reversed list, so the entry is at size-i-1: with
        // 10 entries, tapping the first row opens entry 9, the latest after sorting.
        Fragment newContent = new OneNewsFragment(i,mEntries.get(mEntries.size()-i-1));
        if (newContent != null) switchFragment(newContent);
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // A parsing failure is logged and leaves res null, which falls into the error
                // branch below.
                NewsHelper.Response res = null;
                try {
                    res = NewsHelper.getResponse(response);
                } catch (Throwable e) {
                    Log.e("TAG", "Парсинг NewsFragment " + e.getMessage());
                }

                if (res != null && res.response != null && res.response.size() > 0) {
                    // A NewsPost instance serves as the comparator, putting posts in ascending
                    // date order so the adapter's reversed reading shows the newest first.
                    Collections.sort(res.response, new NewsHelper.NewsPost());
                    // The feed replaces the list, so the answer to an earlier request is not
                    // added twice.
                    mEntries.clear();
                    for (NewsHelper.NewsPost np : res.response) {
                        mEntries.add(np);
                        preloader.loadFinished();
                    }

                    mAdapter.notifyDataSetChanged();
                    // After a successful load no further page requests go out until a reload.
                    more = false;
                    if (mEntries.size() == 0)
                        preloader.showError();
                } else {
                    //Error
                    showBadJsonDialog();
                    // An empty feed, an unparsable body and an error object from the server all
                    // end here.
                    preloader.showError();
                }
            }
        };
    }

    @Override
    public Response.ErrorListener reqErrorListener() {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show a dialog and put the preloader into its error
                // state, from which the user can trigger onPressed.
                showErrorDialog();
                preloader.showError();
            }

        };
    }

    @Override
    public void onLoadPage() {
        // The flag is cleared at once, so repeated page requests while one is in flight do not
        // start parallel fetches.
        if (more) {
            NewsHelper.getNews(reqSuccessListener(), reqErrorListener());
            more = false;
        }
    }

    @Override
    public void onPressed() {
        // Reload empties the entries and re-arms the flag before fetching, so the whole feed is
        // fetched again.
        mEntries.clear();
        more = true;
        preloader.loadStarted();
        onLoadPage();
    }
}
