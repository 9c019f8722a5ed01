/*
 * Fills each row of the hero list with a hero post: it inflates the row layout when no recycled
 * view is given and caches the row's child views in a ViewHolder kept under a view tag. It sets
 * the name and short description, loads the preview image, and builds pressed and normal colours
 * and arrow images from themed values read through MolodezhkaApplication.imgLoader. A themed value
 * of 0 or null falls back to a resource colour or drawable. A touch listener copies the row's
 * pressed state onto its child views, and the Factory lets the generic list fragment build this
 * adapter.
 */
package sts.molodezhka.fragments.heroes;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.List;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewAdapter;
import sts.molodezhka.listview.NetworkListViewAdapterFactory;

public class HeroesAdapter extends NetworkListViewAdapter<HeroesHelper.HeroesPost> {
    /**
     * HeroesFragment passes an instance to its base constructor, which creates the adapter through
     * create with the list of posts.
     */
    public static class Factory implements NetworkListViewAdapterFactory<HeroesHelper.HeroesPost, HeroesAdapter>
    {
        @Override
        public HeroesAdapter create(Context context, int textViewResourceId, List<HeroesHelper.HeroesPost> feedPosts, ImageLoader for_avatars) {
            return new HeroesAdapter(context, textViewResourceId, feedPosts, for_avatars);
        }
    }

    /**
     * Holds the five child views of one row so getView can skip a findViewById lookup for each of
     * them on every bind.
     */
    private class ViewHolder
    {
        RelativeLayout root;
        FrameImageView preview;
        TextView title;
        TextView content;
        ImageView arrow;

        public ViewHolder(View v) {
            this.root = (RelativeLayout) v.findViewById(R.id.rootLayout);
            this.preview = (FrameImageView) v.findViewById(R.id.imagePreview);
            this.title = (TextView) v.findViewById(R.id.textView2);
            this.content = (TextView) v.findViewById(R.id.textView);
            this.arrow = (ImageView) v.findViewById(R.id.imageView);
            // This sets the view's plain tag, while getView reads and stores the holder under the
            // R.id.id_holder key, so a row carries the holder under both.
            v.setTag(this);
        }

    }

    public HashMap<Integer, String> mFilenamesMap = new HashMap<Integer, String>();
    Context context;

    public HeroesAdapter(Context context, int textViewResourceId, List<HeroesHelper.HeroesPost> objects, ImageLoader

            imageLoader) {
        super(context, textViewResourceId, objects, imageLoader);
        this.context =  context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row from the ListView keeps its layout and holder, so only a new row is
        // inflated.
        View v = convertView;

        // inflate new view if necessary
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.feed_listitem, null);
        }


        // A first bind finds no holder under the key, creates one and stores it, and later binds
        // of the same view reuse it.
        ViewHolder holder = (ViewHolder) v.getTag(R.id.id_holder);
        if(holder==null) {
            holder = new ViewHolder(v);
            v.setTag(R.id.id_holder, holder);
        }

        final HeroesHelper.HeroesPost curEntry = getItem(position);

        holder.title.setText(curEntry.name);

        // цвета шрифта верхней надписи
        int feedTitleTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorNameText);
        int feedTitleTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorNameTextActive);

        TextView tv = holder.title;
        // ColorStateList takes the first state set that matches, and the empty set matches
        // anything, so it must come last; a pressed row gets colors[0] and a focused or idle row
        // gets the normal colour.
        int[][] states = new int[][] {
                {android.R.attr.state_pressed}, // pressed
                {android.R.attr.state_focused}, // focused
                {}
        };
        // A themed colour of 0 counts as not configured, so the resource colour is used instead;
        // for example a missing active colour gives feed_title_text_color_pressed while pressed.
        int[] colors = new int[] {
                feedTitleTextColorActive == 0 ?
                        getContext().getResources().getColor(R.color.feed_title_text_color_pressed) : feedTitleTextColorActive,
                feedTitleTextColor == 0 ?
                        getContext().getResources().getColor(R.color.feed_title_text_color) : feedTitleTextColor,
                feedTitleTextColor == 0 ?
                        getContext().getResources().getColor(R.color.feed_title_text_color) : feedTitleTextColor
        };
        tv.setTextColor(new ColorStateList(states, colors));
        holder.content.setText(curEntry.short_description);

        // цвета шрифта нижней надписи
        int feedCommentTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorDescriptionText);
        int feedCommentTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorDescriptionTextActive);

        tv = holder.content;
        states = new int[][] {
                {android.R.attr.state_pressed}, // pressed
                {android.R.attr.state_focused}, // focused
                {}
        };
        // Same rule as the title: the first entry is used while pressed, the other two while
        // focused or idle, each falling back to a resource colour when the themed value is 0.
        colors = new int[] {
                feedCommentTextColorActive == 0 ?
                        getContext().getResources().getColor(R.color.feed_comment_text_color_pressed) : feedCommentTextColorActive,
                feedCommentTextColor == 0 ?
                        getContext().getResources().getColor(R.color.feed_comment_text_color) : feedCommentTextColor,
                feedCommentTextColor == 0 ?
                        getContext().getResources().getColor(R.color.feed_comment_text_color) : feedCommentTextColor
        };
        tv.setTextColor(new ColorStateList(states, colors));

        // The preview uses the shared MolodezhkaVolley image loader rather than the one passed to
        // the constructor.
        holder.preview.setImageUrl(curEntry.preview_img, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());



        // Установление картинок для списка
        Drawable rightArrowDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrow);
        Drawable rightArrowActiveDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrowActive);

        // The pressed state is added before the empty default because a StateListDrawable picks
        // the first match, and the empty state would otherwise win every time.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, rightArrowActiveDrawable == null ?
                context.getResources().getDrawable(R.drawable.feed_arrow_right_pressed) : rightArrowActiveDrawable);

        drawable.addState(new int[] {}, rightArrowDrawable == null ?
                context.getResources().getDrawable(R.drawable.feed_arrow_right_normal) : rightArrowDrawable);

        holder.arrow.setImageDrawable(drawable);

        // установление цвета окантовки
        try {
            // Any Throwable from reading or applying the border colours is logged, and the row is
            // still returned with the frame's previous colours.
            String normalColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorder);
            String pressedColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorderActive);

            holder.preview.setColorFrames(normalColor, pressedColor);
        }catch(Throwable t){
            Log.e("TAG", "Exception set color list border: " + t.getMessage());
        }
        // The listener returns false so the touch still reaches the list and item clicks keep
        // working. ACTION_DOWN and ACTION_MOVE press all five child views, and any other action,
        // such as up or cancel, releases them.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A new holder is built from the touched view on every event, which repeats the
                // view lookups and resets the view's plain tag.
                ViewHolder holder = new ViewHolder(v);

                if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    holder.preview.setPressed(true);
                    holder.arrow.setPressed(true);
                    holder.root.setPressed(true);
                    holder.title.setPressed(true);
                    holder.content.setPressed(true);
                }else{
                    holder.preview.setPressed(false);
                    holder.arrow.setPressed(false);
                    holder.root.setPressed(false);
                    holder.title.setPressed(false);
                    holder.content.setPressed(false);
                }
                return false;
            }
        });
        return v;
    }

}
