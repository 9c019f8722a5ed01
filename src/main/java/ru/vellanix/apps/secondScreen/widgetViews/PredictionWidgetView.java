/*
 * Shows a prediction widget in which the user picks one variant before a voting deadline, waits
 * for a results deadline, and then sees whether the pick was right and what score it earned. Both
 * deadlines are the widget's recognition time plus a delta in seconds. The chosen index and the
 * active photo page are kept as session parameters in WidgetStateStorage, keyed by widget id, so
 * the state survives re-creation. fillWidgetView restores the choice and renders through setChoise
 * and fillImage. While the view is attached, a Timer posts a tick to the main thread each second
 * to advance the progress bar and the countdown text, and it switches to the result state when
 * results fall due.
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
import ru.vellanix.apps.secondScreen.TranslationManager;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.PredictionWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class PredictionWidgetView extends WidgetView {
	/**
	 * Scales the widget's second-based deltas to the millisecond clock used by the recognition
	 * time and System.currentTimeMillis; it also sets the timer period.
	 */
	private final static int MS_IN_SEC = 1000;
	/**
	 * Holds the index of the chosen variant, or -1 when none is stored. initChoise restores it and
	 * setChoise saves it under "userChoise".
	 */
	private int mUserChoise;
	private PredictionWidget mWidget;
	private ViewPagerWithIndicator mPager;
	private Adapter mAdapter;
	private CustomList mVariants;
	private View mResultBlock;
	private TextView mTitle;
	private TextView mChoiseTitle;
	private TextView mChoiseText;
	private TextView mResult;
	private TextView mResultDescription;
	private ProgressBar mProgress;
	private PhotoFetcher mPhotoFetcher;
	private int mDisplayWidth;
	private ViewGroup mPhotoContainer;
	private ImageView mPhoto;
	private Timer mTimer;
	/**
	 * Set by the attach listener so that update rebuilds the timer only while the view is in a
	 * window.
	 */
	private boolean mIsAttachedToWindow = false;

	public PredictionWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
		super(context, widgetStateStorage);
		super.setType(BaseWidget.WidgetType.Prediction);
	}

	/**
	 * Rejects any widget that is not a Prediction before the cast. fillWidgetView needs the views
	 * and mAdapter created in onCreate.
	 */
	public PredictionWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
		this(context, widgetStateStorage);
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Prediction))
			throw new RuntimeException(TYPE_ERROR);
		mWidget = (PredictionWidget) widgetInfo;
		fillWidgetView();
	}

	@Override
	protected void onCreate(ViewGroup parent) {
		Resources res = getContext().getResources();
		mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
		View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_prediction, parent, true);
		mTitle = (TextView) v.findViewById(R.id.title);
		mPhotoContainer = (ViewGroup) v.findViewById(R.id.photoContainer);
		mVariants = (CustomList) v.findViewById(R.id.variant_list);
		mVariants.setDividerColor(res.getColor(R.color.ss_dk_gray));
		mVariants.setDividerHeight((int) res.getDimension(R.dimen.ss_lv_divider_height));
		mAdapter = new Adapter();
		mVariants.setAdapter(mAdapter);
		setOnItemClick(mVariants);
		mChoiseTitle = (TextView) v.findViewById(R.id.your_choise_title);
		mChoiseText = (TextView) v.findViewById(R.id.your_choise);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		mResult = (TextView) v.findViewById(R.id.result);
		mResultDescription = (TextView) v.findViewById(R.id.result_description);
		mResultBlock = v.findViewById(R.id.result_block);
		mDisplayWidth = res.getDisplayMetrics().widthPixels;
		setOnAttachListener();
	}

	/**
	 * Ties the timer's lifetime to the window: detaching cancels it, and attaching starts it again
	 * if a countdown is still running.
	 */
	private void setOnAttachListener() {
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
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
	 * A cancelled Timer cannot be scheduled again, which is why enableTimer always creates a new
	 * one. purge drops the cancelled tasks from its queue.
	 */
	private void tryCancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
		}
	}

	/**
	 * Ticks are needed only while voting is open with no choice, or while a choice waits for
	 * results. Every other state is drawn once by setChoise.
	 */
	private void tryEnableTimer() {
		if ((getRemainingTime() > 0 && mUserChoise < 0) || (mUserChoise > -1 && getResultsRemainingTime() > 0)) {
			enableTimer();
		}
	}

	/**
	 * The task first runs at once and then every second on the timer's thread. View work is posted
	 * to the main looper because views must not be touched from that thread.
	 */
	private void enableTimer() {
		mTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
			    handler.post(new Runnable() {
			        @Override
			        public void run() {
			        	long remainingTime = getRemainingTime();
		    			long resultsRemainingTime = getResultsRemainingTime();
			    		// Stops the timer once voting has ended with no choice, or once results
			    		// are due. The rest of this tick still draws the final state.
			    		if ((remainingTime < 1 && mUserChoise < 0) || resultsRemainingTime < 1)
		    				tryCancelTimer();
			    		if (mProgress != null) {
			    			// Voting ran out without a choice, so the list is locked and the bar
			    			// is shown full.
			    			if (mUserChoise == -1 && remainingTime < 1) {
			    				mVariants.setEnabled(false);
			    				mResultDescription.setText(R.string.time_is_out);
			    				mProgress.setProgress(mProgress.getMax());
							}
			    			else if (resultsRemainingTime > 0) {
								// Progress is the time elapsed in the current phase. For example,
								// a delta of 30 s with 12000 ms remaining gives 30000 - 12000 =
								// 18000 against the maximum of 30000 set by setChoise.
								int delta = mUserChoise < 0 ? mWidget.getDeltaTime() : mWidget.getResultsDelta();
								long remTime = mUserChoise < 0 ? remainingTime : resultsRemainingTime;
								int progress = (int) (delta * MS_IN_SEC - remTime);
								mProgress.setProgress(progress);
								int textId = mUserChoise < 0 ? R.string.prediction_timer_text : R.string.prediction_results_timer_text;
								String text = getResources().getString(textId, Utils.getFormattedTime(remTime));
								mResultDescription.setText(text);
								if (mUserChoise > -1) {
				    				mVariants.setEnabled(false);
								}
							}
			    			else if (mUserChoise > -1) {
			    				setChoise(mUserChoise);
			    				fillImage();
			    			}
			    		}
			        }
			    });
			}
		};
		mTimer.scheduleAtFixedRate(task, 0, MS_IN_SEC);
	}

	
	
	/**
	 * A tap stores the tapped index as the choice and reports the interaction along with that
	 * variant's text.
	 */
	private void setOnItemClick(CustomList v) {
		v.setOnItemClickListener(new CustomList.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int pos) {
				setChoise(pos);
				Achievements.INSTANCE.markAsInteracted(mWidget.getId(), mWidget.getType().toString(), mWidget.getVariants()[pos], getContext());
			}
		});
	}
	
	/**
	 * Uses the same type check as the constructor. After re-rendering, the timer is rebuilt so
	 * that the new widget's deadlines drive it.
	 */
	@Override
	public WidgetView update(BaseWidget widgetInfo) {
		if (!widgetInfo.getType().equals(BaseWidget.WidgetType.Prediction))
			throw new RuntimeException(TYPE_ERROR);
		mWidget = (PredictionWidget) widgetInfo;
		fillWidgetView();
		if (mIsAttachedToWindow) {
			tryCancelTimer();
			tryEnableTimer();
		}
		return this;
	}
	
	private void initChoise() {
		Integer choise = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "userChoise");
		if (choise == null)
			choise = -1;
		mUserChoise = choise;
	}
	
	/**
	 * Draws one of three states. With no choice it shows the variant list and the voting
	 * countdown. With a choice and pending results it shows the choice and the results countdown.
	 * With a choice and results due it shows the right or wrong verdict. It also persists the
	 * index, so -1 clears a stored choice.
	 */
	private void setChoise(int index) {
		Resources res = getResources();
		// The colour is reset to blue on each call, and only the wrong-answer branch turns it red.
		mResult.setTextColor(res.getColor(R.color.ss_blue));
		mUserChoise = index;
		getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "userChoise", index);
		long remainingTime = getRemainingTime();
		long resultsRemainingTime = getResultsRemainingTime();
		if (index == -1) {
			mProgress.setMax(mWidget.getDeltaTime() * MS_IN_SEC);
			mResult.setVisibility(View.GONE);
			mResultBlock.setBackgroundResource(0);
			mProgress.setVisibility(View.VISIBLE);
			int progress = (int) (mWidget.getDeltaTime() * MS_IN_SEC - remainingTime);
			mProgress.setProgress(progress);
			mChoiseText.setVisibility(View.GONE);
			mChoiseTitle.setVisibility(View.GONE);
			mVariants.setVisibility(View.VISIBLE);
			// The list also stays enabled when deltaTime is below 1, that is, when there is no
			// voting window. In that case the description is blanked below instead of saying that
			// time is out.
			mVariants.setEnabled(remainingTime > 0 || mWidget.getDeltaTime() < 1);
			if (remainingTime > 0) {
				String time = Utils.getFormattedTime(remainingTime);
				mResultDescription.setText(res.getString(R.string.prediction_timer_text, time));
			}
			else {
				if (mWidget.getDeltaTime() < 1)
					mResultDescription.setText("");
				else
					mResultDescription.setText(R.string.time_is_out);
			}
			mResultDescription.setVisibility(View.VISIBLE);
			mResultDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, mWidget.getDeltaTime() > 0 ? R.drawable.timer : 0, 0);
		}
		else {
			if (resultsRemainingTime > 0) {
				mProgress.setMax(mWidget.getResultsDelta() * MS_IN_SEC);
				mResult.setVisibility(View.GONE);
				mResultBlock.setBackgroundResource(0);
				mResultDescription.setVisibility(View.VISIBLE);
				mVariants.setVisibility(View.GONE);
				mChoiseText.setVisibility(View.VISIBLE);
				mChoiseTitle.setVisibility(View.VISIBLE);
				mProgress.setVisibility(View.VISIBLE);
				int progress = (int) (mWidget.getResultsDelta() * MS_IN_SEC - resultsRemainingTime);
				mProgress.setProgress(progress);
				String time = Utils.getFormattedTime(resultsRemainingTime);
				mResultDescription.setText(res.getString(R.string.prediction_results_timer_text, time));
				mChoiseText.setText(mWidget.getVariants()[index]);
				mResultDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer, 0);
				TranslationManager.INSTANCE.scheduleWidgetRelocate(mWidget);
			}
			else {
				mVariants.setVisibility(View.GONE);
				mChoiseText.setVisibility(View.VISIBLE);
				mChoiseTitle.setVisibility(View.VISIBLE);
				mChoiseText.setText(mWidget.getVariants()[index]);
				mProgress.setVisibility(View.GONE);
				mResult.setVisibility(View.VISIBLE);
				if (mWidget.isRightVariant(index)) {
					mResultBlock.setBackgroundResource(R.drawable.ss_round_rect_mid_blue);
					mResult.setText(R.string.right_prediction_choise);
					int score = mWidget.getScore();
					String text;
					// Worked examples: a score of 21 gives 21 % 100 = 21, which is outside 11..19,
					// and mod10 = 1, so inc_score_1 is used. A score of 12 falls in the teen range
					// and uses inc_score_0_5_9. A score of 23 uses inc_score_2_3_4, and 25 uses
					// inc_score_0_5_9.
					int mod10 = score % 10;
					// pick the plural form matching the score
					if (score % 100 > 10 && score % 100 < 20 || mod10 > 4 || mod10 == 0 )
						text = res.getString(R.string.inc_score_0_5_9, score);
					else if (mod10 == 1) {
						text = res.getString(R.string.inc_score_1, score);
					}
					else {
						text = res.getString(R.string.inc_score_2_3_4, score);
					}
					mResultDescription.setText(text);
					mResultDescription.setVisibility(View.VISIBLE);
					mResultDescription.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bonus_star, 0);
				}
				else {
					mResultBlock.setBackgroundResource(R.drawable.ss_round_rect_lt_red);
					mResult.setText(R.string.wrong_choise);
					mResultDescription.setVisibility(View.GONE);
					mResult.setTextColor(getResources().getColor(R.color.ss_red));
				}
			}
		}
		String title;
		// The alternative text replaces the title only in the results-due state, which is the same
		// condition fillImage uses to pick result images.
		if (mUserChoise > -1 && resultsRemainingTime < 1 && mWidget.getAlternativeText() != null)
			title = mWidget.getAlternativeText();
		else
			title = mWidget.getTitle();
		if (TextUtils.isEmpty(title))
			mTitle.setVisibility(View.GONE);
		else {
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(title);
		}
	}

	/**
	 * The order matters here. The choice must be restored before setChoise and fillImage read
	 * mUserChoise.
	 */
	private void fillWidgetView() {
		changeShareButtonState();
		initChoise();
		mAdapter.notifyDataSetChanged();
		setChoise(mUserChoise);
		fillImage();
	}

	private void fillImage() {
		BaseWidget.BaseImage[] imgs = null;
		// Result images replace the regular ones only after results are due, and only when the
		// widget supplies them.
		if (mUserChoise > -1 && getResultsRemainingTime() < 1 && mWidget.getResultImages() != null)
			imgs = mWidget.getResultImages();
		else
			imgs = mWidget.getImages();
		if (imgs == null)
			mPhotoContainer.setVisibility(View.GONE);
		else {
			mPhotoContainer.setVisibility(View.VISIBLE);
			// Several images use a pager and a single image uses a plain view. Each is built only
			// when the other one was shown, and the other reference is nulled so the next switch
			// rebuilds it.
			if (imgs.length > 1) {
				SimplePagerAdapter adapter;
				if (mPager == null) {
					mPhotoContainer.removeAllViews();
					mPhoto = null;
					mPager = new ViewPagerWithIndicator(getContext());
					mPhotoContainer.addView(mPager);
					adapter = new SimplePagerAdapter();
					mPager.setAdapter(adapter);
				}
				else {
					adapter = (SimplePagerAdapter) mPager.getAdapter();
				}
				adapter.setImages(imgs, null);
				if (imgs != null)
					mPager.createIndicators(imgs.length);
	
				// Restores the last page viewed, defaulting to 0. The listener below saves each
				// newly selected page.
				Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
				mPager.setCurrentItem(page != null ? page : 0, false);
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
					}
	
					@Override
					public void onPageScrollStateChanged(int state) {}
	
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
				});
			}
			else if (imgs.length > 0) {
				if (mPhoto == null) {
					mPhotoContainer.removeAllViews();
					mPager = null;
					mPhoto = new RecyclingImageView(getContext());
					mPhotoContainer.addView(mPhoto);
				}
				mPhotoFetcher.loadPhoto(imgs[0], mPhoto, mDisplayWidth, 0, false);
			}
			else
				mPhotoContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Computes the voting deadline, clamped at 0. For example, a recognition time of 1000000 with
	 * a delta of 30 at a current time of 1010000 gives 1000000 + 30000 - 1010000 = 20000 ms.
	 */
	private long getRemainingTime() {
		long time = (mWidget.getRecognitionTime() + mWidget.getDeltaTime() * MS_IN_SEC) - System.currentTimeMillis();
		if (time < 0)
			time = 0;
		return time;
	}
	
	/**
	 * Works like getRemainingTime but measures against the results delta.
	 */
	private long getResultsRemainingTime() {
		long time = (mWidget.getRecognitionTime() + mWidget.getResultsDelta() * MS_IN_SEC) - System.currentTimeMillis();
		if (time < 0)
			time = 0;
		return time;
	}
	
	@Override
	public BaseWidget getWidgetInfo() {
		return mWidget;
	}
	
	@Override
	public String getTextForSharing() {
		// Builds the share text: the title, a newline, then each variant on its own line.
		StringBuilder builder = new StringBuilder();
		String[] variants = mWidget.getVariants();
		for (String variant : variants)
			builder.append(variant).append("\n");
		return Utils.concatStrings(mWidget.getTitle(), "\n", builder.toString());
	}
	
	@Override
	public String getImageUrlForSharing() {
		// Always uses the regular images, with the pager selecting the current page, even when
		// result images are on screen.
		return getCurrentImageUrl(mWidget.getImages(), mPager);
	}
	
	@Override
	protected long getUid() {
		return mWidget.getId();
	}
	
	
	/**
	 * Backs the variant list. getCount returns 0 until a widget with variants is set, so the list
	 * stays empty before the first fill.
	 */
	private class Adapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public Adapter() {
			mInflater = LayoutInflater.from(getContext());
		}
		
		@Override
		public int getCount() {
			return mWidget == null || mWidget.getVariants() == null ? 0 : mWidget.getVariants().length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TextView v;
			// Reuses a recycled row when one is given. The item layout's root must be a TextView
			// for the cast to hold.
			if (convertView == null)
				v = (TextView) mInflater.inflate(R.layout.widget_prediction_item, parent, false);
			else
				v = (TextView) convertView;
			v.setText(mWidget.getVariants()[pos]);
			return v;
		}
		
	}
}
