/*
 * Represents a poll built from server JSON and fetches its live vote counts in the background. The
 * constructor reads the question, images, time, score and variant names, and orders the variants
 * by the number given for each. pullResults records a listener and starts at most one
 * ResultsPuller at a time. The puller sends a signed GET request with the widget id and device id,
 * maps the reply onto the known variants, and on completion stores the results and calls the
 * latest listener. The widget's own monitor guards the results, the flag and the puller field,
 * while a separate lock guards the listener.
 */
package ru.vellanix.apps.secondScreen.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.vellanix.apps.secondScreen.NetConfig;
import ru.vellanix.apps.secondScreen.Network;

import sts.molodezhka.util.Utils;

/**
 * Poll widget.
 */
public class VoteWidget extends BaseWidget {
	private static final String TAG = "VoteWidget";
	private String mTitle;
	private String[] mVariants;
	private VoteResult[] mVoteResults;
	private int mDeltaTime;
	private BaseImage[] mImages;
	private int mScore;
	private OnReceiveVoteResults mListener;
	/**
	 * This lock is kept apart from the widget monitor so that the listener can be swapped without
	 * contending with result updates.
	 */
	private Object mListenerLock = new Object();
	
	/**
	 * Non-null only while a request is running, so pullResults can tell that it must not start a
	 * second one.
	 */
	private ResultsPuller mResultPuller;

	private boolean mHasVoteResults;
	
	public VoteWidget(JSONObject jsonWidget) {
		super(jsonWidget);
		
		setType(WidgetType.Vote);
		parseJson(jsonWidget);
		mHasVoteResults = false;
	}
	
