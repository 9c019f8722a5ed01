/*
 * Shows one achievement in one of three states chosen by the user's score. A negative score shows
 * the unauthenticated message and hides the bottom panel. A score below the required one shows the
 * achievement as locked with current and required scores. Any other score shows it as unlocked,
 * with its active image and a share button. The constructor inflates the layout and renders it,
 * and update swaps in new data and re-renders in place. The share button opens ShareActivity with
 * the active image URL and a share text.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.Social.ShareActivity;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.ProfileAchievement;

import sts.molodezhka.R;

public class ProfileAchievementWidgetView extends RelativeLayout {

	private ProfileAchievement mAchievement;
	/**
	 * A negative value selects the unauthenticated state.
	 */
	private int mUserScore;
	private PhotoFetcher mPhotoFetcher;
	private View mBottomPanel;
	private TextView mDescription;
	private ImageView mBonusStar;
	private int mDisplayWidth;
	private ImageView mPhoto;
	private View mShareBtn;
	private TextView mBlueText;
	private TextView mRedText;

	public ProfileAchievementWidgetView(Context context, ProfileAchievement achievement, int userScore) {
		super(context);
		mUserScore = userScore;
		mAchievement = achievement;
		mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
		// Every view must be found before fillWidgetView runs, which is why it is called last.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_profile_achievement, this, true);
		mBottomPanel = v.findViewById(R.id.bottom_panel);
		mDescription = (TextView) v.findViewById(R.id.description);
		mBonusStar = (ImageView) v.findViewById(R.id.bonus_star);
		mRedText = (TextView) mBottomPanel.findViewById(R.id.red_text);
		mBlueText = (TextView) mBottomPanel.findViewById(R.id.blue_text);
		mShareBtn = mBottomPanel.findViewById(R.id.share_btn);
		setOnShareBtnClickListener(mShareBtn);
		mPhoto = (ImageView) v.findViewById(R.id.photo);
		Resources res = getContext().getResources();
		mDisplayWidth = res.getDisplayMetrics().widthPixels;
		fillWidgetView();
	}
	
	public ProfileAchievementWidgetView update(ProfileAchievement achievement, int userScore) {
		mAchievement = achievement;
		mUserScore = userScore;
		fillWidgetView();
		return this;
	}
	
	public void setOnShareBtnClickListener(View v) {
		v.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), ShareActivity.class);
				// Always shares the active image. The button is only visible in the unlocked
				// state, where that image is the one shown.
				String img = WidgetView.getCurrentImageUrl(new BaseWidget.BaseImage[] {mAchievement.getActiveImage()});
				intent.putExtra("IMAGE_URL", img);
				String text = getResources().getString(R.string.achievement_share_text, mAchievement.getTitle());
				intent.putExtra("Share_TEXT", text);
				getContext().startActivity(intent);
			}
		});
	}

	private void fillWidgetView() {
		// The inactive image is the default, used in both the unauthenticated and the locked
		// states.
		BaseWidget.BaseImage image = mAchievement.getInactiveImage();
		if (mUserScore < 0) {
			mBottomPanel.setVisibility(View.GONE);
			mDescription.setText(R.string.achievement_unauth_description);
		}
		else {
			Resources res = getResources();
			mBottomPanel.setVisibility(View.VISIBLE);
			if (mUserScore < mAchievement.getRequiredScores()) {
				mRedText.setText(mUserScore + " ");
				mBlueText.setText(res.getString(R.string.achievement_score_text, mAchievement.getRequiredScores()));
				mShareBtn.setVisibility(View.GONE);
				// The plural form follows the required score, not the user's score. For example,
				// 100 gives 100 % 100 = 0, which selects score_0_5_9; 101 selects score_1; 22
				// selects score_2_3_4.
				int score = mAchievement.getRequiredScores();
				int mod10 = score % 10;
				String text;
				// pick the plural form matching the score
				if (score % 100 > 10 && score % 100 < 20 || mod10 > 4 || mod10 == 0 )
					text = res.getString(R.string.score_0_5_9, score);
				else if (mod10 == 1) {
					text = res.getString(R.string.score_1, score);
				}
				else {
					text = res.getString(R.string.score_2_3_4, score);
				}
				
				String descr = res.getString(R.string.achievement_locked_description, mAchievement.getTitle()) + " " + text;
				mDescription.setText(descr);
				mBonusStar.setImageResource(R.drawable.bonus_star);
			}
			else {
				mRedText.setText("");
				mBlueText.setText(R.string.achievement_unlocked);
				// Only an unlocked achievement shows its active image.
				image = mAchievement.getActiveImage();
				mShareBtn.setVisibility(View.VISIBLE);
				mDescription.setText(mAchievement.getMessage());
				mBonusStar.setImageResource(R.drawable.red_bonus_star);
			}
		}
		
		// Without an image the photo is hidden. Otherwise it is loaded at screen width.
		if (image == null)
			mPhoto.setVisibility(View.GONE);
		else {
			mPhoto.setVisibility(View.VISIBLE);
			mPhotoFetcher.loadPhoto(image, mPhoto, mDisplayWidth, 0, false);
		}
	}
}
