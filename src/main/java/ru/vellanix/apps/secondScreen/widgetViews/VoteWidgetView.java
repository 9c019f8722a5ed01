/*
 * Renders a timed poll: a title, one image or a pager of images, a list of answer variants, and a
 * progress bar with a countdown. Voting closes deltaTime seconds after the widget's recognition
 * time. A Timer runs only while the view is attached and ticks once a second on the main thread to
 * advance the bar. Tapping a variant sends the vote in the background and then pulls results. The
 * chosen index and the active image page are kept in session storage keyed by widget id, so a
 * rebuilt view restores them. Once results exist, the adapter switches its rows to percentage
 * bars.
 */
package ru.vellanix.apps.secondScreen.widgetViews;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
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

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import ru.vellanix.apps.secondScreen.NetConfig;
import ru.vellanix.apps.secondScreen.Network;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.PhotoFetcher.RecyclingImageView;
import ru.vellanix.apps.secondScreen.SimplePagerAdapter;
import ru.vellanix.apps.secondScreen.ViewPagerWithIndicator;
import ru.vellanix.apps.secondScreen.WidgetStateStorage;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.VoteWidget;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

public class VoteWidgetView extends WidgetView {
	
	private static final int MS_IN_SEC = 1000;

	private TextView mTitle;
	
	private ViewPagerWithIndicator mPager;
	
	private TextView mText;
	
	private ProgressBar mProgress;

	/**
	 * Set when a vote is sent and cleared when results arrive or a new widget is bound; while it
	 * is set, setChoise does not start its own pull.
	 */
	private boolean mResultsAlreadyPulling;

	private Adapter mAdapter;
	
	private ImageView mPhoto;
	
	private ViewGroup mPhotoContainer;
	
	/**
	 * Index of the variant the user voted for, or -1 for no vote yet; it is mirrored in session
	 * storage under "userChoise".
	 */
	private int mUserChoise;

	private PhotoFetcher mPhotoFetcher;

	private int mDisplayWidth;

	private boolean mIsAttachedToWindow = false;

	/**
	 * Replaced on each enableTimer call, because a cancelled Timer cannot be scheduled again.
	 */
	private Timer mTimer;

	private CustomList mVariants;

	private VoteWidget mWidget;


