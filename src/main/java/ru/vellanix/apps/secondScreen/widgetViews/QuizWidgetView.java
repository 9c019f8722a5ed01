/*
 * Shows a quiz made of a title, images, a list of answer variants and a countdown, and after a
 * pick shows whether it was right. onCreate inflates the layout and wires the list;
 * fillWidgetView, called from the data constructor and from update, restores the saved choice and
 * redraws through setChoise. A java.util.Timer runs only while the view is attached to a window.
 * It ticks once a second and posts each tick to the main looper, moving the progress bar until
 * time runs out or a choice exists. The chosen variant and the shown image page are kept per
 * widget id in the session storage.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.vellanix.apps.secondScreen.Achievements;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.QuizWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class QuizWidgetView extends WidgetView {
	/**
	 * Converts the widget's delta time, given in seconds, to the milliseconds used by the progress
	 * bar and the clock.
	 */
	private static final int MS_IN_SEC = 1000;
	private boolean mIsAttachedToWindow = false;
	private int mDisplayWidth;
	/**
	 * Index of the picked variant; -1 means nothing has been picked yet.
	 */
	private int mUserChoise;
	private ViewPagerWithIndicator mPager;

	private QuizWidget mWidget;
	private ViewGroup mPhotoContainer; // holds a ViewPager or a RecyclingImageView
	private TextView mTitle;
	private TextView mResult;
	private TextView mResultDescription;
	private View mResultBlock;
	private CustomList mVariants;
	private ImageView mPhoto;
	private PhotoFetcher mPhotoFetcher;

	private Adapter mAdapter;
	private ProgressBar mProgress;
	private TextView mChoiseText;
	private TextView mChoiseTitle;

	/**
	 * Created anew by each enableTimer call and cancelled by tryCancelTimer; only the latest timer
	 * is referenced.
	 */
	private Timer mTimer;

	public QuizWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
		super(context, widgetStateStorage);
		super.setType(BaseWidget.WidgetType.Quiz);
	}
	
	public QuizWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
		this(context, widgetStateStorage);
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Quiz)) {
			throw new RuntimeException(TYPE_ERROR);
		}
		mWidget = (QuizWidget) widgetInfo;
		fillWidgetView();
	}

	@Override
	protected void onCreate(ViewGroup group) {
		Resources res = getResources();
		mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
		View v = LayoutInflater.from(getContext())
						.inflate(R.layout.widget_prediction, group, true);
		//init main views
		mTitle = (TextView) v.findViewById(R.id.title);
		mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
		// init variant list
		mVariants = (CustomList) v.findViewById(R.id.variant_list);
		mVariants.setDividerColor(res.getColor(R.color.ss_dk_gray));
		mVariants.setDividerHeight((int) res.getDimension(R.dimen.ss_lv_divider_height));
		mAdapter = new Adapter();
		mVariants.setAdapter(mAdapter);
		// set listener on variant list
		setOnItemClick(mVariants);
		// init views where user choise will show in compact mode
		mChoiseTitle = (TextView) v.findViewById(R.id.your_choise_title);
		mChoiseTitle.setText(R.string.your_choise_quiz_title);
		mChoiseText = (TextView) v.findViewById(R.id.your_choise);
		// init views with result
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		mResult = (TextView) v.findViewById(R.id.result);
		mResultDescription = (TextView) v.findViewById(R.id.result_description);
		mResultBlock = v.findViewById(R.id.result_block);
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        
		// The timer starts and stops with window attachment, so no ticks run while the view is off
		// screen.
		setOnAttachListener();
	}

	private void setOnAttachListener() {
		addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewDetachedFromWindow(View v) {
				mIsAttachedToWindow = false;
				tryCancelTimer();
			}
			@Override
			public void onViewAttachedToWindow(View v) {
				mIsAttachedToWindow = true;
				tryEnableTimer();
			}
		});
	}
	/**
	 * A cancelled Timer cannot be rescheduled, which is why enableTimer always creates a fresh
	 * one.
	 */
	private void tryCancelTimer() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	/**
	 * No timer is started once the deadline has passed, because getRemainingTime is then clamped
	 * to 0.
	 */
	private void tryEnableTimer() {
		if(getRemainingTime() > 0) {
			enableTimer();
		}
	}
	private void enableTimer() {
		mTimer = new Timer();
		TimerTask task;
		task = new TimerTask() {		
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the tick is posted to the main
				// looper before any view is touched.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						long remainingTime = getRemainingTime();
						// Cancelling here does not skip the rest of this tick: the else branch
						// still runs once to show the final state.
						if (remainingTime < 1 || mUserChoise > -1) {
							tryCancelTimer();
						}
						if (mProgress == null) {
							return;
						}
						if (remainingTime > 0 && mUserChoise < 0) {

							// Progress is elapsed milliseconds. Example: deltaTime 30 gives a
							// maximum of 30000; with 12000 ms left the progress is 18000.
							int progress = (int) (mWidget.getDeltaTime() * MS_IN_SEC - remainingTime);
							mProgress.setProgress(progress);
							String text = getResources().getString(R.string.prediction_timer_text, Utils.getFormattedTime(getRemainingTime()));
							mResultDescription.setText(text);
						} else {
							if (mUserChoise > -1) {
								setChoise(mUserChoise);
							} else {
								mResultDescription.setText(R.string.time_is_out);
								mProgress.setProgress(mProgress.getMax());
							}
							// Taps on the variant list are disabled after time runs out or after a
							// choice.
							mVariants.setEnabled(false);
						}
					}
				});
			}
		};
		// The first tick has no delay, so the label updates at once, and later ticks follow every
		// 1000 ms.
		mTimer.scheduleAtFixedRate(task, 0, MS_IN_SEC);
	}

	private void setOnItemClick(CustomList v) {
		v.setOnItemClickListener(new CustomList.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int pos) {
				// The achievement record gets the text of the tapped variant, taken by the same
				// position.
				setChoise(pos);
				Achievements.INSTANCE.markAsInteracted(mWidget.getId(), mWidget.getType().toString(),
                        mWidget.getVariants()[pos], getContext());
			}
		});
	}
	
	@Override
	public WidgetView update(BaseWidget widgetInfo) {
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Quiz)) {
			throw new RuntimeException(TYPE_ERROR);
		}
		mWidget = (QuizWidget) widgetInfo;
		fillWidgetView();
		
	    // A timer is restarted only when attached; otherwise the attach listener starts it later,
	    // which avoids a ticking timer for a detached view.
	    if(mIsAttachedToWindow) {
	    	tryCancelTimer();
	    	tryEnableTimer();
	    }	
	    return this;
	}
	
	private void initChoise() {
		// A missing session value becomes -1, meaning no choice.
		Integer choise = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "userChoise");
		if (choise == null) {
			choise = -1;
		}
		mUserChoise = choise;
	}
	
	/**
	 * Index -1 shows the open question and any other index shows the verdict. The index is saved
	 * in every case, so -1 is stored too when fillWidgetView calls this before any pick.
	 */
	private void setChoise(int index) {
		Resources res = getResources();
		mResult.setTextColor(res.getColor(R.color.ss_blue));
		mUserChoise = index;
		getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "userChoise", index);
		long remainingTime = getRemainingTime();

		if (index == -1) {
			// hide result views, show time remaining
			mResult.setVisibility(View.GONE);
			mResultBlock.setBackgroundResource(0);
			mProgress.setVisibility(View.VISIBLE);
			int progress = (int)(mWidget.getDeltaTime() * MS_IN_SEC - remainingTime);
			mProgress.setProgress(progress);

			mChoiseText.setVisibility(View.GONE);
			mChoiseTitle.setVisibility(View.GONE);
			mVariants.setVisibility(View.VISIBLE);
			
			// A delta time below 1 means the quiz has no time limit, so the list stays enabled
			// even though the remaining time is 0.
			mVariants.setEnabled(remainingTime > 0 || mWidget.getDeltaTime() < 1);

			if(remainingTime > 0) {
				String time = Utils.getFormattedTime(remainingTime);
				mResultDescription.setText(res.getString(R.string.prediction_timer_text, time));
			} else if (mWidget.getDeltaTime() < 1){
				mResultDescription.setText("");
			} else {
				mResultDescription.setText(R.string.time_is_out);
			}
			mResultDescription.setVisibility(View.VISIBLE);
			// The timer icon is shown only for quizzes with a time limit.
			mResultDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, mWidget.getDeltaTime() > 0 ? R.drawable.timer : 0 , 0);
		} else {
			// show result, hide choise views
			mVariants.setVisibility(View.GONE);
			mProgress.setVisibility(View.GONE);
			mResult.setVisibility(View.VISIBLE);
			// When the widget carries an answer text it replaces the title; otherwise the picked
			// variant's text is shown under the your-choice caption.
			if(!TextUtils.isEmpty(mWidget.getAnswer())) {
				mTitle.setText(mWidget.getAnswer());
				mChoiseText.setVisibility(View.GONE);
				mChoiseTitle.setVisibility(View.GONE);
			} else {
				mChoiseText.setVisibility(View.VISIBLE);
				mChoiseTitle.setVisibility(View.VISIBLE);
				mChoiseText.setText(mWidget.getVariants()[index]);
			}
			
			if (mWidget.isRightVariant(index)) {
				mResultBlock.setBackgroundResource(R.drawable.ss_round_rect_mid_blue);
				mResult.setText(R.string.right_choise);
				int score = mWidget.getScore();
				String text;
				// Picks a score string by the number's last digits: 12 takes inc_score_0_5_9
				// because 12 % 100 lies in 11..19, 21 takes inc_score_1, 23 takes inc_score_2_3_4
				// and 25 takes inc_score_0_5_9.
				int mod = score % 10;
				if ((score % 100 > 10 && score % 100 < 20) || mod > 4 || mod == 0) {
					text = res.getString(R.string.inc_score_0_5_9, score);
				} else if (mod == 1) {
					text = res.getString(R.string.inc_score_1, score);
				} else {
					text = res.getString(R.string.inc_score_2_3_4, score);
				}
				mResultDescription.setText(text);
				mResultDescription.setVisibility(View.VISIBLE);
				mResultDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bonus_star , 0);
			} else {
				mResultBlock.setBackgroundResource(R.drawable.ss_round_rect_lt_red);
				mResult.setText(R.string.wrong_choise);
				mResultDescription.setVisibility(View.GONE);
				mResult.setTextColor(getResources().getColor(R.color.ss_red));
			}
		}
	}
	
	private void fillWidgetView() {
		changeShareButtonState();
		// The bar's maximum is the whole time window in milliseconds, matching the elapsed-time
		// progress set in setChoise and in the timer.
		mProgress.setMax(mWidget.getDeltaTime() * MS_IN_SEC);
		initChoise();
		mAdapter.notifyDataSetChanged();
		if(TextUtils.isEmpty(mWidget.getTitle())) {
			mTitle.setVisibility(View.GONE);
		} else {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(mWidget.getTitle());
		}
		// The choice must be read by initChoise before this call, because setChoise stores
		// whatever index it receives.
		setChoise(mUserChoise);
		fillImage();
	}
	
	private void fillImage() {
		BaseWidget.BaseImage[] imgs = mWidget.getImages();
		if (imgs == null) {
			mPhotoContainer.setVisibility(GONE);
		} else {
			mPhotoContainer.setVisibility(VISIBLE);
			// More than one image uses a swipeable pager, exactly one uses a single image view,
			// and none hides the container. Switching between the two views clears the container
			// and drops the reference to the other.
			if (imgs.length > 1) {
				SimplePagerAdapter adapter;
				if (mPager == null) {
					mPhotoContainer.removeAllViews();
					mPhoto = null;
					mPager = new ViewPagerWithIndicator(getContext());
					mPhotoContainer.addView(mPager);
					adapter = new SimplePagerAdapter();
					mPager.setAdapter(adapter);
				} else {
					adapter = (SimplePagerAdapter) mPager.getAdapter();

				}
				// An existing pager keeps its adapter and only receives the new images and
				// indicators.
				adapter.setImages(imgs, null);
				if (imgs != null) {
					mPager.createIndicators(imgs.length);
				}
				// Restores the page last shown for this widget, defaulting to the first; the
				// listener below saves each newly selected page under the same key.
				Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
				mPager.setCurrentItem(page != null ? page : 0, false);
				
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int arg0) {
						getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", arg0);
					}
					
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
					}
					
					@Override
					public void onPageScrollStateChanged(int arg0) {
					}
				});
			} else if (imgs.length > 0) {
				if (mPhoto == null) {
					mPhotoContainer.removeAllViews();
					mPager = null;
					mPhoto = new RecyclingImageView(getContext());
					mPhotoContainer.addView(mPhoto);
				}
				mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
			} else {
				mPhotoContainer.setVisibility(GONE);
			}
		}
	}
	
	private long getRemainingTime() {
		// The deadline is the recognition time plus the delta time in milliseconds. The result is
		// clamped at 0, so callers test for time left with a value above 0.
		long remainingTime = mWidget.getRecognitionTime() + mWidget.getDeltaTime() * MS_IN_SEC - System.currentTimeMillis();
		return remainingTime < 0 ? 0 : remainingTime;
	}
	
	private class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public Adapter() {
			mInflater = LayoutInflater.from(getContext());
		}

		@Override
		public int getCount() {
			// Returns 0 rows until a widget with variants is set, since the adapter is attached in
			// onCreate before any widget exists.
			return mWidget != null && mWidget.getVariants() != null ? mWidget.getVariants().length : 0;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TextView view;
			// Recycled rows are reused and only their text is replaced.
			if (convertView == null) {
				view = (TextView) mInflater.inflate(R.layout.widget_prediction_item, parent, false);
			} else {
				view = (TextView) convertView;
			}			
			view.setText(mWidget.getVariants()[pos]);
			return view;
		} 
	}
	@Override
	public BaseWidget getWidgetInfo() {
		return mWidget;
	}

	@Override
	public String getTextForSharing() {
		StringBuilder builder = new StringBuilder();
		// Builds the share text as the title, a newline, then each variant followed by a newline.
		for (String result : mWidget.getVariants()) {
			builder.append(result).append("\n");
		}
		return Utils.concatStrings(mWidget.getTitle(), "\n", builder.toString());
		
	}

	@Override
	public String getImageUrlForSharing() {
		// Passes the pager so the shared image can follow the shown page when several images
		// exist.
		return getCurrentImageUrl(mWidget.getImages(), mPager);
	}

	@Override
	protected long getUid() {
		return mWidget.getId();
	}

}
