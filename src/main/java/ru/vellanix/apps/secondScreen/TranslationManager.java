/*
 * Drives the second-screen feed for a recognized broadcast. A background AsyncTask records audio
 * through the recognition library and gets a track id and a playback offset in a loop. Once the
 * same new id is heard twice in a row, the task downloads that track's scenario and parses it into
 * sorted widgets. Each later recognition moves a time window forward and pushes the scenario
 * widgets inside it into mWidgets and out to registered listeners. Timers add or relocate single
 * widgets later, and addArchiveToTranslation back-fills widgets that were due before the viewer
 * joined.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.widgets.AchievementWidget;
import ru.vellanix.apps.secondScreen.widgets.ArchiveWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget.WidgetType;
import ru.vellanix.apps.secondScreen.widgets.DeleteWidget;
import ru.vellanix.apps.secondScreen.widgets.EpisodeWidget;
import ru.vellanix.apps.secondScreen.widgets.RelocatableWidget;
import ru.vellanix.apps.secondScreen.widgets.ThisIsSSWidget;
import ru.vellanix.apps.secondScreen.widgets.WidgetFactory;
import ru.vellanix.secondscreenlibrary.Telezam;

import sts.molodezhka.basic.MolodezhkaApplication;

/**
 * Класс контролирует все происходящее с телезам и передает обновления обновления, которые хранятся в данном случае в этом классе
 */
public enum TranslationManager {
	/**
	 * Single enum constant, so exactly one manager exists and its constructor runs once, on first
	 * access.
	 */
	INSTANCE;

	private static final String TAG = "TranslationManager";
	private static final String SECRET = "YOUR_TELEZAM_SECRET";
	private static final String PID = "YOUR_TELEZAM_PID";
	
	/**
	 * Callbacks are invoked from the recognizer thread, from Timer threads or from the thread
	 * calling addArchiveToTranslation, always while holding the mListeners lock.
	 */
	public interface OnTranslationUpdateListener {
		public void onTranslationUpdate(BaseWidget[] widgets);
		public void onShowUnrecognizedWidgets(ArrayList<BaseWidget> widgets);
		public void clearWidgets();
	}
		
	// сколько раз подряд должна распознаться новая трансляция, чтобы на неё переключиться
	private static final int REC_COUNT_TO_CHANGE_TRANSLATION = 2;	
	/**
	 * Takes the first run of digits when the season arrives as text, e.g. "S2" gives 2.
	 */
	private static final Pattern SEASON_PATTERN = Pattern.compile("\\d+");
	
	private static final int VIBRATION_TIME = 200;
	
	/**
	 * Seconds of lookahead past the shifted current offset in isBelongs, and the fallback window
	 * length in getLeftIntervalBorder.
	 */
	private static final int TIME_DELTA = 2;
	/**
	 * Seconds by which widget times are compared ahead of the recognized offset; also added to the
	 * offset passed to setRecognized.
	 */
	private static final int TIME_SHIFT = 5;
	
	/**
	 * A gap between consecutive recognitions of this many seconds or more is treated as a jump,
	 * not as continuous playback.
	 */
	private static final int MAX_INTERVAL_DURATION = 45;
	
	// смещение для тестового распознавания
	private static int fakeOffset = 0;
	
	/**
	 * Locked on itself for every read and write.
	 */
	private LinkedList<OnTranslationUpdateListener> mListeners = new LinkedList<>();
	
	/**
	 * Pending per-widget timers; an entry removes itself after firing, and a key already present
	 * blocks rescheduling.
	 */
	private Map<RelocatableWidget, Timer> mRelocators = new HashMap<>();
	private Map<BaseWidget, Timer> mScheduledAddition = new HashMap<>();
	
	/**
	 * Guards mWidgets, mScenarioWidgets, mArchiveShown and mTranslationStartTime.
	 */
	private final Object mWidgetsLock = new Object();
	/**
	 * Held for the whole recognition loop, so a recognizer started after stop() waits until the
	 * previous one leaves its loop.
	 */
	private final Object mRecognitionLock = new Object();
	
