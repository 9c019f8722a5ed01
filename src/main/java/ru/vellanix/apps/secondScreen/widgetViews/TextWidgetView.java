/*
 * Shows a text widget's title and a description that a less/more button can expand with extra
 * text, with no image. The expanded flag is stored per widget id in the session store.
 * fillWidgetView runs after a type check, from the data-taking constructor and from update, and
 * reads the flag to set the text and button. The button's listener saves the flag on each click.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.TextWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class TextWidgetView extends WidgetView{
    
    private TextWidget mWidget;
    private TextView mText;
    private TextView mTitle;
    private ExpandButton mLessMoreBtn;

    public TextWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Text);
    }
    
    public TextWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Text))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (TextWidget) widgetInfo;
        fillWidgetView();
    }

    
    @Override
    protected void onCreate(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_text, parent, true);
        mText = (TextView)v.findViewById(R.id.description);
        mTitle = (TextView)v.findViewById(R.id.title);
        mLessMoreBtn = (ExpandButton)v.findViewById(R.id.lessMoreBtn);
        setOnLessMoreBtnClickListener(mLessMoreBtn);
    }

    /**
     * At click time, a false isExpand shows only the description. True shows the description (null
     * read as empty), a newline and getMore(). The same value is saved under "isExpand" so the
     * next fill restores it.
     */
    private void setOnLessMoreBtnClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(!mLessMoreBtn.isExpand()){
                    mText.setText(mWidget.getDescription());
                }else
                    mText.setText((mWidget.getDescription() == null ? "" : mWidget.getDescription()) + "\n" + mWidget.getMore());
                getWidgetStateStorage().saveSessionBooleanParameter(mWidget.getId(), "isExpand", mLessMoreBtn.isExpand());
            }
        });
    }

    @Override
    public WidgetView update(BaseWidget widgetInfo) {
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Text))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (TextWidget) widgetInfo;
        fillWidgetView();
        return this;
    }
    
    private void fillWidgetView() {
        changeShareButtonState();
        Boolean isExpand = getWidgetStateStorage().getSessionBooleanParameter(mWidget.getId(), "isExpand");
        // A missing saved state counts as collapsed.
        if(isExpand == null)
            isExpand = false;
        mLessMoreBtn.setInitialState();
        if(TextUtils.isEmpty(mWidget.getTitle()))
            mTitle.setVisibility(View.GONE);
        else{
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mWidget.getTitle());
        }
        
        // Unlike the title, the text view is never hidden. For example, description "A", more "B"
        // and a saved true flag show "A\nB", while collapsed shows getDescription() as is.
        mText.setText(isExpand ? (mWidget.getDescription() == null ? "" : mWidget.getDescription()) + "\n" + mWidget.getMore() : mWidget.getDescription());
        // INVISIBLE keeps the button's space in the layout when there is no extra text, and only
        // null counts as none.
        mLessMoreBtn.setVisibility(mWidget.getMore() == null ? View.INVISIBLE : View.VISIBLE);
        mLessMoreBtn.setExpandState(isExpand);
    }

    
    @Override
    public BaseWidget getWidgetInfo() {
        return mWidget;
    }

    @Override
    public String getTextForSharing() {
        return Utils.concatStrings(mWidget.getTitle(), "\n", mWidget.getDescription(), "\n", mWidget.getMore());
    }

    @Override
    public String getImageUrlForSharing() {
        // This widget type has no image to share.
        return null;
    }
    
    @Override
    protected long getUid() {
        return mWidget.getId();
    }
}