	private void parseJson(JSONObject jsonWidget) {
		try {
			if (jsonWidget.has("content")) {
				JSONObject json = jsonWidget.getJSONObject("content");
				if (json.has("description")) {
					mTitle = json.getString("description");
				}
				mImages = parseImages(json);
				if (json.has("time")) {
					mDeltaTime = json.getInt("time");
				}
				// "score" is read from the outer widget object, not from "content", but only when
				// "content" exists.
				if (jsonWidget.has("score")) {
					mScore = jsonWidget.getInt("score");
				}
				if (json.has("variant")) {
					JSONObject jVariants = json.getJSONObject("variant");
					final int len = jVariants.length();
					if (len > 0) {
						ArrayList<Map.Entry<String, Integer>> array = new ArrayList<Map.Entry<String,Integer>>(len);
						JSONArray variants = jVariants.names();
						for (int i = 0; i < len; ++i) {
							String varName = (String)variants.get(i);
							// Each variant value must be a string that parses as an int. A
							// NumberFormatException falls to the generic catch and leaves
							// mVariants null.
							int value = Integer.parseInt(jVariants.getString(varName));
							array.add(new AbstractMap.SimpleEntry<String, Integer>(varName, value));
						}
						
						// The sort orders variants ascending by that number, which fixes their
						// order, so {"Yes":"2","No":"1"} yields ["No","Yes"].
						Collections.sort(array, new java.util.Comparator<Map.Entry<String, Integer>>() {
							@Override
							public int compare(Map.Entry<String, Integer> lhs, Map.Entry<String, Integer> rhs) {
								return lhs.getValue() - rhs.getValue(); 
							}
						});
						mVariants = new String[len];
						for (int i = 0; i < len; i++) {
							mVariants[i] = array.get(i).getKey();
						}
						array.clear();
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	/**
	 * @return poll title (question)
	 */
	public String getTitle() {
		return mTitle;
	}
	
	/**
	 * @return array of all variants
	 */
	public String[] getVariants() {
		return mVariants;
	}
	
	public BaseImage[] getImages() {
		return mImages;
	}
	/**
	 * @return time interval to the end of poll.
	 */
	public int getDeltaTime() {
		return mDeltaTime;
	}
	
	/**
	 * @return Score which you will earn if you vote.
	 */
	public int getScore() {
		return mScore;
	}
	
	/**
	 * @return true if poll results are in cache and can be obtained.
	 */
	public boolean hasVoteResults() {
		synchronized (this) {
			return mHasVoteResults;
		}
	}
	
	/**
	 * @return array of VoteResult objects
	 */
	public VoteResult[] getVoteResults() {
		synchronized (this) {
			 return mVoteResults;
		}
	}
	
	/**
	 * Main method to get results from the back-end. 
	 * @param listener When new results are pulled, the callback will fire with results as parameter.
	 * @param context Context of the application needed to obtain unique device ID.
	 */
	public void pullResults(OnReceiveVoteResults listener, Context context) {
		// A call made while a request is in flight only replaces the listener, and that new
		// listener receives the pending result.
		synchronized (mListenerLock) {
			mListener = listener;
		}
		synchronized (this) {
			if (mResultPuller == null) {
				mResultPuller = new ResultsPuller(context);
				// Runs on the shared thread pool, so it is not queued behind other AsyncTasks on
				// the serial executor.
				mResultPuller.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	/**
	 * Class to represent score of one particular variant.
	 */
	public static class VoteResult {
		
		private String variant;
		private int count;
		
		/**
		 * @return variant name
		 */
		public String getVariantName() {
			return variant;
		}
		
		/**
		 * @return How many votes was/were submitted for this particular variant.
		 */
		public int getVariantVotesCount() {
			return count;
		}
	}
	
	/**
	 * Callback which will be fired when results are pulled from the back-end.
	 */
	public interface OnReceiveVoteResults {
		/**
		 * @param results Array of results
		 */
		void onRecieveVoteResults(VoteResult[] results);
	};
	
	private class ResultsPuller extends AsyncTask<Void, Void, VoteResult[]> {
			
			private String mDeviceId;
			private static final String METHOD_ADDRESS = "results";
			
			public ResultsPuller (Context context) {
				mDeviceId = Utils.getDeviceId(context);
			}
			
			@Override
			protected VoteResult[] doInBackground(Void... params) {
				// A poll without variants yields null results without touching the network.
				if (mVariants == null || mVariants.length < 1) {
					return null;
				}
				
				// The TreeMap hands the parameters to the signer in sorted key order, udid before
				// w_id.
				TreeMap<String, String> paramz = new TreeMap<String, String>();
				paramz.put("w_id", getId() + "");
				paramz.put("udid", mDeviceId);
				
				String server = NetConfig.INSTANCE.getDemonUrl();
				String urlString = server + "/" + METHOD_ADDRESS;
				String signed = Utils.getSignedRequestUrlForVideomore(urlString, paramz, "YOUR_SIGNING_SECRET");
				
				String resp = Network.getStringFromGetRequest(signed);
				int varCount = mVariants.length;
				VoteResult[] results = new VoteResult[varCount];
				// Every variant starts at zero, so variants missing from the reply still appear
				// with a count of 0.
				for (int i = 0; i < varCount; ++i) {
					results[i] = new VoteResult();
					results[i].variant = mVariants[i];
					results[i].count = 0; 
				}
				
				if (resp == null) {
					return null;
				}
				
				// The back-end sends the quoted JSON string "no votes" when nobody has voted,
				// which gives all-zero results instead of a parse error.
				if (resp.equalsIgnoreCase("\"no votes\"")) {
					return results;
				}
				
				try {
					JSONObject jsonObject = new JSONObject(resp);
					if (jsonObject.has("variant")) {
						jsonObject = jsonObject.getJSONObject("variant");
						final int len = jsonObject.length();
						if (len > 0) {
							JSONArray variants = jsonObject.names();
							for (int i = 0; i < len; ++i) {
								String varName = (String)variants.get(i);
								// Names not among mVariants are ignored. For example, variants
								// [No, Yes] and the reply {"variant":{"Yes":5}} give No 0 and Yes
								// 5.
								for (int j = 0; j < varCount; ++j) {
									if (results[j].variant.equals(varName)) {
										results[j].count = jsonObject.getInt(varName);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// A malformed reply yields null, which is what the listener then receives.
					e.printStackTrace();
					return null;
				}
				return results;
			}
			
			/**
			 * Runs on the main thread after doInBackground. Clearing mResultPuller lets the next
			 * pullResults call start a fresh request.
			 */
			protected void onPostExecute(VoteResult[] result) {
				synchronized (VoteWidget.this) {
					mVoteResults = result;
					if (result != null && result.length > 0) {
						// The flag is only ever set to true, and only for a non-empty result.
						mHasVoteResults = true;
					}
					mResultPuller = null;
				}
				synchronized (mListenerLock) {
					if (mListener != null) {
						// The callback runs while mListenerLock is held, so a pullResults call on
						// another thread waits until the callback returns.
						mListener.onRecieveVoteResults(mVoteResults);
					}		
				}
			}
	}
}
