/*
 * Turns each news post into a list row, reading posts from the end of the backing list so the last
 * entry shows at the top (with 5 posts, position 0 shows item 4). Each bind fills the title and
 * short description and builds pressed/focused colour lists and an arrow state drawable from keys
 * on the application's shared image loader. When a lookup returns 0 or null, it falls back to app
 * resources. It shows a framed preview only when the post has an image URL. The nested Factory
 * lets the generic list fragment create this adapter, and a touch listener on each row presses all
 * of its child views together.
 */
package sts.molodezhka.fragments.news;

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

import java.util.List;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewAdapter;
import sts.molodezhka.listview.NetworkListViewAdapterFactory;

public class NewsAdapter extends NetworkListViewAdapter<NewsHelper.NewsPost> {
    /**
     * Kept for loading the fallback arrow drawables; the other resource lookups go through
     * getContext().
     */
    private Context context;

    /**
     * Caches the child views of one feed_listitem row so recycled rows skip repeated findViewById
     * calls.
     */
    private class ViewHolder {
        RelativeLayout root;
        FrameImageView preview;
        TextView title;
        TextView content;
        ImageView arrow;

        public ViewHolder(View v) {
            root = (RelativeLayout) v.findViewById(R.id.rootLayout);
            preview = (FrameImageView) v.findViewById(R.id.imagePreview);
            title = (TextView) v.findViewById(R.id.textView2);
            content = (TextView) v.findViewById(R.id.textView);
            arrow = (ImageView) v.findViewById(R.id.imageView);
            // Also stores the holder as the view's plain tag, but getView reads only the keyed tag
            // R.id.id_holder, which it sets itself after construction.
            v.setTag(this);
        }
    }

    /**
     * Builds the adapter with the same arguments as the constructor; NewsFragment hands an
     * instance to its superclass so the generic list code can create it.
     */
    public static class Factory implements NetworkListViewAdapterFactory<NewsHelper.NewsPost, NewsAdapter> {
        @Override
        public NewsAdapter create(Context context, int textViewResourceId, List<NewsHelper.NewsPost> objects, ImageLoader imgLoader) {
            return new NewsAdapter(context, textViewResourceId, objects, imgLoader);
        }
    }

    public NewsAdapter(Context context, int textViewResourceId, List<NewsHelper.NewsPost> objects, ImageLoader imgLoader) {
        super(context, textViewResourceId, objects, imgLoader);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; otherwise it inflates a fresh row
        // without a parent.
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.feed_listitem, null);
        }

        // A holder is made once per inflated row and then found again through the keyed tag on
        // later binds.
        ViewHolder holder = (ViewHolder) v.getTag(R.id.id_holder);
        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(R.id.id_holder,holder);
        }

        // Items are shown in reverse order
        NewsHelper.NewsPost current = getItem(getCount() - position - 1);

        holder.title.setText(current.title);

        // Colour keys resolve through the application-wide loader; a result of 0 is taken as not
        // configured, and the resource colour is used instead.
        int feedTitleTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorNameText);
        int feedTitleTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorNameTextActive);
        // The first matching state set wins, so pressed beats focused, and the empty set last acts
        // as the default; focused and default share the normal colour.
        ColorStateList csl = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}}, new int[]{
                feedTitleTextColorActive!=0?feedTitleTextColorActive:getContext().getResources().getColor(R.color.feed_title_text_color_pressed),
                feedTitleTextColor!=0?feedTitleTextColor:getContext().getResources().getColor(R.color.feed_title_text_color),
                feedTitleTextColor!=0?feedTitleTextColor:getContext().getResources().getColor(R.color.feed_title_text_color)
        });
        holder.title.setTextColor(csl);

        holder.content.setText(current.short_description);

        // Same scheme as the title, using the description keys and the comment colour resources.
        int feedCommentTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorDescriptionText);
        int feedCommentTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(Utils.JsonTag.ListColorDescriptionTextActive);
        ColorStateList cslc = new ColorStateList(new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_focused},
                new int[]{}}, new int[]{
                feedCommentTextColorActive != 0 ? feedCommentTextColorActive : getContext().getResources().getColor(R.color.feed_comment_text_color_pressed),
                feedCommentTextColor != 0 ? feedCommentTextColor : getContext().getResources().getColor(R.color.feed_comment_text_color),
                feedCommentTextColor != 0 ? feedCommentTextColor : getContext().getResources().getColor(R.color.feed_comment_text_color)
        });
        holder.content.setTextColor(cslc);

        Drawable rightArrowDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrow);
        Drawable rightArrowActiveDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrowActive);

        // Only pressed and default states are defined; the row's touch listener sets the arrow
        // pressed so it switches along with the text colours.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, (rightArrowActiveDrawable!=null)?rightArrowActiveDrawable:context.getResources().getDrawable(R.drawable.feed_arrow_right_pressed));
        states.addState(new int[]{}, (rightArrowDrawable!=null)?rightArrowDrawable:context.getResources().getDrawable(R.drawable.feed_arrow_right_normal));
        holder.arrow.setImageDrawable(states);

        // Border colours arrive as strings and go to the frame view as they are; any failure in
        // the lookup or in setColorFrames is only logged, and the row is still bound.
        try {
            String normalColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorder);
            String pressedColor = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorderActive);
            holder.preview.setColorFrames(normalColor,pressedColor);
        } catch (Throwable e) {
            Log.e("TAG", "Exception set color list border: "+e.getMessage());
        }

        // A null or empty URL hides the preview with GONE so it takes no space; otherwise it is
        // made visible again, because a recycled row may have been hidden for an earlier post.
        if (current.img == null || (current.img != null && current.img.equals(""))) {
            holder.preview.setVisibility(View.GONE);
        } else {
            holder.preview.setVisibility(View.VISIBLE);
            holder.preview.setImageUrl(current.img, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());
        }

        // A new listener is set on every bind, replacing the one from the row's previous use.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Builds a fresh holder from the touched row on each event instead of using the
                // bound one.
                ViewHolder holder = new ViewHolder(v);
                // DOWN and MOVE mark the row and its children pressed; any other action, such as
                // UP or CANCEL, clears them. A hidden preview is left alone.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (holder.preview.getVisibility() == View.VISIBLE) holder.preview.setPressed(true);
                    holder.arrow.setPressed(true);
                    holder.root.setPressed(true);
                    holder.title.setPressed(true);
                    holder.content.setPressed(true);
                } else {
                    if (holder.preview.getVisibility() == View.VISIBLE) holder.preview.setPressed(false);
                    holder.arrow.setPressed(false);
                    holder.root.setPressed(false);
                    holder.title.setPressed(false);
                    holder.content.setPressed(false);
                }
                // Returning false leaves the event unconsumed, so normal touch handling, including
                // the list's item clicks, still runs.
                return false;
            }
        });

        return v;
    }
}
