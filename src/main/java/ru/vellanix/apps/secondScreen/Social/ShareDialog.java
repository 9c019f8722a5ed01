/*
 * Lets the user pick a social network and posts the shared text and image through the SocialEngine
 * that the host activity holds. onCreate takes the engine from the host and the text, image URL,
 * widget type and id from the arguments. A click on a network button builds that network's message
 * from a default prefix, the text and the two store URLs, then sends an analytics event.
 * Cancelling or closing the dialog calls the host's onBackPressed, which finishes ShareActivity.
 */
package ru.vellanix.apps.secondScreen.Social;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.vellanix.apps.secondScreen.analytics.Analytics;

import sts.molodezhka.R;
import sts.molodezhka.util.Utils;

/**
 * A simple {@link android.app.DialogFragment} subclass.
 */
public class ShareDialog extends DialogFragment{

    private String mText;
    private String mImageUrl;
    private String mType;
    private Long mUid;
    private SocialEngine mSocialEngine;

    private int mWidgetId;
    private String mWidgetType;

    /**
     * One listener serves all four buttons and tells them apart by view id.
     */
    private final View.OnClickListener mOnBtnClick = new View.OnClickListener() {
        private void postToVk(){
            String prefix = getString(R.string.default_share_prefix);
            String url = getString(R.string.play_store_app_url);
            String androUrl = getString(R.string.play_store_app_url);
            String iOsUrl = getString(R.string.app_store_app_url);

            // VK gets the prefix, a blank line, the text, then the Play Store and App Store URLs,
            // each on its own line, and the Play Store URL as the link.
            String vktext = Utils.concatStrings(prefix, "\n\n", mText, "\n", androUrl, "\n", iOsUrl);
            mSocialEngine.shareToVkontakte(vktext, mImageUrl, url);
        }

        private void postToFb(){
            String prefix = getString(R.string.default_share_prefix),
                    text,
                    url = getString(R.string.play_store_app_url),
                    androUrl = getString(R.string.play_store_app_url),
                    iOsUrl = getString(R.string.app_store_app_url);

            // Facebook gets the prefix separately as the caption; the text and the two store URLs
            // are joined with CRLF, and the Play Store URL is the link.
            text = Utils.concatStrings(mText, "\r\n", androUrl, "\r\n", iOsUrl);
            mSocialEngine.shareToFacebook(prefix, text, mImageUrl, androUrl);
        }

        private void postToTwitter(){
            String prefix = getString(R.string.default_share_prefix),
                    androUrl = getString(R.string.play_store_app_url),
                    iOsUrl = getString(R.string.app_store_app_url),
                    text;

            // Twitter gets one message with the prefix, the text and both URLs joined by newlines,
            // plus the image URL.
            text = Utils.concatStrings(prefix, "\n", mText, "\n", androUrl, "\n", iOsUrl);
            mSocialEngine.shareToTwitter(text, mImageUrl);
        }

        @Override
        public void onClick(View v) {
            String shareType = "unknown";
            // The ok button has no case here, so clicking it posts nothing and still sends an
            // event with type "unknown".
            switch (v.getId()){
                case R.id.vk:
                    postToVk();
                    shareType = "vkontakte";
                    break;
                case R.id.fb:
                    postToFb();
                    shareType = "facebook";
                    break;
                case R.id.tw:
                    postToTwitter();
                    shareType = "twitter";
                    break;
                default:
            }
            // Sent as soon as the post is dispatched, whatever its result turns out to be.
            Analytics.sendShareEvent(getActivity(), shareType, mType, mUid);
        }
    };

    public ShareDialog() {
        super();
        // Frameless dialog; the animated theme supplies its enter and exit animations.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AnimatedDialogTheme);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Routes a cancel through the host's back handling, so the activity finishes with its
        // fade-out.
        getActivity().onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity host = getActivity();
        // The cast below throws ClassCastException if the host does not implement
        // SocialEngineHolder.
        assert host instanceof SocialEngineHolder : "Activity must implements SocialEngineHolder";

        mSocialEngine = ((SocialEngineHolder)host).getSocialEngine();

        Bundle args = getArguments();
        if(args!= null) {
            mText = args.getString(ShareActivity.TEXT, null);
            mImageUrl = args.getString(ShareActivity.IMAGE_URL, null);
            mType = args.getString(ShareActivity.WIDGET_TYPE, null);
            // With arguments but no WIDGET_UID key this is 0; without arguments mUid stays null.
            mUid = args.getLong(ShareActivity.WIDGET_UID, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the cancel and close paths end the dialog; touches outside it are ignored.
        getDialog().setCanceledOnTouchOutside(false);
        // Expects the host layout to contain a view with id bg, which fades in behind the dialog.
        View bgView = getActivity().findViewById(R.id.bg);
        Animation fadeInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        bgView.startAnimation(fadeInAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.share_dialog, container, false);
        v.findViewById(R.id.vk).setOnClickListener(mOnBtnClick);
        v.findViewById(R.id.fb).setOnClickListener(mOnBtnClick);
        v.findViewById(R.id.tw).setOnClickListener(mOnBtnClick);
        v.findViewById(R.id.ok).setOnClickListener(mOnBtnClick);
        View btn;

        {
            btn = v.findViewById(R.id.close_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then lets the host's back handling finish the activity.
                    ShareDialog.this.dismiss();
                    ShareDialog.this.getActivity().onBackPressed();
                }
            });
        }
        return v;
    }

    private void setOnHoverListener(View btn, int hoverId){
    }
}
