/*
 * Builds a vertical list of three tappable lines, each an icon and a label in a light typeface,
 * under a titled action bar; a tap creates a new destination fragment and hands it to
 * switchFragment.
 */
package ru.vellanix.apps.secondScreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.fragments.MainActivity;
import sts.molodezhka.fragments.heroes.HeroesFragment;
import sts.molodezhka.fragments.materials.MaterialsFragment;
import sts.molodezhka.fragments.news.NewsFragment;

/**
 * Phone "details" screen: the way to heroes, photos and news, which the tablet menu lists
 * directly. Each opens one level deeper, so Back returns here.
 */
public class NewAboutFragment extends SmartSherlockFragment<MainActivity> {

    public NewAboutFragment() {
        // Passes 1 to SmartSherlockFragment; the fragments opened from here are built with 2.
        super(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Without a host activity no view is made; the cast and action bar call below would
        // otherwise fail.
        if (getActivity() == null) {
            return null;
        }
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.details_title);

        // Inflated unattached, since the fragment framework attaches the returned view; the layout
        // root must be a LinearLayout for this cast.
        LinearLayout list = (LinearLayout) inflater.inflate(R.layout.new_about_fragment, container, false);
        // The order of these calls is the order of the lines on screen.
        addLine(inflater, list, R.drawable.heroes, R.string.heroes_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new HeroesFragment(2));
            }
        });
        addLine(inflater, list, R.drawable.photos, R.string.photo_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new MaterialsFragment(2));
            }
        });
        addLine(inflater, list, R.drawable.news, R.string.news_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchFragment(new NewsFragment(2));
            }
        });
        return list;
    }

    /**
     * Returns the line so the caller can set its click listener; it is inflated against list for
     * layout params, then added explicitly.
     */
    private View addLine(LayoutInflater inflater, LinearLayout list, int icon, int text) {
        View line = inflater.inflate(R.layout.sliding_menu_line, list, false);
        ((ImageView) line.findViewById(R.id.imageView)).setImageResource(icon);
        TextView name = (TextView) line.findViewById(R.id.textView);
        name.setText(text);
        name.setTypeface(MolodezhkaVolley.getHelveticaNeueLight());
        list.addView(line);
        return line;
    }
}
