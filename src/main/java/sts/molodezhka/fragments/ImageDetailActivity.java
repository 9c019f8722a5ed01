/*
 * Reads the URL list and title from the intent and shows the photos in a ViewPager on black, built
 * in code. The adapter makes a NetworkImageView for each page as the pager asks for it, loading it
 * through the Volley image loader, and removes that view when the pager drops the page.
 */
package sts.molodezhka.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;

import java.util.ArrayList;

import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;

/**
 * Full-screen viewer of a photo album: one page per URL of "images_urls", swiped sideways, with
 * "images_urls_title" as its title.
 */
public class ImageDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("images_urls");
        setTitle(getIntent().getStringExtra("images_urls_title"));

        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing extra yields an empty pager instead of a crash.
                return urls == null ? 0 : urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // match test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                NetworkImageView image = new NetworkImageView(ImageDetailActivity.this);
                // urls is non-null here, because getCount returns 0 when it is null and no page is
                // ever requested.
                image.setImageUrl(urls.get(position), MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Must undo the addView of instantiateItem, or dropped pages would stay in the
                // container.
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
