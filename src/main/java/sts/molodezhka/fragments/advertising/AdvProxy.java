/*
 * Holds five one-shot video ad rolls (two pre-rolls, pause, middle and post) built from URLs in
 * the application's ad helper, and starts each on request. Being Parcelable, it can pass between
 * activities with each roll's shown flag kept, so a roll already played is not started again after
 * the proxy is restored.
 */
package sts.molodezhka.fragments.advertising;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import sts.molodezhka.basic.MolodezhkaApplication;

public class AdvProxy implements Parcelable {

	private AdvProxyRoll mPreRoll = null;
	private AdvProxyRoll mPreRoll2 = null;
	private AdvProxyRoll mPauseRoll = null;
	private AdvProxyRoll mPostRoll = null;
	private AdvProxyRoll mMiddleRoll = null;

	/**
	 * Reads URLs from MolodezhkaApplication.advHelper, so that helper must be set before an
	 * instance is created.
	 */
	public AdvProxy() {
		initURLs();
	}

	public void startPreRolls(Activity activity) {
		// The second pre-roll starts only when the first has already been shown: the first call
		// plays pre-roll 1, the next plays pre-roll 2, and later calls play nothing.
		if (!mPreRoll.show(activity)) mPreRoll2.show(activity);

	}

	public void startPauseRolls(Activity activity) {
		mPauseRoll.show(activity);
	}

	public void startMiddleRolls(Activity activity) {
		mMiddleRoll.show(activity);
	}

	public void startPostRolls(Activity activity) {
		mPostRoll.show(activity);
	}

	/**
	 * True once the middle roll has been started, including starts made before the proxy was
	 * parcelled.
	 */
	public boolean wasMiddleRollShown() {
		return mMiddleRoll.wasShown();
	}

	/** Creates the rolls from the URLs held by the application's ad helper. */
	private void initURLs() {
		mPreRoll = new AdvProxyRoll(MolodezhkaApplication.advHelper.getPre_roll_url1());
		mPreRoll2 = new AdvProxyRoll(MolodezhkaApplication.advHelper.getPre_roll_url2());

		mPauseRoll = new AdvProxyRoll(MolodezhkaApplication.advHelper.getPause_roll_url1());
		mPostRoll = new AdvProxyRoll(MolodezhkaApplication.advHelper.getPost_roll_url1());
		mMiddleRoll = new AdvProxyRoll(MolodezhkaApplication.advHelper.getMid_roll_url1());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields are written in a fixed order that the Parcel constructor below reads back, so
		// both must change together.
		out.writeParcelable(mPreRoll, 1);
		out.writeParcelable(mPreRoll2, 1);
		out.writeParcelable(mPauseRoll, 1);
		out.writeParcelable(mPostRoll, 1);
		out.writeParcelable(mMiddleRoll, 1);
	}

	public static final Parcelable.Creator<AdvProxy> CREATOR = new Parcelable.Creator<AdvProxy>() {
		public AdvProxy createFromParcel(Parcel in) {
			return new AdvProxy(in);
		}

		public AdvProxy[] newArray(int size) {
			return new AdvProxy[size];
		}
	};

	private AdvProxy(Parcel in) {
		mPreRoll = in.readParcelable(getClass().getClassLoader());
		mPreRoll2 = in.readParcelable(getClass().getClassLoader());
		mPauseRoll = in.readParcelable(getClass().getClassLoader());
		mPostRoll = in.readParcelable(getClass().getClassLoader());
		mMiddleRoll = in.readParcelable(getClass().getClassLoader());
	}
}
