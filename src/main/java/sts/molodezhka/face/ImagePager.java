/*
 * A horizontal image slider made of a ViewPager, whose adapter holds one inflated page per image
 * URL, and a row of dot indicators with one dot per page. setUrls is the entry point. It empties
 * the adapter and the dot row, adds a page and a dot for each URL, notifies the adapter, and then
 * replays page selection for the current item so the dots are recolored. Border and dot colors
 * come from the application's image loader, where 0 means no color was found and bundled resources
 * are used instead.
 */
package sts.molodezhka.face;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.helpers.loader.ImageLoader;
import sts.molodezhka.helpers.loader.Utils;

public class ImagePager extends RelativeLayout {
	
	ImageButton imageButton;
	LinearLayout container;
	int height = 0;
	ViewPager pager;
	ViewPager.OnPageChangeListener pageListener;
	ImagePagerAdapter pagerAdapter;
	
	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
    }
	
	public ImagePager(Context context) {
        super(context);
        init(context);
    }

	/**
	 * Init initializes the slider body and add logic for switcher pictures.
	 */
	public void init(final Context context) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added, so the layout's root becomes a child of this
		// RelativeLayout.
		View inlateView = inflater.inflate(R.layout.image_pager, null);
		addView(inlateView);

		container = (LinearLayout) inlateView.findViewById(R.id.stateContainer);
		imageButton = (ImageButton) inlateView.findViewById(R.id.imageButtonIndicator);

		pager = (ViewPager) inlateView.findViewById(R.id.pager);

		pagerAdapter = new ImagePagerAdapter(context);
		pager.setAdapter(pagerAdapter);
		// Values are in pixels: at least 350 tall, with 20 between pages.
		pager.setMinimumHeight(350);
		pager.setPageMargin(20);

		pageListener = new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int postion) {
		
				setSelectedIndicator(postion);

				// Pages after the first are registered as ignored views of the host's sliding
				// menu. The cast requires the context to be a BaseSlidingFragmentActivity, and the
				// step is skipped in edit mode (the layout preview).
				if(postion > 0 && !isInEditMode()) {
					((BaseSlidingFragmentActivity)context).getSlidingMenu().addIgnoredView(pagerAdapter.getView(postion));
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			
			@Override
			public void onPageScrollStateChanged(int state) {}
		};
		pager.setOnPageChangeListener(pageListener);
		pagerAdapter.notifyDataSetChanged();
	}
	
	private void setSelectedIndicator(int pos) {
		
		// Recolors every dot: the one at pos gets the current style and all others get the normal
		// style.
		for (int i =0; i < container.getChildCount(); i++) {
			
			ImageButton imageButton = (ImageButton) ( (LinearLayout) container.getChildAt(i) ).findViewById(R.id.imageButtonIndicator);

            ImageLoader imgLoader = MolodezhkaApplication.imgLoader;
            int colorImageIndicator =  imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorSliderMarker);
            int colorImageIndicatorActive =  imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorSliderMarkerActive);

			if (i != pos)  {

                // set indicator normal
                if (colorImageIndicator == 0)
                    imageButton.setImageResource(R.drawable.image_pager_indicator_normal);
                else {
                    // With a non-zero color the resource is tinted. mutate() gives this dot its
                    // own drawable state, so setColor does not carry over to other views using the
                    // same resource. The cast assumes the indicator drawable is a GradientDrawable
                    // shape.
                    imageButton.setImageResource(R.drawable.image_pager_indicator_normal);
                    GradientDrawable sd = (GradientDrawable) imageButton.getDrawable().mutate();
                    sd.setColor(colorImageIndicator);
                    sd.invalidateSelf();
                }
			}
			else {
                // set indicator current
                if (colorImageIndicatorActive == 0)
                    imageButton.setImageResource(R.drawable.image_pager_indicator_current);
                else {
                    // Same tinting for the current dot, using the active color.
                    imageButton.setImageResource(R.drawable.image_pager_indicator_current);
                    GradientDrawable sd = (GradientDrawable) imageButton.getDrawable().mutate();
                    sd.setColor(colorImageIndicatorActive);
                    sd.invalidateSelf();
                }
			}
		}
	}
	
	public int size() {
		// Number of pages, counted by the indicator dots, which setUrls keeps at one per page.
		return container.getChildCount();
	}
	
	public void setUrls(ArrayList<String> urls) {
        Log.d("TIME_AFTER", "setUrls");
		// removeAll detaches and reattaches the adapter around replacing its lists, so the pager
		// drops its old pages.
		pagerAdapter.removeAll(pager);
		container.removeAllViews();
		for(String url : urls) {
			addUrl(url);
		}
		
		pagerAdapter.notifyDataSetChanged();
		
		// Replays onPageSelected for the pager's current item so the new dots get their colors.
		update();
	}
	
	private int addUrl(String url) {
		int  pos  = pagerAdapter.addUrl(url);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View inlateView = inflater.inflate(R.layout.image_pager_indicator, null);
		container.addView(inlateView);
		
		// A single image, or none, hides the dot row; from two images on it is shown.
		if(container.getChildCount() <= 1) {
			container.setVisibility(View.GONE);
		} else {
			container.setVisibility(View.VISIBLE);
		}
			
		return pos;
	}
	
	private void update() {
		pageListener.onPageSelected(pager.getCurrentItem());
	}
	
	public class ImagePagerAdapter extends PagerAdapter {

		private ArrayList<View> views = new ArrayList<View>(); 
		private ArrayList<String> urls = new ArrayList<String>();

		private Context context;
		
		
		public ImagePagerAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getItemPosition(Object object) {
			// Views no longer in the list report POSITION_NONE, so notifyDataSetChanged makes the
			// pager drop them; the others keep their list index.
			int index = views.indexOf(object);
	        if(index == -1)
	            index = POSITION_NONE;
	        return index;
		}
		
		@Override
		public Object instantiateItem(ViewGroup collection, int position) {
			// Pages are built ahead of time in addUrl. Here the border colors are reapplied, the
			// URL at the same index starts loading through the Volley image loader, and the view
			// is attached.
			View v = views.get(position);

			FrameImageView imageView = (FrameImageView) v.findViewById(R.id.imagePreview);

            ImageLoader imgLoader = MolodezhkaApplication.imgLoader;
            int color =  imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorder);
            int colorActive =  imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorderActive);
            // A 0 from the loader means no configured color; frame_color_5 and frame_color_6 are
            // the defaults for the normal and pressed borders.
            if (color == 0)
                color = getResources().getColor(R.color.frame_color_5);
            if (colorActive == 0)
                colorActive = getResources().getColor(R.color.frame_color_6);

            imageView.setColorFrames(color,colorActive);
            imageView.setImageUrl(urls.get(position), MolodezhkaVolley.getInstance(context).getImageLoader());
			
			collection.addView(v);

			return v;
		}

		@Override
		public void destroyItem(ViewGroup collection, int position, Object object) {
			// Only detaches the page from the pager; the view stays in views and is reattached by
			// instantiateItem later.
			collection.removeView(views.get(position));
		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==((View)object);
		}
		
		public int addUrl(String url) {
			urls.add(url);

			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View inlateView = inflater.inflate(R.layout.imageview_pager_item, null);

            // Color setup sits inside a catch-all: if it fails, the error is logged and the page
            // is still added.
            try {

                FrameImageView imageView = (FrameImageView) inlateView.findViewById(R.id.imagePreview);

                ImageLoader imgLoader = MolodezhkaApplication.imgLoader;
                int color = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorder);
                int colorActive = imgLoader.getColorIntByKey(Utils.JsonTag.DetailsColorPhotoBorderActive);

                if (color == 0)
                    color = getResources().getColor(R.color.frame_color_5);
                if (colorActive == 0)
                    colorActive = getResources().getColor(R.color.frame_color_6);
                imageView.setColorFrames(color,colorActive);

            } catch (Throwable e) {
                Log.e("TAG", "Exception set tag DetailsColorPhotoBorder:" + e.getMessage());
            }

			// Returns the new page's index, which is the last position in the list.
			return addView(inlateView);
		}
		
		public int addView(View v) {
			return addView(v, views.size());
		}

		public int addView(View v, int position) {
			// Only views changes here; addUrl adds the matching URL first, which keeps urls and
			// views aligned by index.
			views.add(position, v);
			return position;
		}
		
		public int removeView(ViewPager pager, View v) {
			return removeView(pager, views.indexOf(v));
		}

		public int removeView(ViewPager pager, int position) {
			// The adapter is unset and set again around the removal so the pager rebuilds its
			// pages from the shortened list instead of keeping views for the old positions.
			pager.setAdapter(null);
			views.remove(position);
			pager.setAdapter(this);
			
			return position;
		}
		
		public void removeAll(ViewPager pager) {
			pager.setAdapter(null);
			// Fresh lists replace the old ones, so the pager has zero pages when the adapter is
			// reattached.
			views =  new ArrayList<View>();
			urls = new ArrayList<String>();

			pager.setAdapter(this);
		}
		
		public View getView(int pos) {
			return views.get(pos);
		}

	}
	
}
