/*
 * Shows the materials list as a photo gallery screen. One GET fetches all posts, which are added
 * to the shared entries behind the adapter; tapping a post opens ImageDetailActivity with that
 * post's image URLs. The more flag lets onLoadPage send the request only once, until a retry from
 * the preloader resets it through onPressed. The Preloader wraps the inflated layout and switches
 * between its loading, finished and error states as the request starts, succeeds or fails. onStart
 * registers the preloader listener, which onStop removes, and also sends an analytics screen view
 * and sets the ad runnable.
 */
package sts.molodezhka.fragments.materials;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.ArrayList;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.fragments.ImageDetailActivity;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewFragment;

public class MaterialsFragment extends NetworkListViewFragment<MaterialsAdapter,
            MaterialsHelper.MaterialsPost, MainActivity> implements
        NetworkListViewFragment.OnLoadPageListener,
        AdapterView.OnItemClickListener,
        Preloader.OnReloadPressed {

    /**
     * True until a request is sent; onLoadPage clears it so repeated page-load callbacks do not
     * fetch again, and onPressed sets it back.
     */
    boolean more = true;
    Preloader preloader = null;

    /**
     * Registering itself as page-load listener routes the base fragment's page requests to
     * onLoadPage.
     */
    public MaterialsFragment(int page){
        super(page, new MaterialsAdapter.Factory());

        setPageLoadListener(this);
    }

    public MaterialsFragment(){
        this(1);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mLv.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        activity.addPreloaderListener(this);
        Tracker tracker=GoogleAnalytics.getInstance(activity).newTracker(getResources().getString(R.string.google_analytics_id));
        tracker.setScreenName("Photo gallery");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The layout is looked up when the runnable runs, not now, and each onStart replaces
        // whatever runnable the shared adv object held.
        MolodezhkaApplication.adv.r = new Runnable() {
            @Override
            public void run() {
                MolodezhkaApplication.adv.advByRelativeLayout((RelativeLayout) activity.findViewById(R.id.relativeLayoutFragment));
            }
        };
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.removePreloaderListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With no activity attached, nothing is inflated and null is returned.
        if (getActivity() == null) return null;

        MolodezhkaApplication app = ((MolodezhkaApplication) getActivity().getApplication());
        ImageLoader imgLoader =  MolodezhkaApplication.getImgLoader();
        imgLoader.getDrawableByKey(Utils.JsonTag.MenuIco);

        activity = (MainActivity)getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.photo_title);
        // Inflate the layout for this fragment
        preloader = new Preloader(activity,
                inflater.inflate(R.layout.feed_fragment, container, false),
                this);

        // Entries that are already loaded are shown at once; otherwise the loading state stays
        // until a response arrives.
        if (mEntries == null || mEntries.size() == 0 ){
            preloader.loadStarted();

        }else{
            preloader.loadFinished();
        }

        setHasOptionsMenu(true);

        return preloader.getView();
    }

    @Override
    @TargetApi( 16 )
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The img of every item in the tapped post is collected in order and sent with the post's
        // title; position indexes mEntries directly.
        Intent mainIntent = new Intent(activity, ImageDetailActivity.class);

        ArrayList<String> urls = new ArrayList<>();
        for (MaterialsHelper.OneMaterial material : mEntries.get(position).items ){
            urls.add(material.img);
        }

        mainIntent.putStringArrayListExtra("images_urls", urls);
        mainIntent.putExtra("images_urls_title", mEntries.get(position).title );

        // On Jelly Bean and later, the detail screen scales up from the tapped row's preview,
        // starting at its corner (0, 0) and using its current width and height; older versions
        // start it without the animation.
        if ( sts.molodezhka.util.Utils.hasJellyBean() ){
            ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view.findViewById(R.id.imagePreview), 0, 0, view.findViewById(R.id.imagePreview).getWidth(), view.findViewById(R.id.imagePreview).getHeight() );
            getActivity().startActivity(mainIntent, options.toBundle());
        }else{
            activity.startActivity(mainIntent);
        }
    }

    /**
     * A parse Throwable, including one from an empty body, is logged and leaves r null. A
     * non-empty post list is appended and the adapter is notified; a null result, an error object
     * or an empty list shows the bad-JSON dialog and the preloader's error state.
     */
    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {
                MaterialsHelper.Response r = null;
                try{
                    r = MaterialsHelper.getResponse(string);
                }catch( Throwable throwable ){
                    Log.e("TAG","Парсинг MaterialsFragment "+throwable.getMessage());
                }

                if (r != null && r.response != null && r.response.size() > 0){
                    for(MaterialsHelper.MaterialsPost p : r.response){
                        mEntries.add(p);
                        preloader.loadFinished();
                    }

                    mAdapter.notifyDataSetChanged();
                    // All posts come in one response, so after a success no further request is
                    // sent.
                    more = false;
                    if (mEntries.size() == 0){
                        preloader.showError();
                    }
                }else{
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
    public void onLoadPage() {
        if ( more ){
            MaterialsHelper.getMaterials(reqSuccessListener(), reqErrorListener());
            more = false;
        }
    }

    /**
     * Retrying clears the current entries, allows loading again and sends a new request; the
     * adapter is notified only when the new response arrives.
     */
    @Override
    public void onPressed() {
        mEntries.clear();
        more = true;
        preloader.loadStarted();
        onLoadPage();
    }

}