    public VoteWidgetView(Context context, WidgetStateStorage widgetStateStorage) {
        super(context, widgetStateStorage);
        super.setType(BaseWidget.WidgetType.Vote);
    }
    /**
     * Resets the results flag so the new widget can pull its own results.
     */
    public VoteWidgetView(Context context, BaseWidget widgetInfo, WidgetStateStorage widgetStateStorage) {
    	this(context, widgetStateStorage);
        if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Vote)) {
            throw new RuntimeException(TYPE_ERROR);
        } else {
            mWidget = (VoteWidget) widgetInfo;
            mResultsAlreadyPulling = false;
        }
        fillWidgetView();
    }

    /**
     * The attach listener is registered last, so the timer only starts once the view is in a
     * window and every view above is already bound.
     */
    @Override
    protected void onCreate(ViewGroup parent) {
    	Resources res = getResources();
    	mPhotoFetcher = PhotoFetcher.getInstance(getContext(), null);
        View v = LayoutInflater.from(getContext()).inflate(R.layout.widget_vote, parent, true);
        mTitle = (TextView) v.findViewById(R.id.title);
        mPhotoContainer = (ViewGroup)v.findViewById(R.id.photoContainer);
        mVariants = (CustomList)v.findViewById(R.id.variant_list);
        mVariants.setDividerColor(res.getColor(R.color.ss_dk_gray));
        mVariants.setDividerHeight((int) res.getDimension(R.dimen.ss_lv_divider_height));
        mAdapter = new Adapter();
        mVariants.setAdapter(mAdapter);
        setOnItemClick(mVariants);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        mText = (TextView)v.findViewById(R.id.text);
        mDisplayWidth = res.getDisplayMetrics().widthPixels;
        setOnAttachListener();
    }
    
    private void setOnAttachListener() {
		this.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			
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
     * cancel stops future ticks and purge drops the cancelled task. mTimer stays non-null, and
     * cancelling an already cancelled Timer has no effect, so repeated calls do no harm.
     */
    private void tryCancelTimer() {
		if ( mTimer != null ) {
			mTimer.cancel();
			mTimer.purge();
		}
    }
    
    private void tryEnableTimer() {
    	if ( getRemainingTime() > 0 ) {
    		enableTimer();
    	}
    }
    
    /**
     * Timer threads must not touch views, so each tick posts its work to the main looper. A tick
     * stops the timer once time runs out or a choice exists. While voting is still open, it sets
     * the bar to the elapsed milliseconds and refreshes the countdown; otherwise it redraws
     * through setChoise.
     */
    private void enableTimer() {
    	mTimer = new Timer();
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						final long remainingTime = getRemainingTime();
						if ( remainingTime < 1 || mUserChoise > -1 ) {
							tryCancelTimer();
						}
						if ( mProgress != null ) {
							if ( remainingTime > 0 && mUserChoise < 0 ) {
								int progress = (int) ( mWidget.getDeltaTime() * MS_IN_SEC - remainingTime );
								mProgress.setProgress(progress);
								mText.setText(getRemainingTimeText());
							} else {
								setChoise(mUserChoise);
							}
						}
					}
				});
			}
		};
		mTimer.scheduleAtFixedRate(task, 0, MS_IN_SEC); // single update in second
    }
    
    /**
     * executeOnExecutor runs onPreExecute synchronously on this thread, which sets
     * mResultsAlreadyPulling before setChoise runs. setChoise therefore skips pulling, and
     * VoteResultSender pulls the results once the vote request has finished.
     */
    private void setOnItemClick(CustomList v) {
    	v.setOnItemClickListener(new CustomList.OnItemClickListener() {
			
			@Override
			public void onItemClick(View view, int pos) {
				new VoteResultSender(getContext(),mWidget.getId(),mWidget.getVariants()[pos]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				setChoise(pos);
			}
		});
	}
    
	/**
	 * When the view is attached, the timer is restarted so its ticks use the new widget's
	 * deadline.
	 */
	@Override
	public WidgetView update(BaseWidget widgetInfo) {
		if(!widgetInfo.getType().equals(BaseWidget.WidgetType.Vote)) {
            throw new RuntimeException(TYPE_ERROR);
        } else {
            mWidget = (VoteWidget) widgetInfo;
            mResultsAlreadyPulling = false;
        }
        fillWidgetView();
        if ( mIsAttachedToWindow ) {
        	tryCancelTimer();
        	tryEnableTimer();
        }
		return this;
	}
	
	/**
	 * A missing stored entry means no vote and maps to -1.
	 */
	private void initChoise() {
		Integer userChoise = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "userChoise");
		userChoise = userChoise != null ? userChoise : -1;
		mUserChoise = userChoise; 
	}
	
	/**
	 * The list accepts taps only while nothing is chosen and time remains.
	 */
	private void setChoise(int index) {
		mUserChoise = index;
		getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "userChoise", index);
		mVariants.setItemChecked(index, true);
		if ( index == -1 && getRemainingTime() > 0 ) {
			mVariants.setEnabled(true);
		} else {
			mVariants.setEnabled(false);
		}
		if ( index > -1 ) {
			Resources res = getResources();
			mProgress.setProgress(mProgress.getMax());
			String str;
        	int score = mWidget.getScore();
        	// Picks the plural form from the last digits: 11–19 and endings 0 or 5–9 use the first
        	// form, ending 1 uses the second, and endings 2–4 use the third. For example, 12 and
        	// 111 give the first form, 21 the second and 23 the third.
        	int score_mod_10 = score % 10;
        	if ( (score % 100) > 10 && (score % 100) < 20 || score_mod_10 > 4 || score_mod_10 == 0 ) {
        		 str = res.getString(R.string.inc_score_0_5_9,score);
        	} else if ( score_mod_10 == 1 ) {
        		 str = res.getString(R.string.inc_score_1,score);
        	} else {
        		str = res.getString(R.string.inc_score_2_3_4,score);
        	}
			mText.setText(res.getString(R.string.vote_score_prefix)+" "+str);
			mText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bonus_star, 0);
		} else {
			if ( getRemainingTime() < 1 ) {
				mProgress.setProgress(mProgress.getMax());
			}
			mText.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.time,0);
			mText.setText(getRemainingTimeText());
		}
		// Results are fetched once voting is over for this user, either by a vote or by timeout,
		// unless they are already present or being fetched.
		if ( index > -1 || getRemainingTime() < 1 ) {
			if ( !mWidget.hasVoteResults() && !mResultsAlreadyPulling ) {
				pullResults();
			}	
		}
	}
	
	/**
	 * When results arrive, refreshing the adapter switches its rows to result bars, and the flag
	 * is cleared.
	 */
	private void pullResults() {
		mWidget.pullResults(new VoteWidget.OnReceiveVoteResults() {
			@Override
			public void onRecieveVoteResults(VoteWidget.VoteResult[] results) {
				mAdapter.notifyDataSetChanged();
				mResultsAlreadyPulling = false;
			}
		},getContext());
	}
	
	private String getRemainingTimeText() {
		long remainingTime = getRemainingTime();
		Resources res = getResources();
		String text;
		if ( remainingTime > 0 ) {
			String str = Utils.getFormattedTime(remainingTime);
			text = res.getString(R.string.prediction_timer_text,str);
		} else {
			text = res.getString(R.string.time_is_out);
		}
		return text;
	}

	/**
	 * The steps run in a set order: the bar's max is set before its progress, the stored choice is
	 * loaded before setChoise applies it, and the adapter is refreshed before a row is checked.
	 * For example, deltaTime 60 with 15000 ms left gives a max of 60000 and a progress of 45000.
	 */
	private void fillWidgetView() {
		changeShareButtonState();
		mProgress.setMax(this.mWidget.getDeltaTime() * MS_IN_SEC);
		final long remainingTime = getRemainingTime();
		int progress = (int) ( mWidget.getDeltaTime() * MS_IN_SEC - remainingTime );
		mProgress.setProgress(progress);
		initChoise();
		mAdapter.notifyDataSetChanged();
		setChoise(mUserChoise);
		fillImage();
		if ( TextUtils.isEmpty(mWidget.getTitle()) ) {
			mTitle.setVisibility(GONE);
		} else {
			mTitle.setVisibility(VISIBLE);
			mTitle.setText(mWidget.getTitle());
		}
	}
	
	
	/**
	 * The image count picks the layout. More than one image gives a pager with indicators that
	 * restores and saves the active page. Exactly one gives a single RecyclingImageView loaded at
	 * display width. Null or empty hides the container. Switching modes clears the container and
	 * drops the other view's reference, so the next call rebuilds it.
	 */
	private void fillImage() {
		final BaseWidget.BaseImage[] imgs = this.mWidget.getImages();
		if ( imgs == null ) {
			mPhotoContainer.setVisibility(GONE);
		} else {
			mPhotoContainer.setVisibility(VISIBLE);
			if ( imgs.length > 1 ) {
				SimplePagerAdapter adapter;
				if ( mPager == null ) {
					mPhotoContainer.removeAllViews();
					mPhoto = null;
					mPager = new ViewPagerWithIndicator(getContext());
					mPhotoContainer.addView(mPager);
					adapter = new SimplePagerAdapter();
					mPager.setAdapter(adapter);
				} else {
					adapter = (SimplePagerAdapter)mPager.getAdapter();
				}
				adapter.setImages(imgs,null);
				if ( imgs != null ) {
					mPager.createIndicators(imgs.length);
				}
				// Restores the page last viewed for this widget, or the first page if none is
				// stored.
				Integer page = getWidgetStateStorage().getSessionIntParameter(mWidget.getId(), "activePage");
				mPager.setCurrentItem(page != null ? page : 0,false);
				mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						getWidgetStateStorage().saveSessionIntParameter(mWidget.getId(), "activePage", position);
					}
					
					@Override
					public void onPageScrolled(int position, float arg1, int arg2) {	
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {	
					}
				});
			} else if ( imgs.length > 0 ) {
					if ( mPhoto == null ) {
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
	
	/**
	 * Computed in epoch milliseconds as recognition time plus deltaTime seconds minus now, and
	 * clamped so it never goes below 0.
	 */
	private long getRemainingTime() {
		long time = mWidget.getRecognitionTime() + mWidget.getDeltaTime() * MS_IN_SEC - System.currentTimeMillis();
		time = ( time < 0 ) ? 0 : time;
		return time;
	}
	
	/**
	 * Rows show plain variant text until results exist, then a bar with a percentage;
	 * getItemViewType returns 0 or 1 to match.
	 */
	private class Adapter extends BaseAdapter {
		
		private static final int TYPES_COUNT = 2; 
		private LayoutInflater mInflater;
		private final DecimalFormat format;
		
		public Adapter() {
			mInflater = LayoutInflater.from(getContext());
			// Percentages print as whole numbers with at most three integer digits, and halves
			// round down, so 12.5 becomes 12.
			format = new DecimalFormat();
			format.setMaximumIntegerDigits(3);
			format.setMaximumFractionDigits(0);
			format .setRoundingMode(RoundingMode.HALF_DOWN);

		}

		@Override
		public int getCount() {
			// Results take precedence over variants; with no widget, or with neither array
			// present, the list is empty.
			int count = 0;
			if ( mWidget != null ) {
				if ( mWidget.hasVoteResults() ) {
					count = mWidget.getVoteResults().length;
				} else if ( mWidget.getVariants() != null ) {
					count = mWidget.getVariants().length;
				}
			}
			return count;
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
		public int getItemViewType(int position) {
			return mWidget.hasVoteResults() ? 1 : 0;
		}
		
		@Override
		public int getViewTypeCount() {
			return TYPES_COUNT;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v;
			if ( mWidget.hasVoteResults() ) {
				Resources res = getResources();
				// Result rows carry a Holder tag and variant rows carry none, so a recycled view
				// of the other kind is inflated anew.
				if ( convertView == null || convertView.getTag() == null   ) {
	    			v = mInflater.inflate(R.layout.widget_vote_result_item, parent, false);
	    		} else {
	    			v = convertView;
	    		}
				Holder holder = (Holder)v.getTag();
				if ( holder == null ) {
					holder = new Holder();
					holder.text = (TextView)v.findViewById(R.id.variant_text);
					holder.value = (TextView)v.findViewById(R.id.variant_value);
					holder.progress = (ProgressBar)v.findViewById(R.id.variant_progress);
					v.setTag(holder);
				}
				VoteWidget.VoteResult[] votes = mWidget.getVoteResults();
				// Each bar's max is the total vote count, so the bars are proportional. A zero
				// total becomes 1, which gives every row 0% instead of a division by zero. For
				// example, counts 1 and 2 give a sum of 3, and the first row's 33.33 prints as
				// "33%".
				int sum = 0;
				for(VoteWidget.VoteResult vr : votes ) {
					sum += vr.getVariantVotesCount();
				}
				if ( sum == 0 ) {
					sum = 1;
				}
				holder.progress.setMax(sum);
				VoteWidget.VoteResult vr = votes[pos];
				holder.progress.setProgress(vr.getVariantVotesCount());
				holder.text.setText(vr.getVariantName());
				float value = vr.getVariantVotesCount() * 100.f / sum;
				holder.value.setText(format.format(value)+"%");
				holder.progress.setProgressDrawable(res.getDrawable(pos == mUserChoise ? R.drawable.ss_vote_progress_bar_red : R.drawable.ss_vote_progress_bar_blue));
			} else {
				if ( convertView == null || convertView.getTag() != null  ) {
	    			v = mInflater.inflate(R.layout.widget_prediction_item, parent, false);
	    		} else {
	    			v = convertView;
	    		}
				((TextView)v).setText(mWidget.getVariants()[pos]);
			}
			return v;	
		}
	}
	
	private static class Holder {
		TextView text;
		TextView value;
		ProgressBar progress;
	}
	
	/**
	 * Sends the chosen variant as a signed GET request and then triggers the results pull.
	 */
	private class VoteResultSender extends AsyncTask<Void, Void, Boolean> {

		private Context mContext;

		private String mVariant;

		private long mWidgetId;

		final static private String METHOD_ADDRESS = "vote"; 

		public VoteResultSender(Context context, long widgetId, String variant) {
			mContext = context;
			mVariant = variant;
			mWidgetId = widgetId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mResultsAlreadyPulling = true;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The TreeMap hands the parameters to the signing helper in key order.
			TreeMap<String, String> get_params = new TreeMap<String, String>();
			get_params.put("udid", Utils.getDeviceId(mContext)+"");
			get_params.put("w_id",mWidgetId+"");
			get_params.put("vote", mVariant);
			String signature_path = NetConfig.INSTANCE.getDemonUrl()+"/" + METHOD_ADDRESS ;
			final String secretKey = "YOUR_VIDEOMORE_SECRET_KEY";
			final String url = Utils.getSignedRequestUrlForVideomore(signature_path, get_params, secretKey);
			Network.getStringFromGetRequest(url);  
			return true;
		}

		/**
		 * Runs on the main thread after the request completes, so the results are pulled after the
		 * vote has been sent.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pullResults();
		}

	};
	
	@Override
	public BaseWidget getWidgetInfo() {
		return mWidget;
	}
	/**
	 * Shares the title followed by one line per row: "name: count" when results exist, otherwise
	 * just the variant names.
	 */
	@Override
	public String getTextForSharing() {
		StringBuilder voteResult = new StringBuilder();
        if (this.mWidget.hasVoteResults()) {
            VoteWidget.VoteResult[] voteResults = this.mWidget.getVoteResults();
            for (VoteWidget.VoteResult r : voteResults) {
                voteResult.append(r.getVariantName()).append(": ").append(r.getVariantVotesCount()).append("\n");
            }
        } else {
            String[] varients = mWidget.getVariants();
            for (String r : varients) {
                voteResult.append(r).append("\n");
            }
        }
		return Utils.concatStrings(mWidget.getTitle(), "\n", voteResult.toString());
	}
	
	@Override
	public String getImageUrlForSharing() {
		return getCurrentImageUrl(this.mWidget.getImages(), mPager);
	}
	
	@Override
	protected long getUid() {
		return mWidget.getId();
	}
	
}
