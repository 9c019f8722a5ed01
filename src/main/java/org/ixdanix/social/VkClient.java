/*
 * Posts to the user's VK wall through the VK SDK, with optional link and photo attachments. post
 * keeps the message as pending and posts straight away when a session exists; otherwise it starts
 * authorization, and the SDK listener resumes posting when a token arrives. A photo is first
 * downloaded into a Bitmap by ImageDownloader, uploaded as a wall photo, and then attached to the
 * wall post. The host Activity must forward its lifecycle and activity-result calls, since
 * postMessage takes the top activity from VKUIHelper for its progress dialog.
 */
package org.ixdanix.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiLink;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.api.model.VKPhotoArray;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BufferedHttpEntity;

import ru.vellanix.apps.secondScreen.Network;

import sts.molodezhka.R;

public class VkClient {
	
	/**
	 * Wall access covers the post and photo access covers the image upload.
	 */
	private static final String[] SCOPE = new String[] { VKScope.WALL,
			VKScope.PHOTOS };
	
	private Social.OnPostingResultListener mListener;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds one pending message; a new call to post replaces it.
	 */
	private Message mMessage;
	
	public VkClient(Activity activity) {
		// Field initializers run before the constructor body, so mSdkListener is already set here.
		VKSdk.initialize(mSdkListener, activity.getString(R.string.vk_app_id));
	}
	
	public void onCreate(Activity activity) {
		VKUIHelper.onCreate(activity);
	}
	
	public void onResume(Activity activity) {
		VKUIHelper.onResume(activity);
	}
	
	public void onDestroy(Activity activity) {
		VKUIHelper.onDestroy(activity);
	}
	
	/**
	 * Forwarding this lets the SDK finish a login started by authorize and fire the listener
	 * callbacks.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		VKUIHelper.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public void post(String message, String url, String photoUrl,
			Social.OnPostingResultListener listener) {
		mMessage = new Message(message, url, photoUrl);
		// Restores any saved session first, so isLoggedIn reflects an earlier login.
		VKSdk.wakeUpSession();
		mListener = listener;
		if (VKSdk.isLoggedIn()) {
			postMessage();
		} else {
			VKSdk.authorize(SCOPE);
		}
	}

	private final VKSdkListener mSdkListener = new VKSdkListener() {

		@Override
		public void onAccessDenied(VKError err) {
			// These two codes are reported as CANCELLED; any other denial is reported as ERROR.
			if (err.errorCode == -102
					|| err.errorCode == -101) {
				sendResult(Social.PostingResult.CANCELLED);
			} else {
				sendResult(Social.PostingResult.ERROR);
			}
		}

		@Override
		public void onCaptchaError(VKError err) {
			new VKCaptchaDialog(err).show();
		}

		@Override
		public void onTokenExpired(VKAccessToken arg0) {
			// Posting resumes through onReceiveNewToken once the new authorization succeeds.
			VKSdk.authorize(SCOPE);
		}

		@Override
		public void onReceiveNewToken(VKAccessToken newToken) {
			postMessage();
		}

		@Override
		public void onAcceptUserToken(VKAccessToken token) {
			postMessage();
		}

	};
	
	private void postMessage() {
		if (mMessage != null) {
			// Relies on onCreate/onResume having been forwarded, otherwise VKUIHelper has no top
			// activity.
			Activity activity = VKUIHelper.getTopActivity();
			mProgressDialog = ProgressDialog.show(activity, null,
					activity.getString(R.string.please_wait));
			
			if (TextUtils.isEmpty(mMessage.photoUrl)) {
				sendPostRequest(null, mMessage);
			} else {
				// La carga de archivos es una tarea muy larga,
				// así que la ejecutamos en un hilo asincrono
				new ImageDownloader().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, mMessage);
			}
		}
	}
	
	/**
	 * Without a bitmap the wall post is sent directly. With one, the upload runs first and the
	 * same listener is reused for the post, so it sees two completions. Comparing response.request
	 * by identity tells the upload completion apart from the post completion.
	 */
	private void sendPostRequest(final Bitmap bmp, final Message msg) {
		String txt = msg.message;
		// A null text becomes empty, so the request always carries a message parameter.
		if (txt == null) {
			txt = "";
		}
		final VKAttachments attachments = new VKAttachments();
		if (!TextUtils.isEmpty(msg.url)) {
			final VKApiLink link = new VKApiLink(msg.url);
			attachments.add(link);
		}
		VKParameters params = VKParameters.from(VKApiConst.ATTACHMENTS,
				attachments, VKApiConst.MESSAGE, txt);
		final VKRequest postRequest = VKApi.wall().post(params);
		final VKRequest request = bmp == null ? null : VKApi
				.uploadWallPhotoRequest(new VKUploadImage(bmp,
						VKImageParameters.jpgImage(0.95f)), 0, 0);
		VKRequest.VKRequestListener listener = new VKRequest.VKRequestListener() {

			@Override
			public void onComplete(VKResponse response) {
				if (response.request == request) {
					// The upload has finished here, so the bitmap's memory can be freed before the
					// post is sent.
					bmp.recycle();
					VKApiPhoto photo = ((VKPhotoArray) response.parsedModel)
							.get(0);
					attachments.add(photo);
					// Reuses this listener, so the post's completion falls into the else branch
					// and reports OK.
					postRequest.executeWithListener(this);
				} else {
					sendResult(Social.PostingResult.OK);
				}
			}

			@Override
			public void onError(VKError error) {
				if (bmp != null) {
					bmp.recycle();
				}
				sendResult(Social.PostingResult.ERROR);
			}

		};
		if (bmp != null) {
			request.executeWithListener(listener);
		} else {
			postRequest.executeWithListener(listener);
		}
	}

	/**
	 * The result is reported first, and then any showing progress dialog is closed.
	 */
	private void sendResult(Social.PostingResult result) {
		if (mListener != null) {
			mListener.onPostingResult(Social.SocialNetwork.VK, result);
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}
	
	/**
	 * Returns false for a null response, a missing entity, an IOException or an undecodable image.
	 * Each false result becomes an ERROR result in onPostExecute.
	 */
	private class ImageDownloader extends AsyncTask<Message, Void, Boolean> {

		private Bitmap mBitmap;

		@Override
		protected Boolean doInBackground(Message... params) {
			InputStream is = null;
			try {
				HttpResponse resp = Network
						.executeGetRequest(params[0].photoUrl);
				if (resp == null) {
					return false;
				}
				HttpEntity httpEntity = resp.getEntity();
				if (httpEntity != null) {
					// Buffers the whole body before decoding, so BitmapFactory reads from memory.
					final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							httpEntity);
					is = bufHttpEntity.getContent();
					mBitmap = BitmapFactory.decodeStream(is);
					return mBitmap != null;
				}
			} catch (IOException e) {

			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result) {
				sendResult(Social.PostingResult.ERROR);
			} else {
				// Posts the current pending mMessage rather than the task's own parameter. The
				// bitmap is recycled by the request listener, so the reference is dropped here.
				sendPostRequest(mBitmap, mMessage);
				mBitmap = null;
			}
		}

	}
	
	private static class Message {
		
		String message;
		String photoUrl;
		String url;
		
		/**
		 * The constructor takes message, link URL, then photo URL, which matches the order used in
		 * post.
		 */
		public Message(String message, String url, String photoUrl) {
			this.message = message;
			this.url = url;
			this.photoUrl = photoUrl;
		}
		
	}

}
