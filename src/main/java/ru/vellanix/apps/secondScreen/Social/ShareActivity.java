/*
 * Shows ShareDialog over this activity and owns the SocialEngine that the dialog reaches through
 * SocialEngineHolder. Intent extras are copied into the dialog's arguments. Every lifecycle
 * callback and activity result is forwarded to the engine. The posting-result listener decides
 * when the activity closes: success and cancel both finish it, while an error only shows a toast.
 */
package ru.vellanix.apps.secondScreen.Social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import org.ixdanix.social.Social;

import ru.vellanix.apps.secondScreen.Achievements;

import sts.molodezhka.R;

public class ShareActivity extends Activity implements SocialEngineHolder {
    private static final String TAG = "ShareActivity";

    public static final String TEXT = "Share_TEXT";
    public static final String IMAGE_URL = "IMAGE_URL";
    public static final String WIDGET_TYPE = "WIDGET_TYPE";
    public static final String WIDGET_UID = "WIDGET_UID";

    private ShareDialog mShareDialog;
    private SocialEngine mSocialEngine;

    /**
     * Stays null when the intent has no WIDGET_UID, and then a successful post records no
     * achievement.
     */
    private Long mWidgetUid = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);

        // The engine must exist before the dialog is shown, because ShareDialog.onCreate fetches
        // it through getSocialEngine.
        mSocialEngine = new SocialEngine(this);
        mSocialEngine.onCreate(savedInstanceState);
        mSocialEngine.setOnPostingResultListener(new Social.OnPostingResultListener() {
            @Override
            public void onPostingResult(Social.SocialNetwork socialNetwork, Social.PostingResult result) {
                switch (result){
                    // OK has no break, so it falls through to CANCELLED: after the achievement is
                    // marked, the dialog is dismissed and the activity finishes.
                    case OK:
                        if(mWidgetUid != null) {
                            Achievements.INSTANCE.markWidgetAsSharedTo(mWidgetUid, socialNetwork.toString(), ShareActivity.this);
                        }
                    case CANCELLED:
                        mShareDialog.dismiss();
                        finish();
                        break;
                    // On error the dialog stays open, so the user can pick another network or try
                    // again.
                    case ERROR:
                        Toast.makeText(ShareActivity.this, getString(R.string.share_error), Toast.LENGTH_LONG).show();
                        break;
                    default:
                }
            }
        });

        mShareDialog = new ShareDialog();
        Bundle shareArgs;
        Bundle args = getIntent().getExtras();
        // Without extras the dialog is shown with no arguments, so it has no text, image or widget
        // id to share.
        if(args != null) {
            shareArgs = new Bundle();
            if(args.containsKey(TEXT))
                shareArgs.putString(TEXT, args.getString(TEXT, null));
            if(args.containsKey(IMAGE_URL))
                shareArgs.putString(IMAGE_URL, args.getString(IMAGE_URL, null));
            if(args.containsKey(WIDGET_TYPE))
                shareArgs.putString(WIDGET_TYPE, args.getString(WIDGET_TYPE, null));
            if(args.containsKey(WIDGET_UID)){
                mWidgetUid = args.getLong(WIDGET_UID, 0);
                shareArgs.putLong(WIDGET_UID, mWidgetUid);
            }
            mShareDialog.setArguments(shareArgs);
        }
        mShareDialog.show(getFragmentManager(), "shareDialog");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mSocialEngine.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a fade-out; the dialog's cancel and close
        // paths also come through here.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        // The engine's teardown callbacks run before super, while the resume callback below runs
        // after it.
        mSocialEngine.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        mSocialEngine.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSocialEngine.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mSocialEngine.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        mSocialEngine.onStop();
        super.onStop();
    }

    @Override
    public SocialEngine getSocialEngine() {
        return mSocialEngine;
    }

}
