/*
 * Shows the list of heroes and opens a detail screen for the row the user taps. onLoadPage sends
 * one request through HeroesHelper.getHeroes, guarded by the more flag, and the success listener
 * parses the answer, appends the posts to mEntries and refreshes the adapter. A Preloader wraps
 * the feed layout and shows the loading, done or error state, and its reload button calls
 * onPressed, which clears the entries and asks again. onStart registers the reload listener, sends
 * an analytics screen view and sets the ad runnable, and onStop removes the listener.
 */
package sts.molodezhka.fragments.heroes;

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

public class HeroesFragment extends NetworkListViewFragment<HeroesAdapter, HeroesHelper.HeroesPost, MainActivity> implements
        NetworkListViewFragment.OnLoadPageListener,
        AdapterView.OnItemClickListener, Preloader.OnReloadPressed{

    /**
     * The fragment registers itself as the page-load listener, so the base class calls onLoadPage
     * when it needs data.
     */
    public HeroesFragment( int stackPos) {
        super(stackPos, new HeroesAdapter.Factory());
        setPageLoadListener(this);
    }

    public HeroesFragment() {
        // The no-argument constructor uses stack position 1.
        this(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Taps on rows are handled by onItemClick below.
        mLv.setOnItemClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        activity.addPreloaderListener(this);

        // Get tracker.
        Tracker t = GoogleAnalytics.getInstance(activity).newTracker(getResources().getString(R.string.google_analytics_id));
        // Set screen name.
        t.setScreenName("Heroes");
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        // Each onStart replaces the shared ad runnable with one that places an ad in
        // relativeLayoutFragment of this activity.
        MolodezhkaApplication.adv.r = new Runnable() {
            public void run() {
                MolodezhkaApplication.adv.advByRelativeLayout(
                        (RelativeLayout) activity.findViewById(R.id.relativeLayoutFragment));
            }
        };
    }


    @Override
    public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
    }

    Preloader preloader = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no attached activity, no view is built and null is returned.
        if(getActivity() == null)
            return null;
        MolodezhkaApplication app = ((MolodezhkaApplication)getActivity().getApplication());
        ImageLoader imgLoader = MolodezhkaApplication.getImgLoader();
        imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);

        // activity is set here, before onStart uses it for listeners and analytics.
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.heroes_title);

        preloader = new Preloader(activity, inflater.inflate(R.layout.feed_fragment, container, false), this);
        // A new fragment with no entries starts in the loading state, while one that already holds
        // entries goes straight to finished.
        if(mEntries == null || mEntries.size() == 0) {
            preloader.loadStarted();
        } else {
            preloader.loadFinished();
        }

        setHasOptionsMenu(true);

        return preloader.getView();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v,
                            int position, long id) {
        // The row position indexes mEntries directly and is passed on, so OneHeroFragment can pick
        // the same hero from a new list after recreation.
        Fragment newContent = new OneHeroFragment(position, mEntries.get(position));

        if (newContent != null) {
            switchFragment(newContent);
        }
    }

    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // A parse failure is logged and leaves this null, which takes the same path as an
                // empty list: the bad-JSON dialog and the preloader error state.
                HeroesHelper.Response responseParsed=null;
                try {
                    responseParsed = HeroesHelper.getResponse(response);
                } catch (Throwable ex) {
                    Log.e("TAG", "Парсинг HeroesFragment " + ex.getMessage());
                }
                if (responseParsed==null || responseParsed.response==null || responseParsed.response.size()<=0){
                    showBadJsonDialog();
                    preloader.showError();
                    return;
                }

                // Posts are appended in server order after any that mEntries already holds.
                for (HeroesHelper.HeroesPost e : responseParsed.response) {
                    mEntries.add(e);
                    preloader.loadFinished();
                }
                mAdapter.notifyDataSetChanged();
                // This blocks further requests from onLoadPage, and only onPressed sets the flag
                // again.
                more = false;
                if(mEntries.size()== 0) {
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
                // A network failure shows the error dialog and leaves the preloader in its error
                // state, from which reload calls onPressed.
                showErrorDialog();
                preloader.showError();
            }
        };
    }

    /**
     * Starts true so the first onLoadPage sends exactly one request, and is cleared as soon as a
     * request is sent so repeated page loads do not duplicate it.
     */
    boolean more = true;

    @Override
    public void onLoadPage() {
        if (more) {
            HeroesHelper.getHeroes(reqSuccessListener(), reqErrorListener());
            more=false;
        }
    }

    @Override
    public void onPressed() {
        // The entries are cleared first so the new answer does not append to the old posts. The
        // adapter only hears of the change when the success listener calls notifyDataSetChanged.
        mEntries.clear();
        more=true;
        preloader.loadStarted();
        onLoadPage();
    }
}
