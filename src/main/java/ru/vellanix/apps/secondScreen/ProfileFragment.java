/*
 * Shows the signed-in user's name, photo and achievement list, or a sign-in prompt when nobody is
 * signed in. chooseState decides between the two states and, from whichever branch it takes,
 * starts a background load of the achievements. When signed in, authUser first fetches the user
 * and their score, then asks for achievements with that score. Without a user it asks with a score
 * of -1. AchievementsPuller downloads the list, sorts it by how far each entry is from the score,
 * and hands it to the adapter on the UI thread. Photo loading is paused during list flings and
 * around pause and resume.
 */
package ru.vellanix.apps.secondScreen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.Auth.Auth;
import ru.vellanix.apps.secondScreen.Auth.VideomoreUser;
import ru.vellanix.apps.secondScreen.PhotoFetcher.PhotoFetcher;
import ru.vellanix.apps.secondScreen.widgetViews.ProfileAchievementWidgetView;
import ru.vellanix.apps.secondScreen.widgets.ProfileAchievement;

import sts.molodezhka.R;
import sts.molodezhka.face.SmartSherlockFragment;
import sts.molodezhka.fragments.MainActivity;

public class ProfileFragment extends SmartSherlockFragment<MainActivity> {
    /**
     * Request code for the sign-in activity started from the auth button, and matched again in
     * onActivityResult.
     */
    private static final int AUTH_ACTIVITY_REQUEST = 7590;
    private PhotoFetcher mPhotoFetcher;
    private ImageView mProfilePhoto;
    private TextView mUserName;
    private View mNameProgress;
    private ListView mListView;
    private Button mAuthBtn;
    private View mLogoutButton;
    private View mAuthAlert;
    private ConnectionObserver connectionListener;
    /**
     * Created with the fragment rather than the view, so each new ListView from onCreateView is
     * attached to the same adapter and its last loaded data.
     */
    private AchievementsAdapter mAdapter = new AchievementsAdapter();

