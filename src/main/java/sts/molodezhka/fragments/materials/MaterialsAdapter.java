/*
 * Binds each material post to a list row: the title with state-dependent colours, the first item's
 * image as preview, and a right arrow that changes drawable when pressed. Title colours and arrow
 * drawables come from the app-wide image loader by key, falling back to bundled resources when the
 * loader gives 0 or null. Child views are looked up into a ViewHolder stored in the row's tag, and
 * a touch listener copies the row's pressed state onto those children. The nested Factory lets the
 * generic network list code create this adapter.
 */
package sts.molodezhka.fragments.materials;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.HashMap;
import java.util.List;

import sts.molodezhka.R;
import sts.molodezhka.basic.MolodezhkaApplication;
import sts.molodezhka.basic.MolodezhkaVolley;
import sts.molodezhka.face.BaseSlidingFragmentActivity;
import sts.molodezhka.face.FrameImageView;
import sts.molodezhka.helpers.loader.Utils;
import sts.molodezhka.listview.NetworkListViewAdapter;
import sts.molodezhka.listview.NetworkListViewAdapterFactory;

public class MaterialsAdapter extends NetworkListViewAdapter<MaterialsHelper.MaterialsPost> {
    public HashMap <Integer, String> mFilenamesMap = new HashMap <>();
    ListView mLv;
    BaseSlidingFragmentActivity activity;
    Context context;

    /**
     * The context is cast to BaseSlidingFragmentActivity, so any other kind of context throws
     * ClassCastException here.
     */
    public MaterialsAdapter(Context context, int textViewResourceId, List<MaterialsHelper.MaterialsPost> objects, ImageLoader imageLoader){
        super(context, textViewResourceId, objects, imageLoader);
        this.activity = (BaseSlidingFragmentActivity) context;
        this.context = context;
    }

    /**
     * Inflation and view lookup happen only for new rows, but text, colours, image and listener
     * are set on every call because a reused row may have shown another post.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            // inflate UI from XML file
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.materials_listitem, null);
        }
        // if holder created, get tag from view

        ViewHolder holder = (ViewHolder)v.getTag(R.id.id_holder);

        // A freshly inflated row has no holder under R.id.id_holder yet; once stored there, it is
        // found again when the row is reused.
        if (holder == null) {
            holder = new ViewHolder(v);
            v.setTag(R.id.id_holder, holder);
        }
            MaterialsHelper.MaterialsPost current = getItem(position);

            holder.title.setText(current.title);

            int feedTitleTextColor =  MolodezhkaApplication.imgLoader
                    .getColorIntByKey(Utils.JsonTag.ListColorNameText);
            // A colour of 0 counts as unset: if the active key gives 0, the pressed state uses
            // R.color.feed_title_text_color_pressed. ColorStateList takes the first matching state
            // set, so the empty set, which matches everything, must stay last.
            int feedTitleTextColorActive =  MolodezhkaApplication.imgLoader
                    .getColorIntByKey(Utils.JsonTag.ListColorNameTextActive);

            (holder.title).setTextColor( new ColorStateList
                    (   new int[][]{
                            new int[]{ android.R.attr.state_pressed},
                            new int[]{ android.R.attr.state_focused},
                            new int[]{ }},
                            new int[] {
                    feedTitleTextColorActive != 0?feedTitleTextColorActive:getContext().getResources().getColor(R.color.feed_title_text_color_pressed),
                    feedTitleTextColor != 0?feedTitleTextColor:getContext().getResources().getColor(R.color.feed_title_text_color),
                    feedTitleTextColor != 0?feedTitleTextColor:getContext().getResources().getColor(R.color.feed_title_text_color)}
                    ));

            // Only the first item's image is shown, so each post needs at least one item; an empty
            // items list throws here.
            holder.preview.setImageUrl( current.items.get(0).img, MolodezhkaVolley.getInstance(MolodezhkaApplication.context).getImageLoader());

            Drawable rightArrowDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrow);
            Drawable rightArrowActiveDrawable = MolodezhkaApplication.imgLoader.getDrawableByKey(Utils.JsonTag.ListIcoArrowActive);

            // Pressed is added before the empty state set because StateListDrawable uses the first
            // match and the empty set matches any state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, rightArrowActiveDrawable!=null?rightArrowActiveDrawable:context.getResources().getDrawable(R.drawable.feed_arrow_right_pressed));
            states.addState(new int[] { }, rightArrowDrawable!=null?rightArrowDrawable:context.getResources().getDrawable(R.drawable.feed_arrow_right_normal));

            (holder.arrow).setImageDrawable(states);

        // Any Throwable while reading or applying the border colour strings is only logged, so the
        // row is still returned.
        try {
            String color = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorder);
            String colorActive = MolodezhkaApplication.imgLoader.getStringByKey(Utils.JsonTag.ListColorBorderActive);

            (holder.preview).setColorFrames(color, colorActive);
        } catch (Throwable throwable ){
            Log.e("TAG", "Exception set color list border: "+throwable.getMessage());
        }

        // The listener's v is the row itself. Down and move mark all four children pressed, and
        // every other action, such as up or cancel, clears them. Returning false leaves the event
        // unconsumed, so the list's own click handling still runs.
        v.setOnTouchListener ( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MaterialsAdapter.ViewHolder holder = new ViewHolder(v);
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    holder.preview.setPressed(true);
                    holder.arrow.setPressed(true);
                    holder.root.setPressed(true);
                    holder.title.setPressed(true);
                }else{
                    holder.preview.setPressed(false);
                    holder.arrow.setPressed(false);
                    holder.root.setPressed(false);
                    holder.title.setPressed(false);
                }
                return false;
            }
        });

        return v;
    }

    /**
     * The constructor also stores the holder as the view's plain tag, separate from the keyed
     * R.id.id_holder tag.
     */
    private class ViewHolder {

        RelativeLayout root;
        FrameImageView preview;
        TextView title;
        ImageView arrow;

        public ViewHolder(View v) {
            root = (RelativeLayout) v.findViewById(R.id.rootLayout);
            preview = (FrameImageView) v.findViewById(R.id.imagePreview);
            title = (TextView) v.findViewById(R.id.textView2);
            arrow = (ImageView) v.findViewById(R.id.imageView);

            v.setTag(this);
        }

    }

    /**
     * Lets the generic network list fragment build this adapter without knowing its concrete type.
     */
    public static class Factory implements NetworkListViewAdapterFactory<MaterialsHelper.MaterialsPost, MaterialsAdapter> {

        @Override
        public MaterialsAdapter create(Context context, int textViewResourceId, List<MaterialsHelper.MaterialsPost> objects, ImageLoader imageLoader) {
            return new MaterialsAdapter(context, textViewResourceId, objects, imageLoader);
        }
    }
}
