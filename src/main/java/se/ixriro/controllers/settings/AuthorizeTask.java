/*
 * Runs the last step of a third-party sign-in off the UI thread. onPreExecute shows the spinner in
 * the sign-in panel whose service name matches the account. doInBackground passes the code to the
 * account and, on success, saves it to the "ixriro" preferences. onPostExecute hides the spinner,
 * starts an upload and records a page view on success, then refreshes the account view either way.
 * It reads the activity's account field, so that field must be set before execute.
 */
package se.ixriro.controllers.settings;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import se.ixriro.R;
import se.ixriro.Ixriro;
import se.ixriro.account.AccountManager;
import se.ixriro.service.UploadService;

/**
 * Complete authorization for a third party service. 
 */
final class AuthorizeTask extends AsyncTask<String, Void, Boolean>
{
	private SettingsActivity activity;
	private ProgressBar progressBar;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            The current activity
	 */
	AuthorizeTask(SettingsActivity activity)
	{
		this.activity = activity;
	}

	@Override
	protected final Boolean doInBackground(String... params)
	{
		boolean result = false;
		// Only the first argument is read: the code that handleIntent takes from the returned deep
		// link.
		if (activity.account.authorize(params[0]))
		{
			// Authorization complete, save the account
			AccountManager.save(activity.getSharedPreferences(
					"ixriro", Context.MODE_PRIVATE).edit());
			result = true;
		}
		return result;
	}

	@Override
	protected final void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
		// The spinner was chosen in onPreExecute, which runs on the UI thread before
		// doInBackground.
		progressBar.setVisibility(View.INVISIBLE);

		if (result)
		{
			// Start synchronization right away
			Intent upload = new Intent(activity, UploadService.class);
			upload.setAction(UploadService.UPLOAD_ACTION);
			activity.startService(upload);
			
			Ixriro.getTracker(activity).trackPageView("/settings/oauth/" + activity.account.getServiceName());
		}
		else
		{
			Log.d("Ixriro", "[SettingsActivity] Authorization failed");
		}

		// Switch over to user info view
		activity.updateAccountView();
	}

	@Override
	protected final void onPreExecute()
	{
		super.onPreExecute();
		String name = activity.account.getServiceName();
		if (name.contains("dailymile"))
		{
			progressBar = (ProgressBar) activity.findViewById(
					R.id.settings_signin_dailymile).findViewById(
					R.id.global_progress_spinner);
		}
		else if (name.contains("runkeeper"))
		{
			progressBar = (ProgressBar) activity.findViewById(
					R.id.settings_signin_runkeeper).findViewById(
					R.id.global_progress_spinner);
		}
		progressBar.setVisibility(View.VISIBLE);
	}
}
