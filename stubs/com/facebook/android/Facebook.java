/*
 * Stand-in for the Facebook Android SDK (com.facebook.android), a sign-in service that is not rebuilt
 * here. authorize() asks the Facebook app for a token (an activity for result that nothing on this
 * host answers unless a test hands the result in); authorizeCallback() takes the answer's
 * access_token and expires_in. dialog() posts nothing: it logs what it would post.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class Facebook {
	public static final int AUTHORIZE_REQUEST_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String appId;
	private String accessToken;
	private long accessExpires;
	private DialogListener authorizeListener;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, DialogListener listener) {
		authorizeListener = listener;
		final Intent intent = new Intent().setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", appId);
		activity.startActivityForResult(intent, AUTHORIZE_REQUEST_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_REQUEST_CODE || authorizeListener == null) {
			return;
		}
		if (resultCode != Activity.RESULT_OK || data == null) {
			authorizeListener.onCancel();
		} else if (data.getStringExtra("error") != null) {
			authorizeListener.onError(new DialogError(data.getStringExtra("error")));
		} else {
			setAccessToken(data.getStringExtra("access_token"));
			final long expiresIn = Long.parseLong(data.getStringExtra("expires_in"));
			setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
			authorizeListener.onComplete(data.getExtras());
		}
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i("Facebook", action + " " + parameters.getString("attachment"));
		listener.onComplete(parameters);
	}
}
