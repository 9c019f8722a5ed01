/*
 * Shows the details of one hero: name, actor, description and an image pager, coloured from themed
 * values with resource fallbacks. When opened from the list, it receives the post and fills the
 * view in onActivityCreated. After recreation only the saved position survives, so it fetches the
 * whole hero list again and takes the post at that index before filling the view. The preloader's
 * reload button repeats that fetch.
 */
package sts.molodezhka.fragments.heroes;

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
import sts.molodezhka.face.ImagePager;
import sts.molodezhka.face.Preloader;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.util.Analytics;

public class OneHeroFragment extends SmartSherlockFragment<MainActivity> implements Preloader.OnReloadPressed {

	/**
	 * Index of this hero in the server's list, and the only state kept in the saved bundle; post
	 * is not saved.
	 */
	int position;
	HeroesHelper.HeroesPost post;
    private static final String IMAGE_CACHE_DIR = "images";

	public OneHeroFragment() {
        // Used when the system recreates the fragment; post stays null until a fetch supplies it.
        super(2);
	}

	public OneHeroFragment(int position, HeroesHelper.HeroesPost post) {
        super(2);
		this.position= position;
		this.post = post;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

	/**
	 * Runs only once post is set: from onActivityCreated with the post given by the list, or from
	 * the success listener after picking the post by index.
	 */
	void initView() {
        activity.getSupportActionBar().setTitle(post != null ? post.name : "");

        iPhoneActionBar();

        // Описание героя, текстовый заголовок
		TextView name=(TextView)activity.findViewById(R.id.textViewTitle);
		name.setText(post.name);
        MolodezhkaApplication app = ((MolodezhkaApplication)getActivity().getApplication());
        ImageLoader imgLoader = MolodezhkaApplication.getImgLoader();
        int feedTitleTextColor = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorNameText);
        // A themed colour of 0 means none is configured, so the resource colour is used; actor and
        // description follow the same rule.
        name.setTextColor(feedTitleTextColor == 0 ? getResources().getColor(R.color.detail_title_text_color) : feedTitleTextColor);

        // дополнительная информация, актёры
        TextView actor = (TextView) activity.findViewById(R.id.textViewActor);
        // The actor's name is appended to the text the view already holds, such as a label from
        // the layout.
        actor.setText(actor.getText() + post.actor);

        int feedDescriptionTextColor = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorAdditional);
        actor.setTextColor(feedDescriptionTextColor == 0 ? getResources().getColor(R.color.detail_other_text_color) : feedDescriptionTextColor);

        // большое описание героя
        TextView content = (TextView) activity.findViewById(R.id.textViewContent);
		content.setText(post.description);

        int feedCommentTextColor = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorDescriptionText);
        content.setTextColor(feedCommentTextColor == 0 ? getResources().getColor(R.color.detail_comment_text_color) : feedCommentTextColor);

        // Слайдер с картинками
        ImagePager imagePager = (ImagePager) activity.findViewById(R.id.image_pager);
        // A null or empty image list hides the pager instead of showing an empty slider.
        if(post.images != null && post.images.size() > 0) {
            imagePager.setUrls(post.images);
        } else {
            imagePager.setVisibility(View.GONE);
        }
        // Registering the pager with the sliding menu's ignored views keeps the menu from taking
        // swipes meant for the images.
        activity.getSlidingMenu().addIgnoredView(imagePager);

        brandThisScreen();
        // The preloader leaves its loading state only after every view has been filled.
        preloader.loadFinished();
    }


    private Response.Listener<String> reqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A screen left before the answer came has no activity to show it in.
                if (getActivity() == null) return;
                HeroesHelper.Response responseParsed = null;
                try {
                    responseParsed = HeroesHelper.getResponse(response);
                } catch (Throwable e) {
                    Log.e("TAG", "Парсинг OneHeroFragment" + e.getMessage());
                }
                if (responseParsed != null && responseParsed.response != null && responseParsed.response.size() > position) {
                    // Picks the hero by its saved index. A list that now has fewer than position +
                    // 1 entries takes the error branch.
                    post = responseParsed.response.get(position);
                    initView();
                } else {
                    showBadJsonDialog();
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
                showErrorDialog();
                preloader.showError();
            }
        };
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // A saved bundle means the post was lost with the old instance, so the list is fetched
        // again and the post is chosen by the restored position.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
            HeroesHelper.getHeroes(reqSuccessListener(), reqErrorListener());
        } else {
            initView();
        }
	}

    Preloader preloader = null;

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
		 	super.onCreateView(inflater, container, savedInstanceState);

            if (getActivity() == null) {
                return null;
            }
            activity = (MainActivity) getSherlockActivity();
            activity.getSupportActionBar().setTitle( post!=null?post.name:"");
            activity.getSupportActionBar().setDisplayShowHomeEnabled(false);

            preloader = new Preloader(activity, inflater.inflate(R.layout.hero_fragment, container, false), this);
            // Without a post the screen shows the loading state until initView calls loadFinished.
            if(post == null) {
                preloader.loadStarted();
            } else {
                preloader.loadFinished();
            }

            setHasOptionsMenu(true);
            return preloader.getView();
	    }
	
	@Override
	public void onStart()
	{
		super.onStart();
        // Registers for the preloader's reload button, and onStop removes the listener again.
        activity.addPreloaderListener(this);
        Analytics.onStart(activity, "Heroes inside");
    }
	
	@Override
	public void onStop() {
		super.onStop();
        activity.removePreloaderListener(this);
        Analytics.onStop(activity);
    }

    @Override
    public void onPressed() {
        // Reload fetches the full list again and takes the post at the same position.
        preloader.loadStarted();
        HeroesHelper.getHeroes(reqSuccessListener(), reqErrorListener());
    }
}
