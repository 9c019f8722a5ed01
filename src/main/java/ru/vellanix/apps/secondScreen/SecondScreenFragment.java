/*
 * Shows a live list of widgets pushed by TranslationManager, with one overlay widget and one
 * archive button held in separate containers above the list. onCreateView builds the list, its
 * header and a TranslationAdapter that shares the mWidgets list, then registers this fragment for
 * translation updates and achievement unlocks. onViewCreated replays the manager's current widgets
 * and restores the scroll position. Updates are applied on the UI thread by onTranslationUpdate,
 * which removes, replaces or prepends widgets and then re-anchors the scroll so visible content
 * does not jump. The connectivity receiver lives from onStart to onStop, while the listener
 * registration and the keep-screen-on flag last until onDestroy.
 */
package ru.vellanix.apps.secondScreen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.yandex.metrica.Counter;

import java.util.ArrayList;

import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.analytics.Analytics;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetView;
import ru.vellanix.apps.secondScreen.widgetViews.WidgetViewFactory;
import ru.vellanix.apps.secondScreen.widgets.AchievementWidget;
import ru.vellanix.apps.secondScreen.widgets.BaseWidget;

import sts.molodezhka.R;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.fragments.MainActivity;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SecondScreenFragment extends SmartSherlockFragment<MainActivity> implements TranslationManager.OnTranslationUpdateListener, Achievements.OnAchievementUnlockedListener {
    /**
     * True between ACTION_DOWN and ACTION_UP on the list, as set by the touch listener.
     */
    private boolean mIsFingerOnScreen = false;
    private PhotoFetcher mPhotoFetcher;
    /**
     * Same list object the adapter reads, so every change here must be followed by
     * notifyDataSetChanged; newest widgets sit at index 0.
     */
    private ArrayList<BaseWidget> mWidgets;
    /**
     * View currently shown in mOverlayContainer, or null; its widget info is compared against
     * incoming Delete widgets.
     */
    private WidgetView mOverlayWidget;
    private ViewGroup mArchiveBtnContainer;
    private ViewGroup mOverlayContainer;
    private View mScrollButton;
    private ListView mListView;
    private TranslationAdapter mTranslationAdapter;
    /**
     * Registered for connectivity broadcasts in onStart and unregistered in onStop.
     */
    private ConnectionObserver connectionListener;

    private Achievements mAchievements = Achievements.INSTANCE;

    public SecondScreenFragment() {
        super(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mPhotoFetcher = PhotoFetcher.getInstance(getActivity(), getActivity().getSupportFragmentManager());

        // The inherited activity field must be set here because onStart and onStop use it to
        // register and unregister the receiver.
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.second_screen_title);

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.second_screen_fragment, container, false);
        mListView = (ListView) v.findViewById(R.id.listView);
        // The header has to be added before setAdapter; it takes list position 0, so the widget at
        // index i sits at list position i + 1.
        setHeaderView(v.getContext());
        mOverlayContainer = (ViewGroup) v.findViewById(R.id.overlay_container);
        mArchiveBtnContainer = (ViewGroup) v.findViewById(R.id.archive_btn_container);

        mScrollButton = v.findViewById(R.id.go_to_top);
        setClickListenerForScrollToTopButton(mScrollButton);

        setOnTranslationListViewTouchListener(mListView);
        setListScrollListener(mListView);

        mWidgets = new ArrayList<BaseWidget>(); // Список виджетов
        // The adapter keeps a reference to mWidgets rather than a copy of its contents, so later
        // edits to the list reach it.
        mTranslationAdapter = new TranslationAdapter(mWidgets, WidgetStateStorage.INSTANCE);
        mListView.setAdapter(mTranslationAdapter);

        // Manager callbacks are marshalled to the UI thread in onTranslationUpdate and
        // clearWidgets before they touch the list.
        TranslationManager.INSTANCE.addListener(this);

        RaltevioManager.INSTANCE.create();

        setHasOptionsMenu(true);

        // Kept on for the whole life of the fragment and cleared in onDestroy.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mAchievements.setOnAchievementUnlockedListener(this);

        connectionListener = new ConnectionObserver(this);
        hideActionBarShareButton();

        return v;
    }

    private void setHeaderView(final Context c) {
        View headerView = new View(c);
        headerView.setBackgroundColor(c.getResources().getColor(R.color.ss_dk_gray));
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) c.getResources().getDimension(R.dimen.ss_top_border_height));
        headerView.setLayoutParams(layoutParams);
        // Not selectable, so taps on the top border do nothing.
        mListView.addHeaderView(headerView, null, false);
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart, so the receiver is only active while the
        // fragment is started.
        activity.unregisterReceiver(connectionListener);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker tracker = Analytics.getGATrackerInstance(getActivity());
        tracker.setScreenName("SecondScreen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        Counter.sharedInstance().reportEvent("SecondScreen/show");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Connectivity broadcasts reach connectionListener only between this call and onStop.
        activity.registerReceiver(connectionListener, intentFilter);
    }



    @Override
    public void onPause() {
        mPhotoFetcher.setPauseWork(false);
        // Exit-early stays on until onResume turns it off again; the cache is flushed before the
        // fragment leaves the foreground.
        mPhotoFetcher.setExitTasksEarly(true);
        mPhotoFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mPhotoFetcher != null) {
            mPhotoFetcher.setExitTasksEarly(false);
        }
        if (mTranslationAdapter != null) {
            // Rebinds every visible row from mWidgets.
            mTranslationAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Widgets are loaded first so restoreState can compare the saved list size with the
        // current one.
        addWidgetsFromManager();
        restoreState(savedInstanceState);
    }



    // Добавляем виджеты с менеджера в адаптер
    public void addWidgetsFromManager() {
        // Replays the full set of widgets through the same path as a live update, so the same
        // insert, replace and delete rules apply.
        BaseWidget[] widgets = TranslationManager.INSTANCE.getAllWidgets();
        onTranslationUpdate(widgets);
    }

    // Приостанавливаем загрузку фото при быстрой прокрутке и прячем кнопку "наверх" в начале списка
    public void setListScrollListener(ListView lv) {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Photo loading pauses only while flinging and resumes on idle or touch scroll.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) mPhotoFetcher.setPauseWork(true);
                else mPhotoFetcher.setPauseWork(false);
            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Position 0 is the header, so the button hides as soon as the top border scrolls
                // into view; only onTranslationUpdate shows it again.
                if (firstVisibleItem == 0) hideScrollButton();
            }
        });
    }

    public void setOnTranslationListViewTouchListener(ListView lv) {
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) mIsFingerOnScreen = true;
                else if (motionEvent.getAction() == MotionEvent.ACTION_UP) mIsFingerOnScreen = false;
                // Returning false leaves scrolling and clicks to the ListView itself.
                return false;
            }
        });
    }

    public void setClickListenerForScrollToTopButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListView.setSelectionFromTop(0, 0);
            }
        });
    }

    public void showScrollButton() {
        if (mScrollButton != null && mListView != null) {
            mScrollButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideScrollButton() {
        if (mScrollButton != null) mScrollButton.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mListView != null) {
            int pos = mListView.getFirstVisiblePosition();
            // The saved position counts the header row, the same way restoreState reads it back.
            outState.putInt("Position", pos);
            outState.putInt("mWidgets.size", mWidgets.size());
        }
        super.onSaveInstanceState(outState);
    }

    public void restoreState(Bundle bundle) {
        if (bundle != null) {
            int pos = bundle.getInt("Position", 0);
            int size = bundle.getInt("mWidgets.size", 0);
            // New widgets are prepended, so the old first row moved down by the growth in size.
            // Example: saved position 3 with 10 widgets and now 12 gives diff 2, so the list
            // selects position 5. If the list shrank, the position is left alone.
            int diff = mWidgets.size() - size;
            if (diff > -1) {
                mListView.setSelectionFromTop(pos + diff, 0);
            }
        }
    }

    /**
     * Linear search using equalsWithoutType, so a Delete widget finds its target whatever its
     * type; returns the first match or -1.
     */
    private static int indexOfWidgetIgnoreType(ArrayList<BaseWidget> arrayList, BaseWidget widget) {
        int len = arrayList.size();
        for (int i = 0; i < len; i++) {
            if (arrayList.get(i).equalsWithoutType(widget)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onTranslationUpdate(final BaseWidget[] widgets) { // Слушатель который срабатывает когда менеджер присылает обновленные виджеты
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseWidget overlayWidget = null;
                    boolean needRemoveOverlay = false;
                    // Captures the first visible position and the pixel offset of its top edge, so
                    // the same content can be pinned in place after rows are inserted above it.
                    int pos = mListView.getFirstVisiblePosition();
                    int countBeforeUpdate = mWidgets.size();
                    int top;
                    {
                        View view = mListView.getChildAt(0);
                        top = (view == null ? 0 : view.getTop());
                    }
                    int newCount = 0;

                    // Widgets are processed in array order: a Delete that follows an overlay in
                    // the same batch cancels it, and only the last overlay in a batch survives.
                    for (BaseWidget widget : widgets) {
                        if (widget.getType() == BaseWidget.WidgetType.Delete) {
                            if (mOverlayWidget != null && mOverlayWidget.getWidgetInfo().equalsWithoutType(widget)) {
                                // Removal of the on-screen overlay is deferred until after the
                                // loop.
                                needRemoveOverlay = true;
                            }
                            else if (overlayWidget != null && widget.equalsWithoutType(overlayWidget)) {
                                overlayWidget = null;
                            }
                            else {
                                int ind = indexOfWidgetIgnoreType(mWidgets, widget);
                                if (ind != -1) mWidgets.remove(ind);
                            }
                        }
                        else if (widget.isOverlayWidget()) {
                            overlayWidget = widget;
                        }
                        else if (widget.getType() == BaseWidget.WidgetType.Archive) {
                            showArchiveBtn(widget);
                        }
                        else {
                            // indexOf relies on equals, unlike the Delete branch, which uses
                            // equalsWithoutType.
                            int ind = mWidgets.indexOf(widget);

                            // Achievements are always prepended, even if an equal one is already
                            // present. Other widgets are prepended only when new and otherwise
                            // replaced in place. newCount counts only prepended rows.
                            if (widget.getType() == BaseWidget.WidgetType.Achievement || ind == -1) {
                                mWidgets.add(0, widget);
                                newCount++;
                            }
                            else {
                                mWidgets.set(ind, widget);
                            }
                        }


                    }

                    // Removal runs before creation, so a batch that deletes the old overlay and
                    // brings a new one ends up showing the new one.
                    if (needRemoveOverlay) removeOverlay();
                    if (overlayWidget != null) createOverlayWidget(overlayWidget);

                    mTranslationAdapter.notifyDataSetChanged();
                    // Shifts the anchor by the rows inserted above it. Example: first visible
                    // position 4 at top -30 with 2 new widgets gives setSelectionFromTop(6, -30),
                    // which keeps the same row on screen.
                    mListView.setSelectionFromTop(pos + newCount, top);

                    if (newCount > 0) {
                        // A first visible position below 1 means the header is showing, so the
                        // user was at the top and is moved to the new rows. Otherwise the list
                        // stays put and the scroll-to-top button appears.
                        if (mListView.getFirstVisiblePosition() < 1) {
                            // When the list was empty before the update it jumps without
                            // animation; otherwise it scrolls smoothly.
                            if (countBeforeUpdate > 0) {
                                mListView.smoothScrollToPosition(0);
                            } else {
                                mListView.setSelectionFromTop(0, 0);
                            }
                        } else {
                            showScrollButton();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void clearWidgets() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeOverlay();
                    // The overlay is removed here as well, but the archive button is left in
                    // place.
                    mWidgets.clear();
                    mTranslationAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void showArchiveBtn(BaseWidget widget) {
        // Only one archive button is kept; each Archive widget replaces the previous one.
        mArchiveBtnContainer.removeAllViews();
        View archiveBtn = WidgetViewFactory.createWidget(this.getActivity(), widget, null, WidgetStateStorage.INSTANCE);
        mArchiveBtnContainer.addView(archiveBtn);
    }

    private void createOverlayWidget(BaseWidget widget) {
        mOverlayContainer.removeAllViews();
        // A null convertView is passed, so a new view is built each time.
        mOverlayWidget = WidgetViewFactory.createWidget(this.getActivity(), widget, null, WidgetStateStorage.INSTANCE);
        mOverlayContainer.addView(mOverlayWidget);
    }

    private void removeOverlay() {
        mOverlayContainer.removeAllViews();
        mOverlayWidget = null;
    }

    @Override
    public void onDestroy() {
        TranslationManager.INSTANCE.removeListener(this);
        RaltevioManager.INSTANCE.destroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if(mPhotoFetcher != null) mPhotoFetcher.closeCache();
        super.onDestroy();
    }

    @Override
    public void onAchievementUnlocked(AchievementWidget achievementWidget) {
        // Prepends directly and stores the widget through the manager; unlike onTranslationUpdate,
        // this does not re-anchor the scroll.
        mWidgets.add(0, achievementWidget);
        TranslationManager.INSTANCE.saveAchievementWidget(achievementWidget);
        mTranslationAdapter.notifyDataSetChanged();
    }

    @Override
    public void onShowUnrecognizedWidgets(ArrayList<BaseWidget> unrecognizedWidgets) {
        int i;
        // Walks back from the end over the trailing run of Episode and ThisIsSS widgets to find
        // where that run starts. Example: for types [A, B, Episode, ThisIsSS] the loop stops at 1
        // and i becomes 2. For an empty list, or one made only of those types, i ends at 0.
        for (i = mWidgets.size()-1; i > -1; i--) {
            BaseWidget.WidgetType wt = mWidgets.get(i).getType();
            if (wt != BaseWidget.WidgetType.Episode && wt != BaseWidget.WidgetType.ThisIsSS) break;
        }
        i++;

        for (BaseWidget widget : unrecognizedWidgets) {
            // Each insert goes to the same index, so the batch ends up in reverse order ahead of
            // the trailing run.
            mWidgets.add(i, widget);
        }
        mTranslationAdapter.notifyDataSetChanged();
    }
}
