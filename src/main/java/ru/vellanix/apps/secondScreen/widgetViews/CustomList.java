/*
 * A vertical LinearLayout that builds a fresh view for every adapter item with no recycling,
 * places a divider between consecutive items and keeps at most one item activated. Item views get
 * a non-null tag and dividers do not, so getItemIndex and setItemChecked count only tagged
 * children when mapping a child to an item position. A registered DataSetObserver rebuilds the
 * whole list on each change. The selection survives a rebuild only when the item count is
 * unchanged.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Custom Linear list with OnClickListener and without Views recycling 
 *
 */
final public class CustomList extends LinearLayout {
    private ListAdapter mAdapter;
    /**
     * Kept as a field so the same observer can be unregistered from the previous adapter in
     * setAdapter.
     */
    private CustomObserver mDataSetObserver = new CustomObserver();
    private OnItemClickListener mGlobalOnItemListener;
    private int mDividerResId = 0;
    private int mDividerColor = 0;
    private int mDividerHeight = LayoutParams.WRAP_CONTENT;

    
    /**
     * Chooses between mDividerColor and mDividerResId; whichever setter was called last wins.
     */
    private boolean mColorInUse = false;
    /**
     * Item position of the activated item, not a child index; -1 means none.
     */
    private int mSelectedIndex = -1;
    /**
     * Item count from the last fill, used to detect size changes; -1 means no adapter yet.
     */
    private int mOldCount = -1;

    private class CustomObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Any data change discards and recreates every child view.
            fillList();
        }
        
        @Override
        public void onInvalidated() {
            super.onInvalidated();
            Log.w("OBSERVER", "onInvalidated");
        }
    }
    
    private OnClickListener mOnItemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Maps the clicked child to its item position, activates it and then notifies the
            // external listener; clicks on untagged children are ignored.
            int index = getItemIndex(v);
            if(index != -1) {
                setItemChecked(index, true);
                if(mGlobalOnItemListener != null)
                    mGlobalOnItemListener.onItemClick(v, index);
            }
        }
    };
    
    public CustomList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public CustomList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomList(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.VERTICAL);
        setClickable(false);
        setDuplicateParentStateEnabled(false);
    }

    /**
     * Counts only tagged children. Example: children item, divider, item give item positions 0 and
     * 1, so the third child returns 1.
     */
    private int getItemIndex(View view) {
        int ind = -1;
        int nCount = getChildCount();
        for (int i = 0; i < nCount; i++) {
            View v = getChildAt(i);
            if(v.getTag() != null) {
                ind++;
                if(view == v) {
                    return ind;
                }
            }
        }
        return -1;
    }

    /**
     * Propagates the enabled state to every child, dividers included; fillList also copies
     * isEnabled onto new items.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        
        for(int i=0; i<getChildCount(); i++) {
            View v = getChildAt(i);
            v.setEnabled(enabled);
        }
    }
    
    /**
     * Left empty so a press on the list itself is never shown as a pressed state.
     */
    @Override
    public void setPressed(boolean pressed) {
    }
    
    /**
     * The old adapter is unregistered first so its later changes no longer rebuild this list. A
     * null adapter empties the list and resets the selection.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        mAdapter = adapter;
        if (adapter != null)
            adapter.registerDataSetObserver(mDataSetObserver);
        fillList();
    }
    
    public void setOnItemClickListener(OnItemClickListener listener) {
        mGlobalOnItemListener = listener;
    }
    
    /**
     * Divider settings apply only to dividers created by the next fillList.
     */
    public void setDividerResource(int resId) {
        mDividerResId = resId;
        mColorInUse = false;
    }
    
    public void setDividerColor(int color) {
        mDividerColor = color;
        mColorInUse = true;
    }
    
    public void setDividerHeight(int dividerHeight) {
        mDividerHeight = dividerHeight;
    }
    
    private View createDivider() {
        View divider = new View(getContext());
        if(mColorInUse) {
            divider.setBackgroundColor(mDividerColor);
        } else {
            divider.setBackgroundResource(mDividerResId);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mDividerHeight);
        divider.setLayoutParams(lp);
        return divider;
    }
    
    /**
     * Every child is deactivated first, then only the tagged child whose item position equals
     * index is activated when value is true. An out-of-range index activates nothing but is still
     * stored as mSelectedIndex.
     */
    public void setItemChecked(int index, boolean value) {
        int nCount = getChildCount();
        int indx = -1;
        for (int i = 0; i < nCount; i++ ) {
            View v = getChildAt(i);
            v.setActivated(false);
            if(v.getTag() != null) {
                v.setActivated((++indx == index) && value);
                mSelectedIndex = value ? index : -1;
            }
        }
    }
    
    private void fillList() {
        removeAllViews();

        if(mAdapter == null) {
            mSelectedIndex = -1;
            mOldCount = -1;
            return;
        }

        int count = mAdapter.getCount();

        // A changed item count drops the previous selection, since the old position may no longer
        // match the same item.
        if(count != mOldCount) {
            mSelectedIndex = -1;
            mOldCount = count;
        }

        for (int i = 0; i < count; i++) {
            // A null convertView makes the adapter create a new view on every fill.
            View v = mAdapter.getView(i, null, this);
            v.setClickable(true);
            v.setEnabled(isEnabled());
            // A non-null tag marks item views, as opposed to dividers
            v.setTag(Integer.MAX_VALUE);
            addView(v);
            v.setOnClickListener(mOnItemClickListener);
            if(i == mSelectedIndex)
                v.setActivated(true);
            // A divider follows every item except the last, so n items produce n-1 dividers.
            if(i != count-1) {
                addView(createDivider());
            }
        }
    }
    
    public interface OnItemClickListener {
        public void onItemClick(View v, int position);
    }
}