	/**
	 * Widgets currently shown, in display order.
	 */
	private ArrayList<BaseWidget> mWidgets;
	/**
	 * Rebuilt by updateScenario as a ThisIsSS widget plus the parsed widgets, sorted with
	 * BaseWidget.Comparator.
	 */
	private ArrayList<BaseWidget> mScenarioWidgets;
	private TranslationRecognizer mRecognizer;
	
	/**
	 * Set once the archive has been back-filled; reset on a track change so it can run again for
	 * the new track.
	 */
	private boolean mArchiveShown;
	/**
	 * Id of the track whose scenario is loaded; -1 until the first switch, so the first recognized
	 * id becomes a candidate.
	 */
	private long mTranslation = -1;
	private long mCurrentTranslation;
	/**
	 * Left border at which the archive placeholder was added; addArchiveToTranslation back-fills
	 * widgets due before this plus TIME_SHIFT.
	 */
	private long mTranslationStartTime;
	/**
	 * Offset of the previous accepted recognition, the default left border of the next window.
	 */
	private long mPrevRecOffset;
	private long mCurrentOffset;
	
	// Кандидат на новую трансляцию: id, смещение первого распознавания и число распознаваний подряд
	private long mTempTranslation;
	private long mFirstTempOffset; 
	private int mTempCount = 0;
	
	private Context mApplicationContext = MolodezhkaApplication.context;

	/**
	 * Initializes the recognition library, then seeds both lists with the same ThisIsSS widget so
	 * it is visible before any track is recognized.
	 */
	TranslationManager() {
		Telezam.init(mApplicationContext, TranslationManager.PID, TranslationManager.SECRET);
		
		mWidgets = new ArrayList<>();
		mScenarioWidgets = new ArrayList<>();
		initializeScenarioWidgets();
		
		mWidgets.add(mScenarioWidgets.get(0));
	}

	/**
	 * Clears the scenario and re-adds a fresh ThisIsSS widget, which updateListeners later sends
	 * out as a start widget.
	 */
	private void initializeScenarioWidgets() {
		mScenarioWidgets.clear();
		mScenarioWidgets.add(new ThisIsSSWidget(mApplicationContext));
	}
	