    public ProfileFragment() {
        super(1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The state is refreshed only when sign-in actually succeeded. A cancelled or failed
        // sign-in leaves the signed-out screen as it was.
        if(requestCode == AUTH_ACTIVITY_REQUEST && Auth.isAuthenticated(getActivity())){
            chooseState();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoFetcher = PhotoFetcher.getInstance(getActivity(), getActivity().getSupportFragmentManager());
    }

    @Override
    public void onPause() {
        // Work is unpaused before exiting early so that loads held back by a fling are not left
        // waiting while the fragment is paused.
        mPhotoFetcher.setPauseWork(false);
        mPhotoFetcher.setExitTasksEarly(true);
        mPhotoFetcher.flushCache();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check guards against resuming before onCreate has set the fetcher.
        if (mPhotoFetcher != null)
            mPhotoFetcher.setExitTasksEarly(false);
        mAdapter.notifyDataSetChanged();
    }

    private void logout() {
        Auth.logout(getActivity());
        chooseState();
    }

    public void setListScrollListener(ListView lv) {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a fling pauses photo loading. A touch scroll or an idle list keeps loading,
                // so images appear while the user drags slowly.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mPhotoFetcher.setPauseWork(true);
                } else {
                    mPhotoFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void setLogoutButtonClickListener() {
        mLogoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });
    }

    private void setOnAuthBtnClick(View authBtn) {
        authBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), Auth.class);
                startActivityForResult(intent, AUTH_ACTIVITY_REQUEST);
            }
        });
    }

    private void chooseState() {
        // Signed in: the name stays hidden behind a progress view until authUser returns. The
        // achievements load is started from authUser's onPostExecute, so it can use the user's
        // score.
        if (Auth.isAuthenticated(getActivity())) {
            mLogoutButton.setVisibility(View.VISIBLE);
            mUserName.setVisibility(View.INVISIBLE);
            mNameProgress.setVisibility(View.VISIBLE);
            mAuthBtn.setVisibility(View.GONE);
            mAuthAlert.setVisibility(View.GONE);
            
            authUser();
        } else {
            mLogoutButton.setVisibility(View.GONE);
            mUserName.setVisibility(View.GONE);
            mNameProgress.setVisibility(View.GONE);
            mAuthBtn.setVisibility(View.VISIBLE);
            mAuthAlert.setVisibility(View.VISIBLE);
            mProfilePhoto.setImageResource(R.drawable.default_avatar);
            // A score of -1 marks an unknown score, so the comparator orders entries purely by
            // required scores and ties by id.
            pullAchievements(-1, getActivity());
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onStart. Unregistering a receiver that is not registered
        // throws, so the two calls must stay in matching lifecycle methods.
        activity.unregisterReceiver(connectionListener);
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The receiver is created in onCreateView, which the fragment lifecycle runs before
        // onStart, so it is set by the time it is registered here.
        activity.registerReceiver(connectionListener, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Sets the inherited activity field that onStart and onStop use for the receiver.
        activity = (MainActivity) getSherlockActivity();
        activity.getSupportActionBar().setTitle(R.string.profile_title);
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.profile_fragment, container, false);
        mProfilePhoto = (ImageView) v.findViewById(R.id.photo);
        
        mAuthAlert = v.findViewById(R.id.auth_alert);
        mAuthBtn = (Button) v.findViewById(R.id.auth_button);
        setOnAuthBtnClick(mAuthBtn);
        mUserName = (TextView) v.findViewById(R.id.name);
        mNameProgress = v.findViewById(R.id.name_progress);
        mLogoutButton = v.findViewById(R.id.logout_button);
        setLogoutButtonClickListener();
        mListView = (ListView) v.findViewById(R.id.achievements_list);
        mListView.setAdapter(mAdapter);
        setListScrollListener(mListView);
        // Runs only after every view it toggles has been looked up, since both branches touch
        // these fields.
        chooseState();

        connectionListener = new ConnectionObserver(this);

        hideActionBarShareButton();
        return v;
    }

    private void authUser() {
        // Runs on the shared thread pool, so it can run at the same time as any achievements load
        // that is already in progress.
        new AsyncTask<Context, Void, VideomoreUser>(){
            private Context mContext;
            private int mPhotoWidth;
            private int mScores;
            @Override
            protected VideomoreUser doInBackground(Context... params) {
                // The score stays -1 if there is no user, the authentication reply is null, the
                // reply has no score, or the score cannot be read as an int.
                mScores = -1;
                mContext = params[0];
                VideomoreUser user = Auth.getUserInfo(mContext);
                mPhotoWidth = (int) params[0].getResources().getDimension(R.dimen.ss_profile_photo_size);
                if(user != null){
                    // The network configuration is refreshed synchronously on this background
                    // thread before authenticate is called with the user id and device id.
                    NetConfig.INSTANCE.updateBlocking();
                    JSONObject json = Auth.authenticate(user.getId(), sts.molodezhka.util.Utils.getDeviceId(mContext));
                    if(json != null && json.has("score")){
                        try {
                            mScores = json.getInt("score");
                        } catch (JSONException e) {}
                    }
                }
                return user;
            }

            private String getFormattedUserName(String userName){
                if(userName == null){
                    return null;
                }
                // Splits at the first space only, so "A B C" becomes "A", a line break, then "B
                // C". A name with no space is returned unchanged.
                String[] res = userName.split(" ", 2);
                if(res.length > 1)
                    return res[0] + "\n" + res[1];
                return res[0];
            }
            
            @Override
            protected void onPostExecute(VideomoreUser result) {
                // A null result covers a failed user lookup. A non-null result shows the name,
                // hides the progress view and loads the large avatar at the photo dimension read
                // in the background.
                if(result != null){
                    mUserName.setVisibility(View.VISIBLE);
                    mUserName.setText(getFormattedUserName(result.getName()));
                    mNameProgress.setVisibility(View.GONE);
                    mPhotoFetcher.loadPhoto(result.getLargeAvatar(), mProfilePhoto, mPhotoWidth, 0, false);    
                }else if(getActivity() != null){
                    // A failed user lookup signs the user out, which switches the view back to the
                    // signed-out state. A detached fragment leaves that to the next lookup.
                    logout();
                    Toast.makeText(getActivity(), "Ошибка авторизации", Toast.LENGTH_LONG).show();
                }
                // Runs whether or not the lookup succeeded, using the context captured in
                // doInBackground. After a failure the score is still -1.
                pullAchievements(mScores, mContext);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity());
    }

    private void pullAchievements(int userScores, Context context){
        String udid = sts.molodezhka.util.Utils.getDeviceId(context);
        // AsyncTask parameters here are Strings, so the score is sent as text and parsed back in
        // doInBackground.
        new AchievementsPuller().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, udid, "" + userScores);
    }

    private static class AchievementsAdapter extends BaseAdapter{
        private ProfileAchievement[] mAchievements;
        private int mUserScores;
        
        @Override
        public int getCount() {
            // Reports no rows until setData has supplied an array.
            return mAchievements == null ? 0 : mAchievements.length;
        }

        @Override
        public Object getItem(int arg0) {
            return mAchievements[arg0];
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            ProfileAchievement achievement = mAchievements[pos];
            // A recycled row is reused through update with the current score. Otherwise a new row
            // view is built from the parent's context.
            return convertView != null
                    ? ((ProfileAchievementWidgetView)convertView).update(achievement, mUserScores)
                    : new ProfileAchievementWidgetView(parent.getContext(), achievement, mUserScores);
        }
        
        public void setData(ProfileAchievement[] achievements, int userScores){
            mAchievements = achievements;
            mUserScores = userScores;
            // Replaces the whole array and the score at once, then redraws the list.
            notifyDataSetChanged();
        }
    }

    // Orders achievements by the scores still missing to reach them, then by id.
    private static class ProfileAchievementsComparator implements Comparator<ProfileAchievement>{
        private final int mUserScores;

        public ProfileAchievementsComparator(int userScores) {
            mUserScores = userScores;
        }

        @Override
        public int compare(ProfileAchievement lhs, ProfileAchievement rhs) {
            // Distances are clamped at zero, so every achievement already reached counts as
            // equally near. For a score of 30, entries requiring 20 and 10 both get 0 and are
            // ordered by id, while one requiring 50 gets 20 and sorts after them.
            int l = lhs.getRequiredScores() - mUserScores;
            if(l < 0){
                l = 0;
            }
            int r = rhs.getRequiredScores() - mUserScores;
            if(r < 0){
                r = 0;
            }
            final int dif = l - r;
            // Long.signum reduces the id difference to -1, 0 or 1, which is safe to return as an
            // int.
            return dif == 0 ? Long.signum(lhs.getId() - rhs.getId()) : dif;
        }
    }
    
    private class AchievementsPuller extends AsyncTask<String, Void, Boolean>{
        private static final String ADDRESS = "https://videomore.ru/api/second_screen_achievements.json";
        private static final String TAG = "AchievementsPuller";
        
        private ProfileAchievement[] mAchievements;
        private int mScores;

        @Override
        protected Boolean doInBackground(String... params) {
            String udid = params[0];
            // params[0] is the device id and params[1] is the score that pullAchievements
            // converted to text.
            mScores = Integer.parseInt(params[1]);
            // A TreeMap keeps the query parameters in key order while the signed URL is built from
            // them.
            TreeMap<String, String> param = new TreeMap<String, String>();
            param.put("udid", udid);
            String url = sts.molodezhka.util.Utils.getSignedRequestUrlForVideomore(ADDRESS, param, "YOUR_VIDEOMORE_API_SECRET");
            String resp = Network.getStringFromGetRequest(url);
            // An empty or null response returns false, so onPostExecute leaves the adapter and its
            // previous list as they were.
            if(TextUtils.isEmpty(resp)){
                return false;
            }else{
                try {
                    JSONObject responce = new JSONObject(resp);
                    if(responce.has("achievements")){
                        JSONArray array = responce.getJSONArray("achievements");
                        final int len = array.length();
                        mAchievements = new ProfileAchievement[len];
                        for(int i = 0; i < len; ++i){
                            mAchievements[i] = new ProfileAchievement(array.getJSONObject(i));
                        }
                        // Sorting happens off the UI thread. The result is kept in the task's
                        // fields until onPostExecute runs on the UI thread.
                        Arrays.sort(mAchievements, new ProfileAchievementsComparator(mScores));
                        return true;
                    }
                } catch (JSONException e) {
                    // A malformed entry or response is only logged. It then returns false like any
                    // other failure, and a partly filled array is never shown.
                    Log.e(TAG, "" + e.getMessage());
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result){
                // The adapter gets the score used for sorting, so each row is drawn against the
                // same score that ordered it.
                mAdapter.setData(mAchievements, mScores);
            }
            super.onPostExecute(result);
        }
    }
}
