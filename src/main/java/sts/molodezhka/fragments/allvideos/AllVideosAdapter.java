/*
 * Binds video posts into list rows: each row shows a title, a description cut to 100 characters, a
 * thumbnail with a play button and an arrow. Colors and drawables come by key from the
 * application's shared loader and fall back to bundled resources when a key gives 0 or null.
 * getView reuses recycled rows through a ViewHolder kept in the view tag, then rebinds content and
 * listeners on every call. Tapping the thumbnail starts the player activity, and touching a row
 * switches its text and arrow to their pressed look together. The nested Factory lets the generic
 * list fragment build this adapter.
 */
package sts.molodezhka.fragments.allvideos;

import android.content.Context;
import android.content.Intent;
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
import sts.molodezhka.fragments.VideoNormalPlayerActivity;
import sts.molodezhka.listview.NetworkListViewAdapter;
import sts.molodezhka.listview.NetworkListViewAdapterFactory;

public class AllVideosAdapter extends NetworkListViewAdapter<AllVideosHelper.VideoPost> {
    public HashMap<Integer, String> mFilenamesMap = new HashMap<Integer, String>();

    /**
     * Kept so getView can resolve the fallback colors and drawables from resources.
     */
    public Context context;
    public AllVideosAdapter(Context context, int textViewResourceId, List<AllVideosHelper.VideoPost> objects, ImageLoader imageLoader) {
        super(context, textViewResourceId, objects, imageLoader);
        this.context = context;
    }

    // это класс для удобного хранения ссылок на элементы
    // в списке
    private class ViewHolder {
        /**
         * Each view is looked up once when the row is inflated; the holder then rides on the
         * view's tag so recycled rows skip findViewById.
         */
        RelativeLayout root;
        FrameImageView preview;
        TextView title;
        TextView content;
        ImageView arrow;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder h;
        if(v==null) {
            // - реализация самого простого варианта открытия для нового View
            // иначе, берем старый (уже созданный ранее) и используем его
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so layout parameters declared on the item's root element
            // are not applied.
            v = vi.inflate(R.layout.allvideos_listitem, null);

            // и сразу заполняем наш holder
            h = new ViewHolder();

            h.root = (RelativeLayout) v.findViewById(R.id.rootLayout);
            h.preview=(FrameImageView)v.findViewById(R.id.imagePreview);
            h.title = (TextView) v.findViewById(R.id.textView2);
            h.content = (TextView) v.findViewById(R.id.textView);
            h.arrow = (ImageView) v.findViewById(R.id.imageView);
            // Stored so that later calls with this recycled view take the else branch and reuse
            // the holder.
            v.setTag(h);

        } else {
            // если же convertView перередан просто берем и используем
            // View
            h = (ViewHolder) v.getTag();
        }

        AllVideosHelper.VideoPost p = getItem(position);

        // When the item is null the row keeps whatever a previous binding left, but the listeners
        // below are still reset.
        if (p != null) {

            h.title.setText(p.title);
            // A result of 0 is treated as "not configured", so a configured color whose int value
            // is 0 also falls back to the resource color.
            int feedTitleTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorNameText);
            int feedTitleTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorNameTextActive);