	/**
	 * Creates a task only when none exists or the last one was cancelled, so repeated calls while
	 * it runs do nothing.
	 */
	public void start() {
		if (mRecognizer == null || mRecognizer.isCancelled()) {
			mRecognizer = new TranslationRecognizer();
			mRecognizer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * cancel(false) does not interrupt; the loop sees the cancellation at its next isCancelled
	 * check, after the current recording.
	 */
	public void stop() {
		if (mRecognizer != null) {
			mRecognizer.cancel(false);
		}
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while the recognizer changes the
	 * list.
	 */
	public BaseWidget[] getAllWidgets() {
		synchronized (mWidgetsLock) {
			BaseWidget[] widgets = new BaseWidget[mWidgets.size()];
			return mWidgets.toArray(widgets);
		}
	}
	
	public void addListener(OnTranslationUpdateListener listener) {
		synchronized (mListeners) {
			if (!mListeners.contains(listener)) {
				mListeners.add(listener);
			}
		}
	}
	
	public void removeListener(OnTranslationUpdateListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Appends without notifying listeners and without a duplicate check.
	 */
	public void saveAchievementWidget(AchievementWidget widget) {
		synchronized (mWidgetsLock) {
			mWidgets.add(widget);
		}
	}
	
	/**
	 * A widget counts as archive only if it is persistent, not an overlay, has a time other than
	 * -1 and is none of the interactive types Prediction, Quiz, Vote or CatchFrame.
	 */
	private static boolean isArchiveWidget(BaseWidget widget) {
		return !widget.isTemporary()
				&& !widget.isOverlayWidget()
				&& widget.getTime() > -1
				&& widget.getType() != WidgetType.Prediction
				&& widget.getType() != WidgetType.Quiz
				&& widget.getType() != WidgetType.Vote
				&& widget.getType() != WidgetType.CatchFrame;
	}
	
	/**
	 * Считает, сколько архивных виджетов сценария показано до момента maxOffset
	 * с учетом виджетов удаления
	 */
	private static int getShownWidgetCount(Collection<BaseWidget> scenario, long maxOffset) {
		int shownCount = 0;
		int i = 0;
		// Stops at the first widget at or past maxOffset; each archive widget adds one, and an
		// archive Delete widget subtracts one for every earlier archive widget it matches by
		// equalsWithoutType. Example: A at 10, B at 20 and a Delete of A at 30 with maxOffset 40
		// give 1, 2, then 1.
		for (BaseWidget cur : scenario) {
			i++;
			if (cur.getTime() >= maxOffset) {
				break;
			}
			
			if (isArchiveWidget(cur)) {
				if (cur.getType()  == WidgetType.Delete) {
					int j = 0;
					for (BaseWidget w : scenario) {
						// i is the 1-based position of cur, so this inner scan visits only the
						// widgets before it.
						if (++j >= i) {
							break;
						}
						if (w.equalsWithoutType(cur) && isArchiveWidget(w)) {
							shownCount--;
						}
					}
				} else {
					shownCount++;
				}
			}
		}
		return shownCount;
	}
	
	/**
	 * Back-fills archive widgets once per track, placing them after the leading Episode and
	 * ThisIsSS widgets and reporting them through onShowUnrecognizedWidgets.
	 */
	public void addArchiveToTranslation() {
		synchronized (mWidgetsLock) {
			if (!mArchiveShown) {
				ArchiveWidget ourArchiveWidget = new ArchiveWidget();
				// Removes the first entry equal to a new ArchiveWidget before the real archive
				// widgets go in.
				mWidgets.remove(ourArchiveWidget);
				
				// позиция сразу после начальных виджетов эпизода и ThisIsSS
				int pos = 0;
				int count = mWidgets.size();
				// Example: [ThisIsSS, Episode, X] leaves pos at 2, so back-filled widgets land
				// before X in scenario order.
				for (; pos < count; pos++) {
					WidgetType t = mWidgets.get(pos).getType();
					if (t != WidgetType.Episode && t != WidgetType.ThisIsSS) {
						break;
					}
				}
				
				ArrayList<BaseWidget> newWidgets = new ArrayList<>();
				// Inserts in scenario order the widgets before the live window's start,
				// mTranslationStartTime + TIME_SHIFT; the live updates deliver the rest. Delete
				// widgets remove their counterparts instead of being shown.
				for (BaseWidget widget : mScenarioWidgets) {
					if (widget.getTime() >= mTranslationStartTime + TIME_SHIFT) {
						break;
					} else if (isArchiveWidget(widget)) {
						if (widget.getType() == WidgetType.Delete) {
							BaseWidget.removeAllEqualsWithoutType(mWidgets, widget);
						} else {
							mWidgets.add(pos++, widget);
							newWidgets.add(widget);
						}
					}
				}
				
				synchronized (mListeners) {
					for (OnTranslationUpdateListener listener : mListeners) {
						listener.onShowUnrecognizedWidgets(newWidgets);
					}
				}
				
				mArchiveShown = true;
			}
		}
	}
	
	
	// вибрация
	private static void vibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 200 milliseconds
		if (!MolodezhkaApplication.isSilentModeEnabled() && v.hasVibrator()) {
			v.vibrate(VIBRATION_TIME);
		}
	}
	
	
	
	/*************************************************** WIDGETS RELOCATION **********************************/
	/**
	 * Удалить переносимый на другое время виджет из расписания
	 * @param widget
	 */
	public void removeRelocationFromSchedule(RelocatableWidget widget) {
		// Cancelling the Timer discards its pending task and ends its thread; a widget with no
		// entry is ignored.
		synchronized (mRelocators) {
			Timer timer = mRelocators.remove(widget);
			if (timer != null) {
				timer.cancel();
			}
		}
	}
	
	/**
	 * Поместить в расписание переносимый виджет
	 * @param widget
	 */
	public void scheduleWidgetRelocate(final RelocatableWidget widget) {
		synchronized (mRelocators) {
			if (!mRelocators.containsKey(widget)) {
				// getRecognitionTime is measured in milliseconds against the clock, while the
				// delta is in seconds. Example: recognized at T ms with a delta of 30 fires at
				// T+30000; a moment already past (delay below 1 ms) schedules nothing.
				long delay = (widget.getRecognitionTime() + widget.getRelocateDeltaTime() * 1000) - System.currentTimeMillis();
				if (delay >= 1) {
					Timer timer = new Timer();
					TimerTask task = new TimerTask() {
						@Override
						public void run() {
							BaseWidget[] widgets = null;
							synchronized(mWidgetsLock) {
								// Only a widget still shown is moved; if it was removed meanwhile,
								// the task just unregisters itself.
								if (mWidgets.remove(widget)) {
									// переносим виджет в конец списка
									mWidgets.add(widget);
									// Listeners receive a DeleteWidget for the widget at its old
									// time and then the widget again, matching its move to the end
									// of mWidgets.
									widgets = new BaseWidget[]{ DeleteWidget.forWidget(widget, widget.getTime()), widget};
								}
							}
							if (widgets != null) {
								vibrate(mApplicationContext);
								synchronized (mListeners) {
									for (OnTranslationUpdateListener upd : mListeners) {
										upd.onTranslationUpdate(widgets);
									}
								}
							}
							
							
							
							// Removing the entry lets the same widget be scheduled again later.
							synchronized (mRelocators) {
								TranslationManager.this.mRelocators.remove(widget);
							}
						}
					};
					
					timer.schedule(task, delay);
					mRelocators.put(widget, timer);
				}
			}
		}
	}	
	
	/**
	 * Отменяет все запланированные переносы виджетов
	 */
	private void clearWidgetRelocation() {
		// Called on a track change so that no earlier relocation fires into the new track's list.
		synchronized (mRelocators) {
			Collection<Timer> timers = mRelocators.values();
			for (Timer timer : timers) {
				timer.cancel();
				timer.purge();
			}
			
			mRelocators.clear();
		}
	}

	
	/**************************************** WIDGETS SCHEDULE ADDING ********************************************/
	public void removeWidgetAddition(BaseWidget widget) {
		synchronized (mScheduledAddition) {
			Timer timer = mScheduledAddition.remove(widget);
			if (timer != null) {
				timer.cancel();
				timer.purge();
			}
		}
	}
	
	private void clearWidgetAddition() {
		synchronized (mScheduledAddition) {
			Collection<Timer> timers = mScheduledAddition.values();
			for (Timer timer : timers) {
				timer.cancel();
				timer.purge();
			}
			
			mScheduledAddition.clear();
		}
	}
	
	/**
	 * Добавлеяет виджет в трансляцию через время delay
	 * @param widget
	 * @param delay
	 */
	public void scheduleWidgetAddition(final BaseWidget widget, long delay) {
		// Ignores a widget that already has a pending addition, and any negative delay; a delay of
		// 0 runs on the Timer thread almost at once.
		synchronized (mScheduledAddition) {
			if (!mScheduledAddition.containsKey(widget) && delay >= 0) {
				Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						final BaseWidget[] widgets = new BaseWidget[]{ widget };
						// Stamps the offset current when the timer fires, not when it was
						// scheduled, shifted as in updateListeners.
						widget.setRecognized(mCurrentOffset + TIME_SHIFT);
						synchronized(mWidgetsLock) {
							// No duplicate check here, unlike updateListeners, which skips widgets
							// already shown.
							mWidgets.add(widget);
						}
						
						vibrate(mApplicationContext);
						
						synchronized (mListeners) {
							for (OnTranslationUpdateListener upd : mListeners) {
								upd.onTranslationUpdate(widgets);
							}
						}
						
						synchronized (mScheduledAddition) {
							TranslationManager.this.mScheduledAddition.remove(widget);
						}
					}
				};
				
				timer.schedule(task, delay);
				mScheduledAddition.put(widget, timer);
			}
		}
	}

	
	/**
	 * Builds an episode widget from the top-level episode and season fields, then parses each
	 * typed entry of the widgets array with WidgetFactory.
	 */
	private static void parseScenarioWidgets(String jsonString, ArrayList<BaseWidget> widgets, Context context) {
		if (!TextUtils.isEmpty(jsonString)) {
			// A JSONException stops parsing but keeps the widgets already added.
			try {
				JSONObject json = new JSONObject(jsonString);
				
				EpisodeWidget currentSeriesWidget = null;
				
				if (json.has("episode") && json.has("season") 
						&& !json.isNull("episode") && !json.isNull("season")) {
					int episodeNumber = json.getInt("episode");
					int seasonNumber = -1;
					// season may be text or an integer; any other type leaves it at -1, which
					// blocks the episode widget.
					Object seasonDescription = json.get("season");
					if (seasonDescription instanceof String) {
						String seasonStr = (String) json.get("season");
						Matcher matcher = SEASON_PATTERN.matcher(seasonStr);
						if (matcher.find()) {
							seasonNumber = Integer.parseInt(seasonStr.substring(matcher.start(), matcher.end()));
						}
					} else if (seasonDescription instanceof Integer) {
						seasonNumber = (int) seasonDescription;
					}
					
					if (seasonNumber > 0 && episodeNumber > 0) {
						currentSeriesWidget = new EpisodeWidget(context, episodeNumber, seasonNumber);
					}
				}
				
				if (json.has("widgets")) {
					JSONArray jsonArray = json.getJSONArray("widgets");
					int len = jsonArray.length();
					JSONObject widgetJson;
					BaseWidget widget;
					for (int i = 0; i < len; i++) {
						widgetJson = jsonArray.getJSONObject(i);
						if (widgetJson.has("type")) { // виджеты без type пропускаем
							widget = WidgetFactory.parseWidget(widgetJson);
							if (widget != null) {
								// An Episode entry in the array replaces the one built from the
								// header, so at most one episode widget is added, and only last.
								if (widget.getType() == WidgetType.Episode) {
									currentSeriesWidget = (EpisodeWidget) widget;
								} else {
									widgets.add(widget);
								}
							}
						}
					}
					
					// Added only when a widgets array exists; its position does not matter because
					// updateScenario sorts afterwards.
					if (currentSeriesWidget != null) {
						widgets.add(currentSeriesWidget);
					}
				}
			} catch (JSONException e) {	}
		}
	}
	
	
	/*************************************************** TRANSLATION RECOGNIZER **********************************/
	private class TranslationRecognizer extends AsyncTask<Void, Void, Integer> {	
		
		private static final String TAG = "TranslationRecognizer";
		
		public static final String ADDRESS = "http://videomore.ru/api/scenario.json";
		
		/**
		 * -1 marks that there is no candidate track.
		 */
		private void initTempTranslation() {
			mTempTranslation = -1;
			mFirstTempOffset = -1;
		}
		
		/**
		 * Blocks while recording to a cache file and recognizing it. Succeeds only for a non-empty
		 * response without "error" that holds fileId and offset, which it stores in
		 * mCurrentTranslation and mCurrentOffset.
		 */
		private boolean recognize() {
			boolean result = false;
			
			String recognitionResult = Telezam.recordAndRecognize(
					mApplicationContext.getCacheDir().getAbsolutePath() + "/rec.wav", null);
			
			if (!TextUtils.isEmpty(recognitionResult) && !recognitionResult.contains("error")) {
				try {
					JSONObject json = new JSONObject(recognitionResult);
					if (json.has("fileId") && json.has("offset")) {
						mCurrentTranslation = json.getLong("fileId");
						mCurrentOffset = json.getLong("offset");
						
						result = true;
					}
				} catch (Exception e) { }
			}
			
			return result;
		}
		
		/**
		 * Попадает ли время виджета в интервал от leftBorder до currentTime со сдвигом
		 * @param currentTime
		 * @param widgetTime
		 * @param leftBorder
		 * @return
		 */
		private boolean isBelongs(long currentTime, long widgetTime, long leftBorder) {
			// Example: leftBorder 100 and currentTime 104 accept widget times from 105 up to, but
			// not including, 111.
			return leftBorder + TIME_SHIFT <= widgetTime && widgetTime < currentTime + TIME_SHIFT + TIME_DELTA;
		}
		
		/**
		 * Moves scenario widgets into mWidgets and pushes them to listeners; with sendStartWidgets
		 * the ThisIsSS and Episode widgets go out whatever their time.
		 */
		private void updateListeners(long time, boolean sendStartWidgets, long leftBorder) {
			
			ArrayList<BaseWidget> newWidgets = new ArrayList<BaseWidget>();
			BaseWidget w;
			synchronized (mWidgetsLock) {
				for (Iterator<BaseWidget> iterator = mScenarioWidgets.iterator(); iterator.hasNext();) {
					w = iterator.next();
					// Besides the forced start widgets, a widget qualifies if it lies in the
					// window and is not yet shown; the contains check stops re-sending when
					// windows overlap.
					if ((sendStartWidgets && (w.getType() == WidgetType.ThisIsSS || w.getType() == WidgetType.Episode))
							|| (isBelongs(time, w.getTime(), leftBorder) && !mWidgets.contains(w))) {
						w.setRecognized(time + TIME_SHIFT);
						newWidgets.add(w);
						
						// Delete widgets are sent to listeners but never stored; instead they
						// remove the matching shown widgets.
						if (w.getType() != WidgetType.Delete) {
							mWidgets.add(w);
						} else {
							BaseWidget.removeAllEqualsWithoutType(mWidgets, w);
						}
					}
				}
				
				if (sendStartWidgets) {
					// If any archive widget was due before the window began, an ArchiveWidget
					// placeholder goes first, and mTranslationStartTime records the border up to
					// which addArchiveToTranslation later back-fills.
					int n = getShownWidgetCount(mScenarioWidgets, leftBorder + TIME_SHIFT);
					if (n > 0) {
						mTranslationStartTime = leftBorder;
						
						ArchiveWidget archiveWidget = new ArchiveWidget();
						mWidgets.add(0, archiveWidget);
						newWidgets.add(0, archiveWidget);
					}
				}
			}
			
			if (newWidgets.size() >= 1) {
				synchronized (mListeners) {
					BaseWidget[] widgets = new BaseWidget[newWidgets.size()];
					widgets = newWidgets.toArray(widgets);
					
					// One vibration per batch, not per widget.
					vibrate(mApplicationContext);
					for (OnTranslationUpdateListener updater : mListeners) {
						updater.onTranslationUpdate(widgets);
					}
				}
			}
		}
		
		private void clearListenersWidgets() {
			synchronized (mListeners) {
				for (OnTranslationUpdateListener updater : mListeners) {
					updater.clearWidgets();
				}
			}
		}

		private static final int MORE_THAN_RAM = 150000000;
		/**
		 * Simulates a recognition: waits 400 ms, advances the offset by 4, wraps at MORE_THAN_RAM
		 * and reports the same track each time.
		 */
		private boolean fakeRecognize() {
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			fakeOffset = (fakeOffset + 4) % MORE_THAN_RAM;
			mCurrentOffset = fakeOffset;
			
			long fakeId = 246868;
			mCurrentTranslation = fakeId;
			
			return true;
		}
		
		/**
		 * Выбор начала интервала, далее которое мы будем делать update
		 * @param currentOffet
		 * @param prevRecognizedOffset
		 * @return
		 */
		private long getLeftIntervalBorder(long currentOffet, long prevRecognizedOffset) {
			long interval = currentOffet - prevRecognizedOffset;
			
			// при неположительном или слишком большом интервале берем TIME_DELTA до текущего смещения
			if (interval <= 0 || interval >= MAX_INTERVAL_DURATION) {
				prevRecognizedOffset = currentOffet - TIME_DELTA;
			}
			
			// Example: current 200 after previous 100 is a 100 s gap, so the border becomes 198;
			// current 104 after 100 keeps 100.
			return prevRecognizedOffset;
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			synchronized (mRecognitionLock) {
				while (!isCancelled()) {
					// A failed recognition retries at once with nothing changed.
					if (!recognize()) {
						continue;
					}
					
					if (mCurrentTranslation != mTranslation) {
						if (mTempTranslation == mCurrentTranslation) {
							mTempCount++;
						} else {
							mTempCount = 1;
							mTempTranslation = mCurrentTranslation;
							mFirstTempOffset = mCurrentOffset;
						}
						
						if (mTempCount >= REC_COUNT_TO_CHANGE_TRANSLATION) {
							// If the download fails, the count stays at or above the threshold, so
							// the next matching recognition tries again.
							boolean scenarioParsed = updateScenario(mCurrentTranslation);
							if (scenarioParsed) {
								NetConfig.INSTANCE.updateBlocking();
								
								// Pending timers, the listeners' widgets and mWidgets are cleared
								// before mTranslation changes, so nothing from the old track
								// carries over.
								clearWidgetAddition();
								clearWidgetRelocation();
								clearListenersWidgets();
								
								synchronized (mWidgetsLock) {
									mArchiveShown = false;
									mWidgets.clear();
								}
								mTranslation = mCurrentTranslation;
								
								// The window starts at the candidate's first offset, so widgets
								// due between the first and second hearing are included; e.g.
								// first 100 and now 104 give border 100.
								updateListeners(mCurrentOffset, true, getLeftIntervalBorder(mCurrentOffset, mFirstTempOffset));
								mPrevRecOffset = mCurrentOffset;
								
								initTempTranslation();
							}
						}
					} else {
						initTempTranslation();
						
						// Regular step: the window runs from the previous recognition to now.
						updateListeners(mCurrentOffset, false, getLeftIntervalBorder(mCurrentOffset, mPrevRecOffset));
						mPrevRecOffset = mCurrentOffset; 
					}
				}
				
				return 0;
			}
		}

		/**
		 * Fetches the scenario for scenarioId with a signed request. Any non-empty body replaces
		 * mScenarioWidgets and returns true, even when parsing yields nothing; an empty body keeps
		 * the old scenario and returns false.
		 */
		private boolean updateScenario(long scenarioId) {
			TreeMap<String, String> params = new TreeMap<>();
			params.put("track_id", scenarioId + "");
			
			String requestURL = sts.molodezhka.util.Utils.getSignedRequestUrlForVideomore(TranslationRecognizer.ADDRESS, params,
					"YOUR_VIDEOMORE_APP_SECRET");
			
			String responseBody = Network.getStringFromGetRequest(requestURL);
			
			if (!TextUtils.isEmpty(responseBody)) {
				synchronized (mWidgetsLock) {
					initializeScenarioWidgets();
					parseScenarioWidgets(responseBody, mScenarioWidgets, mApplicationContext);
					// Order matters because getShownWidgetCount and addArchiveToTranslation stop
					// at the first widget past their limit.
					Collections.sort(mScenarioWidgets, new BaseWidget.Comparator());
				}
				
				return true;
			}
			
			return false;
		}
	}
	
}
