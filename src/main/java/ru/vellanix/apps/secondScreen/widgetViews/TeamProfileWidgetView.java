/*
 * Shows a team profile widget as a title, a single photo and a description that a less/more button
 * can expand with extra text. fillWidgetView runs after a type check, from the data-taking
 * constructor and from update. It reads the expanded flag saved per widget id in the session store
 * and sets the text and button from it. The button's click listener rewrites the text and saves
 * the flag again, so a refill keeps the user's choice.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.TeamProfileWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class TeamProfileWidgetView extends WidgetView{
    
    private TeamProfileWidget mWidget;
    private TextView mText;
    private TextView mTitle;
    /**
     * Must be an ExpandButton in the layout, since onCreate casts the found view to that type.
     */
    private ExpandButton mLessMoreBtn;
    private ImageView mPhoto;
    private PhotoFetcher mPhotoFetcher;
    private int mDisplayWidth;

    public TeamProfileWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.TeamProfile);
    }
    
    public TeamProfileWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
        this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.TeamProfile))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (TeamProfileWidget) widgetInfo;
        fillWidgetView();
    }

    
    @Override
    protected void onCreate(ViewGroup parent) {
        mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_team_profile, parent, true);
        mPhoto = (ImageView)v.findViewById(R.id.photo);
        mText = (TextView)v.findViewById(R.id.description);
        mTitle = (TextView)v.findViewById(R.id.title);
        mLessMoreBtn = (ExpandButton)v.findViewById(R.id.lessMoreBtn);
        setOnLessMoreBtnClickListener(mLessMoreBtn);
        Resources res = getContext().getResources();
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
    }

    private void setOnLessMoreBtnClickListener(Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The text follows the button's isExpand value at click time. False shows the
                // description alone; true appends the extra text on a new line, with a null
                // description treated as empty. That same value is then saved under "isExpand" for
                // this widget id.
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
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.TeamProfile))
            throw new RuntimeException(TYPE_ERROR);
        mWidget = (TeamProfileWidget) widgetInfo;
        fillWidgetView();
        return this;
    }
    
    private void fillWidgetView() {
        changeShareButtonState();
        
        Boolean isExpand = getWidgetStateStorage().getSessionBooleanParameter(mWidget.getId(), "isExpand");
        // A missing saved flag, as on a widget's first fill, means collapsed.
        if(isExpand == null)
            isExpand = false;
        // The button is reset first; setExpandState below then applies the stored state.
        mLessMoreBtn.setInitialState();
        
        if(TextUtils.isEmpty(mWidget.getTitle()))
            mTitle.setVisibility(View.GONE);
        else{
            mTitle.setVisibility(View.VISIBLE);
            mTitle.setText(mWidget.getTitle());
        }
        
        String description = mWidget.getDescription() == null ? "" : mWidget.getDescription();
        // The text view is hidden only when both the description and the extra text are null or
        // empty.
        if(TextUtils.isEmpty(description) && TextUtils.isEmpty(mWidget.getMore()))
            mText.setVisibility(View.GONE);
        else{
            mText.setVisibility(View.VISIBLE);
            mText.setText(description);
        }
        // Sets the final text. Collapsed shows getDescription() as is; expanded joins the
        // description (null read as empty), a newline and getMore(). For example, description "A"
        // and more "B" expanded give "A\nB".
        mText.setText(isExpand ? description + "\n" + mWidget.getMore() : mWidget.getDescription());
        // Only a null extra text hides the button. GONE frees its space, whereas the text widget
        // view uses INVISIBLE.
        mLessMoreBtn.setVisibility(mWidget.getMore() == null ? View.GONE : View.VISIBLE);
        mLessMoreBtn.setExpandState(isExpand);
        fillImage();
    }
    
    private void fillImage() {
        //Только 1 фотка
        BaseWidget.BaseImage img = mWidget.getImages() != null && mWidget.getImages().length > 0 ? mWidget.getImages()[0] : null;
        if(img == null)
            mPhoto.setVisibility(View.GONE);
        else{
            mPhoto.setVisibility(View.VISIBLE);
            mPhotoFetcher.loadPhoto(img, mPhoto, mDisplayWidth, 0, false);
        }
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
        // This view has no pager, so the single-argument helper is used.
        return getCurrentImageUrl(mWidget.getImages());
    }
    
    @Override
    protected long getUid() {
        return mWidget.getId();
    }
    
    
}