            // State lists match the first entry that fits, so the pressed entry comes first and
            // the empty default, which matches any state, comes last; focused uses the normal
            // color, so only pressing changes it.
            ColorStateList csl = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_focused},
                    new int[]{}
            }, new int[]{
                    (feedTitleTextColorActive == 0) ? context.getResources().getColor(R.color.feed_title_text_color_pressed) : feedTitleTextColorActive,
                    (feedTitleTextColor == 0)? context.getResources().getColor(R.color.feed_title_text_color) : feedTitleTextColor,
                    (feedTitleTextColor == 0)? context.getResources().getColor(R.color.feed_title_text_color) : feedTitleTextColor
            });
            h.title.setTextColor(csl);

            // A 150-character description becomes its first 100 characters plus "..." (103 in
            // all); an 80-character one is shown unchanged.
            h.content.setText(p.description.substring(0, (p.description.length() > 100 ? 100 : p.description.length())) + ((p.description.length() > 100 ? "..." : "")));
            int feedCommentTextColor = MolodezhkaApplication.imgLoader.getColorIntByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorDescriptionText);
            int feedCommentTextColorActive = MolodezhkaApplication.imgLoader.getColorIntByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorDescriptionTextActive);

            ColorStateList csl2 = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_pressed},
                    new int[]{android.R.attr.state_focused},
                    new int[]{}
            }, new int[]{
                    (feedCommentTextColorActive == 0) ? context.getResources().getColor(R.color.feed_comment_text_color_pressed) : feedCommentTextColorActive,
                    (feedCommentTextColor == 0)? context.getResources().getColor(R.color.feed_comment_text_color) : feedCommentTextColor,
                    (feedCommentTextColor == 0)? context.getResources().getColor(R.color.feed_comment_text_color) : feedCommentTextColor
            });
            h.content.setTextColor(csl2);

            // The thumbnail loads through the app-wide MolodezhkaVolley image loader, not the
            // imageLoader given to the constructor.
            h.preview.setImageUrl(p.normal_thumbnail_url, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());
            Drawable drPlayBtn = MolodezhkaApplication.imgLoader.getDrawableByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.MenuIcoPlay);
            Drawable drPlayBtnActive = MolodezhkaApplication.imgLoader.getDrawableByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.MenuIcoPlayActive);
            // The id, turned into a string by concatenation, and q5 are stored on the view; the
            // click listener below reads them back from the view instead of from p.
            h.preview.setVideoUrl("" + p.id, p.q5, drPlayBtn == null ? context.getResources().getDrawable(R.drawable.play_button) : drPlayBtn,
                    drPlayBtnActive == null ? context.getResources().getDrawable(R.drawable.play_button_pressed) : drPlayBtnActive);

            Drawable rightArrowDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListIcoArrow);
            Drawable rightArrowActiveDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListIcoArrowActive);
            // The pressed drawable is added before the empty default, because the first matching
            // state wins.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed},
                    rightArrowActiveDrawable == null ? context.getResources().getDrawable(R.drawable.feed_arrow_right_pressed) : rightArrowActiveDrawable);
            states.addState(new int[] { },
                    rightArrowDrawable == null ? context.getResources().getDrawable(R.drawable.feed_arrow_right_normal) : rightArrowDrawable);
            h.arrow.setImageDrawable(states);
            // A failure while setting the border colors is only logged, so the row still shows
            // with all other bindings in place.
            try {
                String normalColor = MolodezhkaApplication.imgLoader.getStringByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorBorder);
                String pressedColor = MolodezhkaApplication.imgLoader.getStringByKey(sts.molodezhka.helpers.loader.Utils.JsonTag.ListColorBorderActive);
                h.preview.setColorFrames(normalColor, pressedColor);
            } catch (Throwable t) {
                Log.e("TAG", "Exception set list border color:" + t.getMessage());
            }
        }

        // Set on every bind, replacing the old listener; since it reads from the clicked view, a
        // recycled row opens the video it currently shows.
        h.preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(getContext(), VideoNormalPlayerActivity.class);
                mainIntent.putExtra(VideoNormalPlayerActivity.URL, ((FrameImageView) v).getVideoUrl());
                mainIntent.putExtra(VideoNormalPlayerActivity.ID, ((FrameImageView) v).getVideomoreId());
                getContext().startActivity(mainIntent);
            }
        });

        // DOWN and MOVE mark the row, title, description and arrow pressed, and any other action
        // such as UP or CANCEL releases them; the preview stays unpressed. Returning false leaves
        // the event unconsumed, so the list's item click still fires.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewHolder h = new ViewHolder();

                h.root = (RelativeLayout) v.findViewById(R.id.rootLayout);
                h.preview = (FrameImageView) v.findViewById(R.id.imagePreview);
                h.title = (TextView) v.findViewById(R.id.textView2);
                h.content = (TextView) v.findViewById(R.id.textView);
                h.arrow = (ImageView) v.findViewById(R.id.imageView);
                if (event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_MOVE) {
                    h.preview.setPressed(false);
                    h.arrow.setPressed(true);
                    h.root.setPressed(true);
                    h.title.setPressed(true);
                    h.content.setPressed(true);
                } else {
                    h.preview.setPressed(false);
                    h.arrow.setPressed(false);
                    h.root.setPressed(false);
                    h.title.setPressed(false);
                    h.content.setPressed(false);
                }

                return false;
            }
        });

        return v;
    }

    /**
     * Handed to the NetworkListViewFragment constructor so the base fragment can create the
     * adapter itself.
     */
    public static class Factory implements NetworkListViewAdapterFactory<AllVideosHelper.VideoPost, AllVideosAdapter> {
        @Override
        public AllVideosAdapter create(Context context, int textViewResourceId, List<AllVideosHelper.VideoPost> objects, ImageLoader imageLoader) {
            return new AllVideosAdapter(context, textViewResourceId, objects, imageLoader);
        }
    }

}
