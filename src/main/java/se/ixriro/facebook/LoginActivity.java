/*
 * Runs a Facebook sign-in from onCreate. It loads the shared session and, if that is not valid,
 * starts authorize with itself as both the calling activity and the dialog listener; otherwise it
 * finishes at once without setting a result. onComplete stores the session's token and expiry and
 * reports RESULT_OK. The cancel and both error callbacks log and report RESULT_CANCELED.
 * onActivityResult hands the result to the session through authorizeCallback and then reports
 * RESULT_OK.
 */
package se.ixriro.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;

import se.ixriro.R;

/**
 * Runs Facebook login and finishes with a result. The token and expiry are stored in the "ixriro"
 * preferences, where FacebookHelper.getSession reads them back.
 */
public class LoginActivity extends Activity implements View.OnClickListener, DialogListener
{
	private SharedPreferences prefs;
	/**
	 * Created once in onCreate and reused by onComplete, so onCreate must run first.
	 */
	private SharedPreferences.Editor editor;
	private Facebook session;

	// Called when login completes
	@Override
	public final void onComplete(Bundle values)
	{
        // Save token and expires in application settings
		editor.putString("facebook_authorization_token", session.getAccessToken());
        // Stored under the key that getSession reads with a default of 0.
        editor.putLong("facebook_expires", session.getAccessExpires());
        
        // commit writes synchronously, so the values are stored before the caller receives the
        // result.
        editor.commit();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public final void onCancel()
	{
		Log.e("Ixriro", "LoginActivity.onCancel()");
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onError(DialogError e)
	{
		Log.e("Ixriro",
				String.format("LoginActivity.onError(): %s", e));
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public final void onFacebookError(FacebookError e)
	{
		Log.e("Ixriro", String.format(
				"LoginActivity.onFacebookError(): %s", e));
		setResult(Activity.RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The session must see the returned result before its validity is logged.
		session.authorizeCallback(requestCode, resultCode, data);
		Log.d("Ixriro", "onActivityResult() facebook.isSessionValid(): " + session.isSessionValid());
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View view)
	{
		; // Not used		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_login);
        
        prefs = getApplicationContext().getSharedPreferences("ixriro", MODE_PRIVATE);
        editor = prefs.edit();
        // The shared session decides below whether a login is needed at all.
        session = FacebookHelper.getSession(this);
        
        // Start login
        if (!session.isSessionValid())
        {
        	session.authorize(this, this);
        }
        else
        {
        	// Already logged in
        	finish();
        }
	}
}
