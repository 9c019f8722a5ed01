/*
 * Represents one video ad URL that can be played at most once, by starting VideoAdvPlayerActivity
 * with the URL as an extra; the shown flag travels with it through a Parcel.
 */
package sts.molodezhka.fragments.advertising;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class AdvProxyRoll implements Parcelable {
	private String mUrl = null;
	/**
	 * Set by the first show call and never cleared, so later calls start nothing.
	 */
	private boolean mOneShow = false;

	private AdvProxyRoll(Parcel in) {
		mUrl = in.readString();
		// Read in the same order writeToParcel writes: the URL, then the flag as one byte.
		mOneShow = (in.readByte() != 0);
	}

	public AdvProxyRoll(String url) {
		this.mUrl = url;
	}

	/** @return True if the roll was started by this call.
	 *          If roll already was shown returns false */
	public boolean show(Activity activity) {
		boolean mWasShown = false;

		if (!mOneShow) {
			Intent mainIntent = new Intent(activity, VideoAdvPlayerActivity.class);
			mainIntent.putExtra(VideoAdvPlayerActivity.ADV_ROLL_URL, mUrl);
			activity.startActivity(mainIntent);

			mOneShow = true;
			mWasShown = true;
		}
		return mWasShown;
	}

	public boolean wasShown() {
		return mOneShow;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(mUrl);
		out.writeByte((byte)(mOneShow ? 1 : 0));
	}

	public static final Parcelable.Creator<AdvProxyRoll> CREATOR = new Parcelable.Creator<AdvProxyRoll>() {
		public AdvProxyRoll createFromParcel(Parcel in) {
			return new AdvProxyRoll(in);
		}

		public AdvProxyRoll[] newArray(int size) {
			return new AdvProxyRoll[size];
		}
	};

}
